/*
 * Signs a user in with a phone number and password and stores the returned account as the global
 * user. signin() checks that both fields are filled and the number is valid, signs the password
 * with RSAUtil and the public key, and posts the mobile and signed password. On success
 * signinWithInfo builds a PPUser, saves it through NailApplication and sets up Baidu push. Two
 * chained main-thread delays then close the dialog, show a toast and call afterSignin, which posts
 * a PPSigninEvent, may reopen the check-in screen and closes this one. The sign-up and
 * forgot-password buttons hand off to other screens.
 */
package com.taldabex.app.artisan;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import com.taldabex.app.artisan.util.ThreadUtil;
import com.taldabex.app.artisan.util.Util;
import com.taldabex.app.artisan.util.events.PPSigninEvent;

import java.util.HashMap;

public class PPSigninActivity extends PPBaseActivity {

	private EditText mEditUserName = null;
	private EditText mEditPassword = null;
	private Button mButtonSignin = null;
	private PPHighLightImageButton mButtonSignup = null;
	private Button mButtonForgotPassword = null;

	/**
	 * Signed form of the password, set in signin() before the request so signinWithInfo can store
	 * it on the user; the plain password is only held in a local.
	 */
	private String mSignPassword = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activity_signin);

		mEditUserName = (EditText) findViewById(R.id.edit_username);
		mEditPassword = (EditText) findViewById(R.id.edit_password);
		mButtonSignin = (Button) findViewById(R.id.button_signin);
		mButtonSignup = (PPHighLightImageButton) findViewById(R.id.button_signup);
		mButtonForgotPassword = (Button) findViewById(R.id.button_forgot_password);

		mButtonForgotPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle extras = new Bundle();
				// Tells the password screen that it was opened from sign-in.
				extras.putString("from", "PPSigninActivity");
				showIntent( PPChangePasswordActivity_.class , extras);
			}
		});

		mButtonSignin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				signin();
			}
		});

		mButtonSignup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				signup();
			}
		});
		
	}

	private void signinWithInfo(HashMap<String, String> info) {

		PPUser user = new PPUser();
		user.avatar = info.get("avatar");
		// Appending "" turns a missing user_id into the text "null" rather than a null reference;
		// the other fields keep null.
		user.user_id = info.get("user_id") + "";
		user.mobile = info.get("mobile");
		user.is_exp = info.get("is_exp");
		user.nickname = info.get("nickname");
		user.token = info.get("token");
        user.sign_password = mSignPassword;
        user.user_point = info.get("user_point");
        user.invite_code = info.get("invite_code");

		// Replaces the global user whose user_id and token later requests, such as the share call,
		// read.
		Common.gUser = user;

		NailApplication app = (NailApplication) getApplication();
		app.saveUser(Common.gUser);

        // If push is already bound, the stored channel and user ids are registered again;
        // otherwise Baidu push is started with the api_key from app metadata.
        if (Util.hasBind(getApplicationContext())) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Both keys default to an empty string when nothing has been stored yet.
            String channel_id = sp.getString("channel_id", "");
            String user_id = sp.getString("user_id", "");
            PPBaiduPushHelper.setPush(getApplicationContext(), user_id, channel_id);
        } else {
            PushManager.startWork(getApplicationContext(),
                    0,
                    Util.getMetaValue(PPSigninActivity.this, "api_key"));
        }

    }

	private void afterSignin() {

		PPSigninEvent event = new PPSigninEvent();
		PPBusProvider.getInstance().post(event);

		// The "from" extra must equal PPCheckinActivity's full class name; only then is the
		// check-in screen started before this one closes.
		String preActivity = getIntent().getStringExtra("from");
		if (PPCheckinActivity.class.getName().equals(preActivity)) {
			Intent intent = new Intent(PPSigninActivity.this, PPCheckinActivity_.class);
			startActivity(intent);
		}

		// Runs in every case, so sign-in closes whether or not check-in was opened.
		onBackPressed();
		
	}
	
	private void signin() {
		String username = mEditUserName.getText().toString();
		String password = mEditPassword.getText().toString();

		// The empty check runs first, so the phone-number message appears only for non-empty
		// input.
		if (username.equals("") || password.equals("")) {
			Util.displayDialog(null, "帐号和密码不能为空", this);
		} else {
			if (!Util.isPhoneNumberValid(username)) {
				Util.displayDialog(null, "请输入11位有效手机号码", this);
			} else {
				LoadingActivity.displayDialog(PPSigninActivity.this);

                // Only this signed value goes into the request; the raw password is not sent.
                mSignPassword = RSAUtil.sign(password, RSAUtil.Public_Key);

				HashMap<String, String> param = new HashMap<String, String>();
				param.put("mobile", username);
				param.put("password", mSignPassword);

				HttpConnection.postData(
								HttpConnection.SERVER_URL
										+ HttpConnection.SIGNIN_URL,
								param, PPSigninActivity.this,
								new HttpConnection.OnConnectionListener() {

									@Override
									public void onSucceed(Object result) {

										@SuppressWarnings("unchecked")
										HashMap<String, String> userinfo = (HashMap<String, String>) result;

										// Runs at once, before the delayed UI steps, so
										// Common.gUser is set by the time afterSignin posts the
										// event.
										signinWithInfo(userinfo);

										// Two delays chain here: 300 ms until the dialog closes
										// and the toast shows, then 100 ms more before
										// afterSignin, about 400 ms after success.
										ThreadUtil.runInMainThread(getMySelf(), new Runnable() {
											@Override
											public void run() {
												LoadingActivity.closeDialog();
												Toast.makeText(PPSigninActivity.this, "登录成功", Toast.LENGTH_SHORT).show();

												ThreadUtil.runInMainThread(getMySelf(), new Runnable() {
													@Override
													public void run() {
														afterSignin();
													}
												}, 100L);
											}
										}, 300L);

									}

									@Override
									public void onFail(String result, int resultCode) {

										// Failure leaves the user on this screen with a toast of
										// the server message and code.
										LoadingActivity.closeDialog();
										Toast.makeText(PPSigninActivity.this,
												"登录失败:" + result + "(" + resultCode + ")",
												Toast.LENGTH_LONG).show();
									}
								});
			}
		}

	}

	private void signup() {
		Intent intent = new Intent(this, PPSignupActivity.class);
		// Forwards the launching intent's extras, including "from", so sign-up can also return to
		// check-in; this screen then closes.
		intent.putExtras(getIntent());
		startActivity(intent);
		onBackPressed();
	}

	@Override
	protected void requestData(int page) {

	}

	@Override
	protected PPBaseAdapter getAdapter() {
		return null;
	}
}
