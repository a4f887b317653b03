/*
 * Shows one news message whose title, content, time, link and read flag all arrive as intent
 * extras. afterViews fills the views and hides the detail button when there is no link. For an
 * unread message it posts a read request for the current user, and success broadcasts a
 * PPNewsReadedEvent on the shared bus. The detail button hands links with a fixed jump-host prefix
 * to PPActivityManager by their scene_id query value, and opens any other link in the in-app web
 * view.
 */
package com.taldabex.app.artisan;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.PPBusProvider;
import com.taldabex.app.artisan.util.events.PPNewsReadedEvent;

import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.layout_activity_news_detail)
public class PPNewsDetailActivity extends PPBaseActivity {

	@ViewById(R.id.title)
	TextView 			mTitle;
	
	@ViewById(R.id.content)
	TextView 			mContent;
	
	@ViewById(R.id.time)
	TextView 			mTime;
	
	@ViewById(R.id.button_show_detail)
	TextView 			mButtonShowDetail;
	
	/**
	 * Intent extras kept for the click handler, which rereads "param", "title" and "content".
	 */
	private Bundle mExtra = null;
	
	@AfterViews
	void afterViews() {
		mExtra = this.getIntent().getExtras();
		
		mTitle.setText(mExtra.getString("title"));
		mContent.setText(mExtra.getString("content"));
		mTime.setText(mExtra.getString("created_ts"));
		
		String url = mExtra.getString("param");
		if (TextUtils.isEmpty(url)) {
			mButtonShowDetail.setVisibility(View.GONE);
		}

		// Only the exact string "0" triggers the read request; a missing flag sends nothing.
		if ("0".equals(mExtra.getString("is_read"))) {
			setReaded();
		}
	}
	
	@Click(R.id.button_show_detail)
	void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_show_detail:
			String url = mExtra.getString("param");
			if (!TextUtils.isEmpty(url)) {
				// 特殊处理右跳页面
				if (url.startsWith("http://jump.nailservice.example")) {
					Uri uri = Uri.parse(url);
					String scene_id = uri.getQueryParameter("scene_id");
					int sceneId = Integer.parseInt(scene_id);
					PPActivityManager.redirectTo(this, sceneId, uri);
				} else {
					// The web view gets the link plus the message title and content as its title
					// and description.
					Bundle extra = new Bundle();
					extra.putString("url", url);
					extra.putString("title", mExtra.getString("title"));
					extra.putString("description", mExtra.getString("content"));
					showIntent(PPWebviewActivity_.class, extra);
				}
			}
			break;
		}
	}
	
	/**
	 * Sends the read mark with the global user's id and token. Failure is ignored, so no event is
	 * posted in that case.
	 */
	private void setReaded() {
		final HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("msg_id", mExtra.getString("msg_id"));
		paramMap.put("user_id", Common.gUser.user_id);
		paramMap.put("token", Common.gUser.token);
		paramMap.put("type", "read");
		
		String url = HttpConnection.SERVER_URL + HttpConnection.HANDLE_MSG_URL;
		
		HttpConnection.postData(url, paramMap, this, new HttpConnection.OnConnectionListener() {
			@Override
			public void onSucceed(Object object) {
				PPBusProvider.getInstance().post(new PPNewsReadedEvent());
			}

			@Override
			public void onFail(String error, int errorCode) {
				// do nothing
			}
		});
	}
	
	/**
	 * This screen supplies no adapter and loads no pages.
	 */
	@Override
	protected PPBaseAdapter getAdapter() {
		return null;
	}

	@Override
	protected void requestData(int offset) {
		// nothing to do
	}

}
