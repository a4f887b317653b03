/*
 * Searches artisans by keyword, using list fields and loading helpers inherited from
 * PPBaseActivity. Each text edit either clears the list or stores the keyword in mKeywowd and
 * calls loadAgain. requestData posts the city, the device location when known, the offset, the
 * page size and the keyword to the artisan-list endpoint. Replies become PPNail objects that are
 * appended to mItemList and shown through the adapter from getAdapter; empty or failed replies end
 * loading through the empty or error helpers. Tapping a row opens the artisan's detail screen with
 * its artisan_id.
 */
package com.taldabex.app.artisan;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.baidu.location.BDLocation;
import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.adapter.PPNailAdapter;
import com.taldabex.app.artisan.bean.PPDataProvider;
import com.taldabex.app.artisan.bean.PPNail;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 搜索美甲师界面
 */
@EActivity(R.layout.layout_activity_search_nail)
public class PPSearchNailActivity extends PPBaseActivity {

	@ViewById(R.id.edit_search)
	EditText mSearchView;

	/**
	 * Accumulates every page for the current keyword; requestData clears it at offset 0, and the
	 * adapter is handed this same list.
	 */
	private ArrayList<PPNail> mItemList = new ArrayList<PPNail>();
	private String mKeywowd = null;

	@AfterViews
	void afterViews(){
		mSearchView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// An emptied field only clears the adapter; mKeywowd keeps its last value.
				if(TextUtils.isEmpty(mSearchView.getText().toString())){
					mAdapter.setItems(null);
				}else {
					mKeywowd = mSearchView.getText().toString();
					loadAgain();
				}
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			                        int position, long id) {
				// The row's item comes from the list's adapter, so it is the PPNail at that
				// position.
				PPNail nail = (PPNail)parent.getItemAtPosition(position);
				// The detail screen receives the bundle from getBundleFromExist with artisan_id
				// added or replaced.
				Bundle extraData = getBundleFromExist();
				extraData.putString("artisan_id", nail.artisan_id);
				showIntent(PPNailActivity_.class, extraData);
			}
		});
	}
	
	@Click({R.id.button_cancel})
	void onClickListener(View view){
        switch(view.getId())
        {
          case R.id.button_cancel:{
           	 onBackPressed();
             break;
           }
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected PPBaseAdapter getAdapter() {
		return new PPNailAdapter(this, 0);
	}

	@Override
	protected void requestData(int offset) {
		// Offset 0 starts a fresh search: the end-of-list flag is reset, and old rows are removed
		// and redrawn before the request, so results for a previous keyword are not mixed in.
		if(offset == 0){
			mHasNoMore = false;
			mItemList.clear();
			mAdapter.notifyDataSetChanged();
		}

		String requestURL = HttpConnection.NAIL_LIST_URL;

		HashMap<String, String> paramMap = new HashMap<String, String>();
		// Common.gCurrentCity is read without a null check, so it must be set before a search
		// runs.
		paramMap.put("city", Common.gCurrentCity.code);

		NailApplication application = (NailApplication)this.getApplication();
		BDLocation location = application.getCurrentLocation();
		// Coordinates are sent only when the application has a location; otherwise the request
		// omits them.
		if(location != null){
			paramMap.put("latitude", "" + location.getLatitude());
			paramMap.put("longitude", "" + location.getLongitude());
		}
		// offset is sent exactly as passed in; size is ONE_PAGE_SIZE.
		paramMap.put("offset", "" + offset);
		paramMap.put("size", "" + ONE_PAGE_SIZE);
		paramMap.put("keyword", mKeywowd);
		// The keyword is captured per request so the callback can compare it with the latest one.
		final String keyword = mKeywowd;

		HttpConnection.postData(HttpConnection.SERVER_URL + requestURL, paramMap, this, new HttpConnection.OnConnectionListener() {
			@Override
			public void onSucceed(Object data) {
				// A reply for a keyword that has since been replaced is dropped.
				if(!TextUtils.equals(keyword, mKeywowd)){
					return;
				}
				if(data != null && "" != data){
					// The reply is read as a map whose "artisan" entry is a list of string maps,
					// one per artisan.
					ArrayList<HashMap<String, String>> nails = (ArrayList<HashMap<String, String>>) ((HashMap) data).get("artisan");
					if(nails != null && nails.size() > 0){
						for(HashMap<String, String> nail : nails){
							PPNail nailObj = PPDataProvider.getNailObject(nail);
							mItemList.add(nailObj);
						}
						// 重新装载列表
						mAdapter.setItems(mItemList);
						// 加载完成
						finishLoading();
						Util.log("Load nail list finish");
					}else {
						// An empty page with nothing loaded yet shows the empty state; an empty
						// page after earlier pages sets mHasNoMore to mark the end of the list.
						if (mItemList.size() == 0) {
							finishLoadingWithEmpty();
						} else {
							mHasNoMore = true;
							finishLoading();
						}
					}
				}else {
					// A null or empty reply calls the empty-state finish regardless of rows
					// already in mItemList.
					finishLoadingWithEmpty();
				}
			}

			@Override
			public void onFail(String errorMsg, int errorCode) {
				// Unlike success, failure is not filtered by keyword; it always ends loading
				// through finishLoadingWithError.
				finishLoadingWithError();
			}
		});
	}
}
