/*
 * Registers a new user with a phone number, password and SMS verification code, then signs them in
 * with the returned account. getMobileCode requests a code and runs a 60-second resend countdown
 * on the code button. signup() validates the fields, signs the password and posts mobile, signed
 * password, code and a login flag. On success signinWithInfo stores the user, sets up push, posts
 * a PPSigninEvent, may open the check-in screen, and closes. The timer field is shared by the
 * countdown, the code-request failure callback and onDestroy; each of them cancels it and sets it
 * to null.
 */
package com.taldabex.app.artisan;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.bean.PPUser;
import com.taldabex.app.artisan.ui.LoadingActivity;
import com.taldabex.app.artisan.ui.PPHighLightImageButton;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.PPBaiduPushHelper;
import com.taldabex.app.artisan.util.PPBusProvider;
import com.taldabex.app.artisan.util.RSAUtil;
import com.taldabex.app.artisan.util.Util;
import com.taldabex.app.artisan.util.events.PPSigninEvent;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class PPSignupActivity extends PPBaseActivity {
	private EditText mEditUserName = null;
	private EditText mEditPassword = null;
	private EditText mEditMobileCode = null;
	private Button mButtonSignup = null;
	private PPHighLightImageButton mButtonSignin = null;
	/**
	 * Disabled while the resend countdown runs and re-enabled when it ends or the code request
	 * fails.
	 */
	private Button mButtonMobileCode = null;

	private String mSignPassword = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activity_signup);

		mEditUserName = (EditText) findViewById(R.id.edit_username);
		mEditPassword = (EditText) findViewById(R.id.edit_password);
		mEditMobileCode = (EditText) findViewById(R.id.edit_mobile_code);
		mButtonSignup = (Button) findViewById(R.id.button_siginup);
		mButtonSignin = (PPHighLightImageButton) findViewById(R.id.button_signin);
		mButtonMobileCode = (Button) findViewById(R.id.button_mobile_code);

		mButtonSignup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				signup();
			}
		});

		mButtonMobileCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getMobileCode();
			}
		});

		mButtonSignin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				signin();

			}
		});
	}

	/**
	 * Seconds left on the resend countdown; reset to 60 whenever the countdown ends or the code
	 * request fails.
	 */
	private int mCounter = 60;
	/**
	 * Non-null only while a countdown is running.
	 */
	private Timer timer = null;

	@Override
	protected void onDestroy() {

		// Cancelling stops pending ticks that would otherwise keep updating the button after the
		// screen is destroyed.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		super.onDestroy();
	}

	private void getMobileCode() {

		String mobile = mEditUserName.getText().toString();
		// Only emptiness is checked here; the number format is checked later in signup().
		if (mobile.equals("")) {
			Util.displayDialog(null, "手机号不能为空", PPSignupActivity.this);
		} else {
			// Disabled at once, before the request, so the button cannot be tapped again until the
			// countdown ends or the request fails.
			mButtonMobileCode.setEnabled(false);
			mButtonMobileCode.setText(mCounter + "秒后重新发送");
			timer = new Timer();
			// The first tick comes after 1000 ms, then every 1000 ms: the tap shows 60, one second
			// later 59, and on the 60th tick the counter reaches 0 and the button resets.
			timer.schedule(new TimerTask() {

				@Override
				public void run() {

					// TimerTask runs on the timer's own thread, so the counter change and button
					// updates are moved to the UI thread.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mCounter--;
							mButtonMobileCode.setText(mCounter + "秒后重新发送");

							if (mCounter <= 0) {
								timer.cancel();
								timer = null;

								mButtonMobileCode.setText("获取验证码");
								mButtonMobileCode.setEnabled(true);
								mCounter = 60;
							}
						}
					});
				}
			}, 1000, 1000);

			HashMap<String, String> param = new HashMap<String, String>();
			param.put("mobile", mobile);
			param.put("rc", "1");
			param.put("format", "4");

			HttpConnection.postData(
							HttpConnection.SERVER_URL
									+ HttpConnection.GET_MOBILE_CODE_URL,
							param, PPSignupActivity.this,
							new HttpConnection.OnConnectionListener() {

								@Override
								public void onSucceed(Object result) {

									Toast.makeText(getMySelf(),
											"获取验证码成功", Toast.LENGTH_LONG).show();

								}

								@Override
								public void onFail(String result, int resultCode) {

									Toast.makeText(getMySelf(),
											"获取验证码失败:" + result + "(" + resultCode + ")",
											Toast.LENGTH_LONG).show();

									// On failure the countdown stops and the button is restored at
									// once so the user can ask again.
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

	/**
	 * Values arrive as Objects; "" + turns each into text, so a number becomes its digits and a
	 * missing key becomes "null".
	 */
	private void signinWithInfo(HashMap<String, Object> info) {

		PPUser user = new PPUser();
		user.avatar = "" + info.get("avatar");
		user.user_id = "" + info.get("user_id");
		user.mobile = "" + info.get("mobile");
		user.is_exp = "" + info.get("is_exp");
		user.nickname = "" + info.get("nickname");
		user.token = "" + info.get("token");
        user.sign_password = mSignPassword;
        user.user_point = "" + info.get("user_point");

		Common.gUser = user;

		NailApplication app = (NailApplication) getApplication();
		app.saveUser(Common.gUser);

        if (Util.hasBind(getApplicationContext())) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String channel_id = sp.getString("channel_id", "");
            String user_id = sp.getString("user_id", "");
            PPBaiduPushHelper.setPush(getApplicationContext(), user_id, channel_id);
        } else {
            PushManager.startWork(getApplicationContext(),
                    0,
                    Util.getMetaValue(this, "api_key"));
        }

		// Unlike sign-in, the event, dialog close and navigation run right away with no delay.
		PPSigninEvent event = new PPSigninEvent();
		PPBusProvider.getInstance().post(event);

		LoadingActivity.closeDialog();

		if (PPCheckinActivity.class.getName().equals(getIntent().getStringExtra("from"))) {
			startActivity(new Intent(this, PPCheckinActivity_.class));
		}
		// Calls the parent's back handling directly to close this screen.
		super.onBackPressed();
	}

	private void signup() {
		String username = mEditUserName.getText().toString();
		String password = mEditPassword.getText().toString();

		// Checks run in order: phone empty, password empty, phone format, code empty; the first
		// failure shows a dialog and stops.
		if (TextUtils.isEmpty(username)) {

			Util.displayDialog(null, "手机号不能为空", PPSignupActivity.this);
			return;
		}

		if (TextUtils.isEmpty(password)) {
			Util.displayDialog(null, "请输入6位以上的密码", PPSignupActivity.this);
			return;
		}

		if (!Util.isPhoneNumberValid(username)) {
			Util.displayDialog(null, "请输入11位有效手机号码", PPSignupActivity.this);
		} else {
			String mobilecode = mEditMobileCode.getText().toString();
			if (mobilecode.equals("")) {
				Util.displayDialog(null, "请输入4位手机验证码", PPSignupActivity.this);
			} else {
				LoadingActivity.displayDialog(PPSignupActivity.this);

                // Kept in mSignPassword so signinWithInfo can store the signed value on the user.
                mSignPassword = RSAUtil.sign(password, RSAUtil.Public_Key);

				HashMap<String, String> param = new HashMap<String, String>();
				param.put("mobile", username);
				param.put("password", mSignPassword);
				param.put("code", mobilecode);
				param.put("login", "1");

				HttpConnection.postData(
						HttpConnection.SERVER_URL + HttpConnection.SIGNUP_URL,
						param, PPSignupActivity.this,
						new HttpConnection.OnConnectionListener() {

							@Override
							public void onSucceed(Object result) {

								// The dialog is closed here before the user is stored;
								// signinWithInfo closes it again.
								LoadingActivity.closeDialog();
								Toast.makeText(PPSignupActivity.this,
										"注册成功", Toast.LENGTH_SHORT).show();

								@SuppressWarnings("unchecked")
								HashMap<String, Object> userinfo = (HashMap<String, Object>) result;

								signinWithInfo(userinfo);
							}

							@Override
							public void onFail(String result, int resultCode) {

                                // Failure keeps the user on this screen with a short toast of the
                                // server message and code.
                                LoadingActivity.closeDialog();
								Toast.makeText(PPSignupActivity.this,
										"注册失败" + result + "(" + resultCode + ")",
										Toast.LENGTH_SHORT).show();
							}
						});
			}
		}

	}

	private void signin() {
		Intent intent = new Intent(this, PPSigninActivity.class);
		// Forwards the launching intent's extras, including "from", so sign-in can still return to
		// check-in; this screen then closes.
		intent.putExtras(getIntent());
		startActivity(intent);

		onBackPressed();
	}

	/**
	 * No paged list on this screen, so the base class hooks are left empty.
	 */
	@Override
	protected void requestData(int page) {

	}

	@Override
	protected PPBaseAdapter getAdapter() {
		return null;
	}
}
