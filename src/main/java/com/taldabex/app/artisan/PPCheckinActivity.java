/*
 * Shows the user's points and checks in as soon as the views are bound. afterViews writes the
 * cached point count, then checkin posts the user id and token to the check-in endpoint behind a
 * loading dialog. On success, the returned point count replaces Common.gUser.user_point, both the
 * text field and a dialog show the server's desc, and a bus event asks for a fresh point reload.
 * On failure the error message is shown unless the sign-in has expired.
 */
package com.taldabex.app.artisan;

import android.widget.TextView;

import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.ui.LoadingActivity;
import com.taldabex.app.artisan.ui.PPCheckinDialog;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.PPBusProvider;
import com.taldabex.app.artisan.util.events.PPReloadUserPointEvent;

import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Daily check-in. Opened only for a signed-in user, it checks in at once: on success the points
 * are updated and the "签到成功" dialog shows; a refusal (e.g. already checked in today) is shown
 * as text.
 */
@EActivity(R.layout.layout_activity_checkin)
public class PPCheckinActivity extends PPBaseActivity {

	@ViewById(R.id.textview_desc)
	TextView mTextViewDesc;

	@ViewById(R.id.user_checkin_times)
	TextView mTextViewPoint;

	@AfterViews
	void afterViews() {
		// Shows the cached count first so the field is filled while the request runs; a successful
		// reply overwrites it.
		mTextViewPoint.setText("积分：" + Common.gUser.user_point);
		checkin();
	}

	private void checkin() {
		LoadingActivity.displayDialog(this);
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("user_id", Common.gUser.user_id);
		paramMap.put("token", Common.gUser.token);

		HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.CHECKIN_URL, paramMap, this,
				new HttpConnection.OnConnectionListener() {

					@SuppressWarnings("unchecked")
					@Override
					public void onSucceed(Object result) {
						LoadingActivity.closeDialog();
						// The reply can arrive after the activity has begun finishing; touching
						// its views or opening a dialog is then skipped, but the loading dialog is
						// already closed above.
						if (null == result || "" == result || isFinishing()) {
							return;
						}
						HashMap<String, Object> info = (HashMap<String, Object>) result;
						String desc = (String) info.get("desc");
						if (Common.gUser != null) {
							Common.gUser.user_point = (String) info.get("user_point");
							mTextViewPoint.setText("积分：" + Common.gUser.user_point);
						}
						mTextViewDesc.setText(desc);
						new PPCheckinDialog(getMySelf(), desc).display();
						// The tab host reloads the user's points from the server.
						PPBusProvider.getInstance().post(new PPReloadUserPointEvent());
					}

					@Override
					public void onFail(String errorMsg, int errorCode) {
						LoadingActivity.closeDialog();
						// For an expired sign-in nothing is shown here; any other failure writes
						// errorMsg into the description field.
						if (errorCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED) {
							mTextViewDesc.setText(errorMsg);
						}
					}
				});
	}

	@Override
	protected PPBaseAdapter getAdapter() {
		// There is no list on this page, so there is no adapter, and requestData below is empty
		// too.
		return null;
	}

	@Override
	protected void requestData(int offset) {
	}
}
