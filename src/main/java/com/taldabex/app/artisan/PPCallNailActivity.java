/*
 * Runs a 120-second countdown on a circular progress view and polls the server every five seconds
 * for artisans who can take the request whose ID came in the launching intent's extras. A Handler
 * re-posts one Runnable each second. The shared mIsStop flag ends that loop in three cases: the
 * count reaching zero, which opens a dialog offering to call customer service; a poll returning at
 * least one artisan, which opens the artisan selection screen and finishes this one; or the
 * activity being destroyed. The countdown only starts when the request ID is positive.
 */
package com.taldabex.app.artisan;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.ui.PPCycleProgressView;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.ThreadUtil;
import com.taldabex.app.artisan.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 呼叫美甲师动画
 */
@EActivity(R.layout.layout_activity_call_nail)
public class PPCallNailActivity extends PPBaseActivity {

	@ViewById(R.id.progress_view)
	PPCycleProgressView mProgressView;

	@ViewById(R.id.request_id)
	TextView mTextViewRequestID;

	/**
	 * mTime is both the starting count and the progress maximum; mDurition is both the amount
	 * taken off per tick and the tick delay in seconds.
	 */
	private final int mTime = 120;
	private int mDurition = 1;
	private int mCounter = mTime;
	private boolean mIsStop = false;

	private Handler handler = new Handler();
	private int mRequestID = -1;

	/**
	 * The first button leaves the screen; the second tries to dial the service number directly,
	 * and a toast replaces the call if starting it throws.
	 */
	private void showAlert() {
		Util.displayDialog("提示", "附近美妆师比较忙，是否需要联系客服帮忙下单？", "不需要", "联系客服", getMySelf(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				onBackPressed();
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				try {
					String mobile = Common.SERVICES_PHONE_NUMBER;
					Intent intent = new Intent(Intent.ACTION_CALL, Uri
							.parse("tel:" + mobile));
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(getMySelf(), "电话服务不存在",
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@AfterViews
	void afterViews() {
		assert getIntent().getExtras() != null;
		// getInt returns 0 when the key is missing, and startCountdown then never posts the
		// runnable.
		mRequestID = getIntent().getExtras().getInt("requestID");

		mProgressView.setProgress(mTime);
		mProgressView.setMaxProgress(mTime);
		startCountdown();
	}

	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// Once mIsStop is set, the runnable returns without re-posting itself, which is what
			// ends the loop.
			if (!mIsStop) {
				mCounter -= mDurition;

				mProgressView.setProgressNotInUiThread(mCounter);

				// With a step of 1 from 120, this polls at 115, 110, and so on down to 0, which
				// makes 24 polls, the last one on the same tick as the timeout.
				if (mCounter % 5 == 0) {
					requestOnlineNail();
				}

				// The post below still runs once after the flag is set, but that next run sees the
				// flag and does nothing.
				if (mCounter == 0) {
					mIsStop = true;
					showAlert();
				}

				handler.postDelayed(this, mDurition * 1000);
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {

		// The pending callback is not removed; setting the flag makes it return without touching
		// the view or polling.
		mIsStop = true;
		super.onDestroy();
	}

	@Override
	protected PPBaseAdapter getAdapter() {
		return null;
	}

	@Override
	protected void requestData(int offset) {

	}

	/**
	 * Passes the ID as a string along with a "from" marker, then finishes so the countdown screen
	 * is not left in the back stack.
	 */
	private void finishWithRequestID(int requestID) {
		Bundle bn = new Bundle();
		bn.putString("request_id", requestID + "");
		bn.putString("from", "PPCallNailActivity");
		showIntent(PPSelectNailActivity_.class, bn);
		finish();
	}

	private void startCountdown() {
		if (mRequestID > 0) {
			// A zero delay makes the first tick immediate, so the counter shows 119 right away.
			handler.postDelayed(runnable, 0);
		}
	}

	/**
	 * 请求在线美甲师
	 */
	private void requestOnlineNail() {
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("request_id", mRequestID + "");
		paramMap.put("user_id", Common.gUser.user_id);
		paramMap.put("token", Common.gUser.token);

		HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.GET_ONLINE_NAIL_URL, paramMap,
				this, new HttpConnection.OnConnectionListener() {

					@Override
					public void onSucceed(Object result) {
						// An empty result is ignored and the countdown keeps running until the
						// next poll.
						if (null == result || "" == result) {
							return;
						}

						// Expects a map whose "artisan" entry is a list of maps; only its size is
						// used.
						final ArrayList<HashMap<String, String>> nails = (ArrayList<HashMap<String, String>>) ((HashMap<String, Object>) result)
								.get("artisan");
						if (nails != null && nails.size() > 0) {
							// The view update and navigation run on the main thread, and the flag
							// stops the countdown before leaving.
							ThreadUtil.runInMainThread(getMySelf(),
									new Runnable() {

										@Override
										public void run() {
											mTextViewRequestID
													.setText(nails.size()
															+ "位技师等待为您服务");
											mIsStop = true;
											finishWithRequestID(mRequestID);
										}
									});
						}
					}

					@Override
					public void onFail(String errorMsg, int errorCode) {

					}
				});
	}
}
