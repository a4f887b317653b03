/*
 * Activity on the shared base with no adapter and an empty paging request. Its private requestData
 * shows the loading dialog, posts an empty parameter map to the sign-in URL and closes the dialog
 * on either outcome, and on failure it toasts the error text and code.
 */
package com.taldabex.app.artisan;

import android.os.Bundle;
import android.widget.Toast;

import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.ui.LoadingActivity;
import com.taldabex.app.artisan.util.HttpConnection;

import java.util.HashMap;

import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.layout_activity_services_area)
public class PPServiecesAreaActivity extends PPBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activity_signin);
	}

	/**
	 * The dialog is closed in both callbacks so it never stays open after a reply.
	 */
	private void requestData() {
		LoadingActivity.displayDialog(this);

		HashMap<String, String> param = new HashMap<String, String>();

		HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.SIGNIN_URL, param, this,
				new HttpConnection.OnConnectionListener() {

					@Override
					public void onSucceed(Object data) {
						LoadingActivity.closeDialog();
					}

					@Override
					public void onFail(String error, int errorCode) {
						LoadingActivity.closeDialog();
						Toast.makeText(PPServiecesAreaActivity.this, "请求失败:" + error + "(" + errorCode + ")",
								Toast.LENGTH_LONG).show();
					}

				});
	}

	@Override
	protected PPBaseAdapter getAdapter() {
		return null;
	}

	@Override
	protected void requestData(int offset) {
		
	}
}
