/*
 * Lists the signed-in user's messages page by page. It registers on the event bus in afterViews
 * and unregisters in onDestroy; a PPNewsReadedEvent makes it load again so the unread dots update.
 * requestData posts the user id, token, offset and page size, appends each returned message to
 * mItems and ends the load as loaded, empty or no more pages.
 */
package com.taldabex.app.artisan;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.adapter.PPMessageAdapter;
import com.taldabex.app.artisan.bean.PPDataProvider;
import com.taldabex.app.artisan.bean.PPMessage;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.PPBusProvider;
import com.taldabex.app.artisan.util.events.PPNewsReadedEvent;

import java.util.ArrayList;
import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

/**
 * The user's messages, newest first, one page at a time. A tap opens the message; the list
 * reloads when a message has been marked read.
 */
@EActivity(R.layout.layout_activity_news)
public class PPMyNewsActivity extends PPBaseActivity {

	private ArrayList<PPMessage> mItems = new ArrayList<PPMessage>();

	@AfterViews
	void afterViews() {
		// This must be undone in onDestroy, otherwise the bus keeps this activity registered after
		// it closes.
		PPBusProvider.getInstance().register(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PPMessage message = (PPMessage) parent.getItemAtPosition(position);
				if (message != null) {
					showDetail(message);
				}
			}
		});
		requestData(mOffset);
	}

	/**
	 * The bus can deliver any event type here; only PPNewsReadedEvent triggers a reload and the
	 * rest are ignored.
	 */
	public void onEvent(Object event) {
		if (event instanceof PPNewsReadedEvent) {
			loadAgain();
		}
	}

	@Override
	protected void onDestroy() {
		PPBusProvider.getInstance().unregister(this);
		super.onDestroy();
	}

	/**
	 * Every field the detail screen receives travels in the extras as a string; the message object
	 * itself is not passed.
	 */
	private void showDetail(PPMessage message) {
		Bundle extra = new Bundle();
		extra.putString("title", message.title);
		extra.putString("content", message.content);
		extra.putString("created_ts", message.created_ts);
		extra.putString("param", message.param);
		extra.putString("is_read", message.is_read);
		extra.putString("msg_id", message.msg_id);
		showIntent(PPNewsDetailActivity_.class, extra);
	}

	@Override
	protected PPBaseAdapter getAdapter() {
		return new PPMessageAdapter(this);
	}

	@Override
	protected void requestData(int offset) {
		// Offset 0 restarts paging and empties the list at once, so a reload after a message is
		// read does not append duplicates.
		if (offset == 0) {
			mHasNoMore = false;
			mItems.clear();
			mAdapter.setItems(mItems);
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_id", Common.gUser.user_id);
		params.put("token", Common.gUser.token);
		params.put("offset", "" + offset);
		params.put("size", "" + ONE_PAGE_SIZE);

		HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.GET_MESSAGE_URL, params, this,
				new HttpConnection.OnConnectionListener() {

					@SuppressWarnings("unchecked")
					@Override
					public void onSucceed(Object result) {
						ArrayList<HashMap<String, String>> messages = null;
						// Null or empty replies are treated as a page with no messages.
						if (null != result && "" != result) {
							messages = (ArrayList<HashMap<String, String>>) ((HashMap<String, Object>) result).get("message");
						}
						if (null != messages && messages.size() > 0) {
							for (HashMap<String, String> message : messages) {
								mItems.add(PPDataProvider.getMessageObject(message));
							}
							mAdapter.setItems(mItems);
							finishLoading();
						} else if (mItems.size() == 0) {
							finishLoadingWithEmpty();
						} else {
							// Rows are already shown but none came back, so this was the last page
							// and paging stops.
							mHasNoMore = true;
							finishLoading();
						}
					}

					@Override
					public void onFail(String errorMsg, int errorCode) {
						if (errorCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED) {
							finishLoadingWithError();
						}
					}
				});
	}
}
