/*
 * Shows a paged list of reviews for one artisan, filterable by verdict or by reviews with photos.
 * afterViews reads the counts and artisan_id from the extras, labels the tab buttons, and loads
 * the first page. A tab click changes mCommentType and format, then reloads through the base
 * class's loadAgain. requestData posts the paging and filter parameters, appends the parsed
 * PPComment items to itemList, and signals the end states through the base class's finishLoading
 * variants and mHasNoMore.
 */
package com.taldabex.app.artisan;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.adapter.PPCommentAdapter;
import com.taldabex.app.artisan.bean.PPComment;
import com.taldabex.app.artisan.util.HttpConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.layout_activity_user_comments)
public class PPCommentsActivity extends PPBaseActivity {
	
	@ViewById(R.id.comment_total)
	Button mCommentTotal;
		
	@ViewById(R.id.comment_good)
	Button mCommentGood;
	
	@ViewById(R.id.comment_general)
	Button mCommentGeneral;
	
	@ViewById(R.id.comment_bad)
	Button mCommentBad;
	
	private String mArtisianID = null;
	/**
	 * Null means no verdict filter; "1", "2" and "3" are good, general and bad, and the value is
	 * sent as "score" only when non-empty.
	 */
	private String mCommentType = null;
	/**
	 * Accumulates across pages and is cleared only when offset is 0.
	 */
	private ArrayList<PPComment> itemList = new ArrayList<PPComment>();
	private Button mCurrentComment = null;
	private String format = "0"; // 1: only comments with photos; 默认0

	/**
	 * Counts from the extras, used only for the tab labels.
	 */
	private int mTotal;
	private int mGood;
	private int mGeneral;
	private int mBad;
	
	@AfterViews
	void afterViews() {
		Bundle bundle = getIntent().getExtras();
		assert(bundle != null);
		
		mCommentTotal.setSelected(true);
		mCurrentComment = mCommentTotal;
		
		mTotal = bundle.getInt("total");
		mGood = bundle.getInt("good");
		mGeneral = bundle.getInt("general");
		mBad = bundle.getInt("bad");
		
		mCommentTotal.setText("总评："+(mTotal));
		mCommentGood.setText("好评"+(mGood));
		mCommentGeneral.setText("中评"+(mGeneral));
		mCommentBad.setText("差评"+(mBad));
		
		mArtisianID = bundle.getString("artisan_id");
		
		requestData(mOffset);
	}
        
    @Click({R.id.comment_total, R.id.comment_good, R.id.comment_general, R.id.comment_bad, R.id.comment_pic})
    void onSortClickListener(View v) {
        // Reselecting the current tab does not reload.
        if (mCurrentComment != v) {
            mCurrentComment.setSelected(false);
            mCurrentComment = (Button) v;
            mCurrentComment.setSelected(true);
            
            // Resetting here means only the comment_pic tab turns the photo-only filter on.
            format = "0";
            switch (v.getId()) {
            case R.id.comment_total:
            	mCommentType = null;            	
            	break;
            case R.id.comment_good:
            	mCommentType = "1";
            	break;
            case R.id.comment_general:
            	mCommentType = "2";
            	break;
            case R.id.comment_bad:
            	mCommentType = "3";
            	break;
            case R.id.comment_pic:
            	mCommentType = null;
            	format = "1";
            	break;
            default:
            	break;
            }
            loadAgain();
        }
    }

	@Override
	protected PPBaseAdapter getAdapter() {
		
		return new PPCommentAdapter(this);
	}

	@Override
	protected void requestData(int offset) {
		
		// Offset 0 starts a fresh list: it clears the accumulated items and the end-of-data flag
		// before the request.
		if (offset == 0)
		{
			mHasNoMore = false;
			itemList.clear();
			
			mAdapter.notifyDataSetChanged();
		}
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("artisan_id", mArtisianID);
		params.put("offset", ""+offset);
		params.put("size",  ""+ONE_PAGE_SIZE);
		if (!TextUtils.isEmpty(mCommentType))
			params.put("score", mCommentType);
		params.put("format", format);
		
		HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.GET_COMMENT_LIST_URL, params, this, new HttpConnection.OnConnectionListener(){

			@SuppressWarnings("unchecked")
			public void onSucceed(Object result) {
				
				if (null != result && "" != result)
				{
					HashMap<String, Object> commentDetail = (HashMap<String, Object>)result;
				
					// Each entry of the response's "comment" list becomes one PPComment.
					ArrayList<HashMap<String, Object>> comments = (ArrayList<HashMap<String, Object>>) commentDetail.get("comment");
					
					if (null != comments && comments.size() > 0)
					{			
						for (HashMap<String, Object> comment : comments)
						{
							PPComment item = new PPComment();
							
							item.comment_id = (String) comment.get("comment_id");
							item.user_id = (String) comment.get("user_id");
							item.mobile = (String) comment.get("mobile");
							item.nickname = (String) comment.get("nickname");
							item.avatar = (String) comment.get("avatar");
							item.is_modified = (String) comment.get("is_modified");
							item.content = (String) comment.get("content");
							item.professional = (String) comment.get("professional");
							item.communication = (String) comment.get("communication");
							item.punctuality = (String) comment.get("punctuality");
							item.score = (String) comment.get("score");
							item.created_ts = (String) comment.get("created_ts");
							item.content = (String) comment.get("content");
							
							// Photos are assigned only when the list is non-empty; otherwise
							// item.photos keeps its default.
							List<String> photos = (List<String>) comment.get("photo");
							if (null != photos && photos.size() > 0)
								item.photos = photos ;
							
							itemList.add(item);
						}
						
						// The adapter receives the whole accumulated list after each page, not
						// just the new items.
						mAdapter.setItems(itemList);
						
						finishLoading();
					}
					else if (itemList.size() == 0) // no comment, at all;
					{
						finishLoadingWithEmpty();
					}
					else
					{
						mHasNoMore = true;
						finishLoading();
					}
				}
				else
				{
					finishLoadingWithEmpty();
				}
			}
			
			public void onFail(String msg, int errorCode) {
				
				// The expired-sign-in code does not switch the list to its error state.
				if (errorCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED)
					finishLoadingWithError();
			}						
		});
		
	}

}
