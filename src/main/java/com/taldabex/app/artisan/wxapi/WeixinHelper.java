/*
 * Wraps one WeChat API handle, created and registered with APP_ID for the given activity, and
 * exposes the install check, unregistering and webpage sharing. unregWeixin undoes the
 * constructor's registerApp. WXPayEntryActivity creates its own handle with the same APP_ID.
 */
package com.taldabex.app.artisan.wxapi;

import android.app.Activity;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信分享与支付
 */
public class WeixinHelper {

	public static final String APP_ID = "WEIXIN_APP_ID";

	private IWXAPI mApi = null;

	public WeixinHelper(Activity activity) {
		mApi = WXAPIFactory.createWXAPI(activity, APP_ID, true);
		mApi.registerApp(APP_ID);
	}

	public IWXAPI getApi() {
		return mApi;
	}

	public void unregWeixin() {
		mApi.unregisterApp();
	}

	public boolean checkInstall() {
		return mApi.isWXAppInstalled();
	}

	/** 分享网页，toFriend为true发给好友，false发到朋友圈 */
	public void shareToWeiXin(String title, String description, byte[] thumb, String url, boolean toFriend) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage message = new WXMediaMessage();
		message.mediaObject = webpage;
		message.title = title;
		message.description = description;
		message.thumbData = thumb;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The millisecond timestamp gives each request its own transaction id, for example webpage
		// followed by the current millis.
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = message;
		req.scene = toFriend ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		mApi.sendReq(req);
	}
}
