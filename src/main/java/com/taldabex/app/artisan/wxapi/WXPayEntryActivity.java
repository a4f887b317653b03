/*
 * Receives the WeChat SDK's callback after a payment and reposts the response code as a
 * PPWeixinPayEvent on the app bus. Both onCreate and onNewIntent pass the launching intent to
 * handleIntent, which calls back onResp with this activity as the handler. The activity then
 * closes itself.
 */
package com.taldabex.app.artisan.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.taldabex.app.artisan.util.PPBusProvider;
import com.taldabex.app.artisan.util.events.PPWeixinPayEvent;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付结果回调，以PPWeixinPayEvent通知支付页面
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI mApi = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApi = WXAPIFactory.createWXAPI(this, WeixinHelper.APP_ID, true);
		mApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent current when an existing instance is reused.
		setIntent(intent);
		mApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		PPWeixinPayEvent event = new PPWeixinPayEvent();
		event.errCode = resp.errCode;
		PPBusProvider.getInstance().post(event);
		// The activity finishes right after posting, since it shows no content of its own.
		finish();
	}
}
