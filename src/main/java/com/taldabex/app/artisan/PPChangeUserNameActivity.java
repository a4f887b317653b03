/*
 * Edits the signed-in user's nickname. The save button rejects an unchanged or empty name, then
 * posts the new nickname with the user ID and token to the edit-user-info endpoint. On success it
 * updates Common.gUser, persists it through the application's saveUser, posts a
 * PPReloadUserInfoEvent on the bus for listeners to reload user data, and closes the screen.
 */
package com.taldabex.app.artisan;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.ui.LoadingActivity;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.PPBusProvider;
import com.taldabex.app.artisan.util.Util;
import com.taldabex.app.artisan.util.events.PPReloadUserInfoEvent;

import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.layout_activity_change_username)
public class PPChangeUserNameActivity extends PPBaseActivity {

	@ViewById(R.id.user_name)
	EditText mUserName;

	@AfterViews
	void afterViews() {
	}

	@Override
	protected PPBaseAdapter getAdapter() {
		return null;
	}

	@Override
	protected void requestData(int offset) {

	}

	@Click({ R.id.button_save })
	void onButtonClickListener(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.button_save:
			save();
			break;

		default:
			break;
		}
	}

	private void save() {
		// Returns early when Util.isFastDoubleClick reports a repeated tap, so a quick second
		// press sends no second request.
		if (Util.isFastDoubleClick()) {
			return;
		}

		String name = mUserName.getText().toString();
		// The unchanged-name check runs before the empty check and needs gUser and its nickname to
		// be non-null.
		if (Common.gUser.nickname.equals(name)) {
			Util.displayDialog("提示", "信息没更改", getMySelf());
		} else {
			final String username = mUserName.getText().toString();
			if (TextUtils.isEmpty(username)) {
				Util.displayDialog("提示", "昵称不能为空", getMySelf());
			} else {
				LoadingActivity.displayDialog(PPChangeUserNameActivity.this);
				HashMap<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("user_id", Common.gUser.user_id);
				paramMap.put("token", Common.gUser.token);
				paramMap.put("nickname", username);

				String url = HttpConnection.EDIT_USER_INFO_URL;

				HttpConnection.postData(HttpConnection.SERVER_URL + url,
						paramMap, this, new HttpConnection.OnConnectionListener() {
							@Override
							public void onSucceed(Object result) {
								// The local copy is changed only after the server accepts, so a
								// failed save leaves gUser as it was.
								Common.gUser.nickname = mUserName.getText()
										.toString();
								((NailApplication) getApplication())
										.saveUser(Common.gUser);
								PPBusProvider.getInstance().post(
										new PPReloadUserInfoEvent());

								LoadingActivity.closeDialog();

								Toast.makeText(getMySelf(), "保存成功",
										Toast.LENGTH_SHORT).show();
								onBackPressed();
							}

							@Override
							public void onFail(String errorMsg, int errorCode) {
								LoadingActivity.closeDialog();
								// An expired-session error closes the dialog without showing a
								// toast.
								if (errorCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED) {
									Toast.makeText(getMySelf(),
											"保存失败:" + errorMsg + "(" + errorCode + ")",
											Toast.LENGTH_LONG).show();
								}
							}
						});
			}
		}
	}
}
