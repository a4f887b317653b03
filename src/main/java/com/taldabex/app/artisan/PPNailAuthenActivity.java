/*
 * Shows a nail artisan's profile from a serialized map passed in the launching intent, then pages
 * that artisan's comments from the server into a list. getHeader inflates the header views and
 * afterViews fills them. afterViews also schedules the first comment request 150 ms later on the
 * main thread. requestData posts the artisan id, offset and page size, turns each returned map
 * into a PPComment appended to itemList, and hands the whole list to the adapter. Two buttons open
 * either the safety certification screen, passing the same map on, or the ranking screen.
 */
package com.taldabex.app.artisan;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.adapter.PPCommentAdapter;
import com.taldabex.app.artisan.bean.PPComment;
import com.taldabex.app.artisan.ui.LoadingActivity;
import com.taldabex.app.artisan.ui.RoundImageView;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.ImageCacheUtil;
import com.taldabex.app.artisan.util.ImageUtil;
import com.taldabex.app.artisan.util.ThreadUtil;
import com.taldabex.app.artisan.util.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.layout_activity_nail_authen)
public class PPNailAuthenActivity extends PPBaseActivity {

	/**
	 * Header views, assigned only in getHeader; afterViews dereferences them, so getHeader must
	 * have run before it.
	 */
	private View mHeader = null;
	private TextView mNailDesc = null;
	private RoundImageView mNailImage1 = null;
	private RoundImageView mNailImage2 = null;
	private RoundImageView mNailImage3 = null;

	@ViewById(R.id.nail_logo)
	RoundImageView mNailLogo;
	@ViewById(R.id.nail_name)
	TextView mNailName;

	/**
	 * Artisan record read from the "nail" extra; it supplies avatar, nickname, des, photo and
	 * artisan_id.
	 */
	private HashMap<String, Object> mDetail = null;

	/**
	 * Accumulates comments across pages and is cleared only when a request starts at offset 0.
	 */
	private ArrayList<PPComment> itemList = new ArrayList<PPComment>();

	/**
	 * Shared by all three photo views; the cast holds because it is only registered on the
	 * RoundImageView photo slots.
	 */
	private View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ImageView iv = (ImageView) v;
			ImageUtil.showImageFullscreen(iv, getMySelf());
		}
	};

	@AfterViews
	void afterViews() {
		Bundle extra = getIntent().getExtras();
		assert extra != null;

		mDetail = (HashMap<String, Object>) extra.getSerializable("nail");

		// The avatar gets a 76 dp corner radius converted to pixels, and the same default avatar
		// drawable is passed for all three placeholder arguments of the display config.
		mNailLogo.setRectAdius(Util.dp2px(this, 76));
		ImageCacheUtil.getInstance().displayImage(mNailLogo,
				(String) mDetail.get("avatar"),
				ImageCacheUtil.getInstance().getDisplayConfig(
						R.drawable.default_avatar, R.drawable.default_avatar,
						R.drawable.default_avatar));
		mNailName.setText((String) mDetail.get("nickname"));

		String desc = (String) mDetail.get("des");
		// A missing or empty description falls back to a fixed placeholder text.
		if(TextUtils.isEmpty(desc)) {
			desc = "亲亲的来了，却什么都没留下！";
		}
		mNailDesc.setText(desc);

		ArrayList<String> photos = (ArrayList<String>) mDetail.get("photo");
		// Up to three photos are shown, one per slot. For example, two URLs make slots 1 and 2
		// visible and leave slot 3 as the layout defines it, and entries past the third are
		// ignored. The 4 dp corners and click listeners are set only when at least one photo
		// exists.
		if (photos != null && photos.size() > 0) {
			mNailImage1.setRectAdius(Util.dp2px(this, 4));
			mNailImage2.setRectAdius(Util.dp2px(this, 4));
			mNailImage3.setRectAdius(Util.dp2px(this, 4));

			mNailImage1.setOnClickListener(mListener);
			mNailImage2.setOnClickListener(mListener);
			mNailImage3.setOnClickListener(mListener);

			if (photos.size() >= 1) {
				mNailImage1.setVisibility(View.VISIBLE);
				setImage(mNailImage1, photos.get(0));
			}
			if (photos.size() >= 2) {
				mNailImage2.setVisibility(View.VISIBLE);
				setImage(mNailImage2, photos.get(1));
			}
			if (photos.size() >= 3) {
				mNailImage3.setVisibility(View.VISIBLE);
				setImage(mNailImage3, photos.get(2));
			}
		}

		// The first page is requested after a 150 ms delay on the main thread, starting from the
		// inherited mOffset.
		ThreadUtil.runInMainThread(this, new Runnable() {
			@Override
			public void run() {
				requestData(mOffset);
			}
		}, 150);
	}
	
	/**
	 * Loads the URL into the view with the non-scaling display options from the shared image
	 * cache.
	 */
	private void setImage(final ImageView imageView, final String url) {
		DisplayImageOptions defaultConfig = ImageCacheUtil.getInstance().getNoneScaleDisplayConfig();
		ImageCacheUtil.getInstance().displayImage(imageView, url, defaultConfig);
	}

	/**
	 * The safety screen receives the same artisan map under the "nail" key; the ranking screen
	 * gets no extras.
	 */
	@Click({ R.id.nail_rank, R.id.nail_safe })
	void onClickListener(View v) {
		switch (v.getId()) {
		case R.id.nail_safe:
			Bundle extra = new Bundle();
			extra.putSerializable("nail", mDetail);
			showIntent(PPSafeAuthenActivity_.class, extra);
			break;
		case R.id.nail_rank:
			showIntent(PPRankActivity_.class);
			break;
		}
	}

	@Override
	protected View getHeader() {
		// Inflated with no parent, so the caller decides where the header is attached.
		mHeader = getLayoutInflater().inflate(
				R.layout.layout_activity_nail_authen_header, null);

		mNailDesc = (TextView) mHeader.findViewById(R.id.nail_desc);
		mNailImage1 = (RoundImageView) mHeader.findViewById(R.id.nail_image1);
		mNailImage2 = (RoundImageView) mHeader.findViewById(R.id.nail_image2);
		mNailImage3 = (RoundImageView) mHeader.findViewById(R.id.nail_image3);

		return mHeader;
	}

	@Override
	protected PPBaseAdapter getAdapter() {
		return new PPCommentAdapter(this);
	}

	@Override
	protected void requestData(int offset) {
		if (offset == 0) {
			mHasNoMore = false;
			itemList.clear();
			mAdapter.notifyDataSetChanged();
		}

		// The loading dialog is closed in both the success and the failure callback.
		LoadingActivity.displayDialog(this);

		final HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("artisan_id", (String) mDetail.get("artisan_id"));
		paramMap.put("offset", offset + "");
		paramMap.put("size", ONE_PAGE_SIZE + "");

		String url = HttpConnection.SERVER_URL + HttpConnection.GET_COMMENT_LIST_URL;

		HttpConnection.postData(url, paramMap, this,
				new HttpConnection.OnConnectionListener() {

					@Override
					public void onSucceed(Object object) {
						LoadingActivity.closeDialog();

						// An absent or empty body ends loading in the empty state without reading
						// any comments.
						if (null == object || "" == object) {
							finishLoadingWithEmpty();
							return;
						}

						// The response is read as a map whose "comment" entry is a list of maps
						// with string-valued fields.
						ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>) ((HashMap<String, Object>) object)
								.get("comment");

						if (items != null && items.size() > 0) {
							for (HashMap<String, Object> item : items) {
								PPComment itemObj = new PPComment();
								itemObj.comment_id = (String) item.get("comment_id");
								itemObj.user_id = (String) item.get("user_id");
								itemObj.mobile = (String) item.get("mobile");
								itemObj.nickname = (String) item.get("nickname");
								itemObj.avatar = (String) item.get("avatar");
								itemObj.is_modified = (String) item.get("is_modified");
								itemObj.content = (String) item.get("content");
								itemObj.professional = (String) item.get("professional");
								itemObj.communication = (String) item.get("communication");
								itemObj.punctuality = (String) item.get("punctuality");
								itemObj.score = (String) item.get("score");
								itemObj.created_ts = (String) item.get("created_ts");
								itemObj.content = (String) item.get("content");

								// photos is assigned only for a non-empty list, so a comment
								// without photos keeps the PPComment default.
								List<String> photos = (List<String>) item.get("photo");
								if (photos != null && photos.size() > 0) {
									itemObj.photos = photos;
								}
								itemList.add(itemObj);
							}

							// The adapter receives the full accumulated list, not just this page.
							mAdapter.setItems(itemList);
							finishLoading();
						} else if (itemList.size() == 0) {
							mHasNoMore = true;
							mOffset = 0;
							resetLoadingViews();
						} else {
							mHasNoMore = true;
							finishLoading();
						}
					}

					@Override
					public void onFail(String error, int errorCode) {
						LoadingActivity.closeDialog();
						finishLoadingWithError();
					}
				});
	}
}
