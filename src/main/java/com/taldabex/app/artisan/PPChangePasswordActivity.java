/*
 * Lets a user set a new password with an SMS verification code, in two modes chosen by the "from"
 * extra. When opened from the sign-in screen it shows a mobile field, is titled as
 * forgot-password, and requests the code with the typed number from the general code endpoint.
 * Otherwise it uses the signed-in user's mobile, token and user ID with the password-code
 * endpoint. Requesting a code disables its button and starts a Timer that counts 60 seconds down
 * on the UI thread, and a failed request resets it early. Submitting signs the password with
 * RSAUtil and posts it with the code to the reset endpoint; on success the stored sign_password is
 * updated and the screen closes.
 */
package com.taldabex.app.artisan;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.ui.LoadingActivity;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.RSAUtil;
import com.taldabex.app.artisan.util.Util;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.layout_activity_change_password)
public class PPChangePasswordActivity extends PPBaseActivity {

	@ViewById(R.id.button_mobile_code)
	Button mButtonMobileCode;

	@ViewById(R.id.edit_mobile)
	EditText mMobile;

	@ViewById(R.id.edit_mobile_code)
	EditText mMobileCode;

	@ViewById(R.id.edit_password)
	EditText mPassword;

	@ViewById(R.id.title)
	TextView mTitle;

	/**
	 * Stays null without a "from" extra; any value other than "PPSigninActivity" behaves as the
	 * signed-in mode.
	 */
	private String mFrome = null;

	@AfterViews
	void afterViews() {
		Bundle bn = getIntent().getExtras();
		if (bn != null && bn.containsKey("from")) {
			mFrome = bn.getString("from");
			if ("PPSigninActivity".equals(mFrome)) {
				mMobile.setVisibility(View.VISIBLE);
				mTitle.setText("忘记密码");
			}
		}
	}

	/**
	 * Shared by the countdown task, the failure callback and onDestroy; it is null whenever no
	 * countdown runs. mCounter holds the seconds left.
	 */
	private Timer timer = null;
	private int mCounter = 60;

	@Override
	protected void onDestroy() {
		// Cancelling stops further ticks from updating the button after the activity is gone.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected PPBaseAdapter getAdapter() {
		return null;
	}

	@Override
	protected void requestData(int offset) {

	}

	@Click({ R.id.button_ok, R.id.button_mobile_code })
	void onClickListener(View view) {
		switch (view.getId()) {
		case R.id.button_ok:
			changePassword();
			break;

		case R.id.button_mobile_code:
			getMobileCode();
			break;

		default:
			break;
		}
	}

	private void getMobileCode() {
		String mobile = mMobile.getText().toString();
		// Only the forgot-password mode checks for an empty number; the signed-in mode sends the
		// stored mobile.
		if ("PPSigninActivity".equals(mFrome) && TextUtils.isEmpty(mobile)) {
			Util.displayDialog(null, "手机号不能为空", PPChangePasswordActivity.this);
		} else {

			mCounter = 60;
			mButtonMobileCode.setEnabled(false);
			mButtonMobileCode.setText("60秒后重新发送");
			// The button stays disabled while counting, so it cannot start a second Timer until
			// the count ends or the request fails.
			timer = new Timer();
			// Timer ticks run on their own thread, so each one posts to the UI thread. The first
			// tick comes after 1000 ms and then every 1000 ms: 60 becomes 59 after one second, and
			// after 60 ticks the count hits 0, the label is restored and the button is re-enabled.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							mCounter--;
							mButtonMobileCode.setText(mCounter + "秒后重新发送");
							if (mCounter <= 0) {
								timer.cancel();
								timer = null;
								mButtonMobileCode.setText("获取验证码");
								mButtonMobileCode.setEnabled(true);
							}
						}
					});
				}
			}, 1000, 1000);

			HashMap<String, String> paramMap = new HashMap<String, String>();

			String url = HttpConnection.GET_PASSWORD_MOBILE_CODE_URL;

			if ("PPSigninActivity".equals(mFrome)) {
				paramMap.put("mobile", mobile);
				url = HttpConnection.GET_MOBILE_CODE_URL;
			} else {
				paramMap.put("mobile", Common.gUser.mobile);
				paramMap.put("token", Common.gUser.token);
				paramMap.put("user_id", Common.gUser.user_id);
			}

			paramMap.put("format", "4");
			HttpConnection.postData(HttpConnection.SERVER_URL + url, paramMap,
					this, new HttpConnection.OnConnectionListener() {
						@Override
						public void onSucceed(Object result) {
							Toast.makeText(PPChangePasswordActivity.this,
									"获取验证码成功", Toast.LENGTH_LONG).show();
						}

						@Override
						public void onFail(String errorMsg, int errorCode) {
							// An expired-session error gets no toast, but the button is still
							// reset below.
							if (errorCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED) {
								Toast.makeText(PPChangePasswordActivity.this,
										"获取验证码失败:" + errorMsg + "(" + errorCode + ")",
										Toast.LENGTH_LONG).show();
							}

							// Resets the button and counter so the user can ask for a code again
							// at once.
							if (timer != null)
								timer.cancel();
							timer = null;
							mButtonMobileCode.setText("获取验证码");
							mButtonMobileCode.setEnabled(true);
							mCounter = 60;
						}
					});
		}
	}

	private void changePassword() {
		String password = mPassword.getText().toString();
		String code = mMobileCode.getText().toString();

		// Only an empty password is rejected locally; the code field is not checked before
		// sending.
		if (TextUtils.isEmpty(password)) {
			Util.displayDialog(null, "请输入6位以上的密码", PPChangePasswordActivity.this);
		} else {

			// The loading dialog is closed in both callbacks.
			LoadingActivity.displayDialog(this);

			// Declared final so the success callback can store the signed value.
			final String signPassword = RSAUtil.sign(password,
							RSAUtil.Public_Key);

			HashMap<String, String> paramMap = new HashMap<String, String>();

			if ("PPSigninActivity".equals(mFrome)) {
				String mobile = mMobile.getText().toString();
				paramMap.put("mobile", mobile);
			} else {
				paramMap.put("mobile", Common.gUser.mobile);
			}

			paramMap.put("code", code);
			paramMap.put("password", signPassword);

			// Both modes use the same reset URL, and no token is sent with it.
			String url = HttpConnection.RESET_PASSWORD_URL;

			HttpConnection.postData(HttpConnection.SERVER_URL + url, paramMap,
					this, new HttpConnection.OnConnectionListener() {
						@Override
						public void onSucceed(Object result) {
							LoadingActivity.closeDialog();

							// gUser can be null in forgot-password mode, when nobody is signed in.
							if (Common.gUser != null) {
								Common.gUser.sign_password = signPassword;
							}
							
							Toast.makeText(PPChangePasswordActivity.this,
									"修改成功", Toast.LENGTH_SHORT).show();
                            onBackPressed();
						}

						@Override
						public void onFail(String errorMsg, int errorCode) {
							LoadingActivity.closeDialog();
							if (errorCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED) {
								Toast.makeText(PPChangePasswordActivity.this,
										"修改失败:" + errorMsg + "(" + errorCode + ")",
										Toast.LENGTH_LONG).show();
							}
						}
					});
		}
	}
}
