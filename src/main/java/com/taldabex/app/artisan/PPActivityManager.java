/*
 * Routes the app's screen navigation through static helpers. showIntent starts an activity with a
 * zoom-in/fade-out transition, and the other methods build extras and call it. showSigninActivity
 * picks the sign-up or sign-in screen from a stored one-time flag. redirectTo maps a numeric scene
 * id and the query parameters of a Uri to a target screen. Scene 105 instead asks for confirmation
 * and then posts the code through exchange, which needs Common.gUser to be set because it reads
 * its user_id and token.
 */
package com.taldabex.app.artisan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.taldabex.app.artisan.ui.LoadingActivity;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.Util;

import java.util.HashMap;

public class PPActivityManager {

	/**
	 * The flag defaults to true, so the first call after install opens the sign-up screen and
	 * writes false. Every later call opens the sign-in screen. The caller's tag travels as the
	 * "from" extra in both cases.
	 */
	public static void showSigninActivity(Activity parentActivity, String from) {
		Util.log("Login from:" + from);
		SharedPreferences.Editor editor = ((NailApplication) parentActivity.getApplication()).getSharedPreferences().edit();
		boolean showOnce = ((NailApplication) parentActivity.getApplication()).getSharedPreferences().getBoolean(
				Common.PREFERENCE_KEY_SHOW_SIGNUP_ONCE, true);
		Bundle extras = new Bundle();
		extras.putString("from", from);
		if (showOnce) {
			showIntent(parentActivity, PPSignupActivity.class, extras);
			editor.putBoolean(Common.PREFERENCE_KEY_SHOW_SIGNUP_ONCE, false);
			editor.commit();
		} else {
			showIntent(parentActivity, PPSigninActivity.class, extras);
		}
	}

	/**
	 * The transition is set on the parent activity when there is one, otherwise on this activity.
	 * It has to come right after startActivity to apply to that launch.
	 */
	public static void showIntent(Activity activity, Class<?> cls) {
		Intent intent = new Intent(activity, cls);
		activity.startActivity(intent);
		if (activity.getParent() != null) {
			activity.getParent().overridePendingTransition(R.anim.zoom_in, R.anim.fade_out);
		} else {
			activity.overridePendingTransition(R.anim.zoom_in, R.anim.fade_out);
		}

	}

	/**
	 * Works like the two-argument form, but copies the given extras into the intent before
	 * starting it.
	 */
	public static void showIntent(Activity activity, Class<?> cls, Bundle extra) {
		Intent intent = new Intent(activity, cls);
		intent.putExtras(extra);
		activity.startActivity(intent);
		if (activity.getParent() != null) {
			activity.getParent().overridePendingTransition(R.anim.zoom_in, R.anim.fade_out);
		} else {
			activity.overridePendingTransition(R.anim.zoom_in, R.anim.fade_out);
		}

	}

	/**
	 * Negative ids, and ids other than 100 to 107, do nothing. fullUri is read only for scenes 101
	 * to 106, so it may be null for 100 and 107. A query parameter missing from the Uri arrives as
	 * a null extra. For example, scene 103 without artisan_id opens the screen with a null
	 * artisan_id.
	 */
	public static void redirectTo(Activity parentActivity, int sceneId, Uri fullUri) {
		if (sceneId >= 0) {
			if (sceneId == 100) { // 登录
				showIntent(parentActivity, PPSigninActivity.class);
			} else if (sceneId == 101) { // 打开美甲列表，并按化妆风格筛选
				String tag_id = fullUri.getQueryParameter("tag_id");
				String title = fullUri.getQueryParameter("title");
				Bundle extraData = new Bundle();
				extraData.putString("from", "tag_id");
				extraData.putString("tag_id", tag_id);
				extraData.putString("title_name", title);
				showIntent(parentActivity, PPSelectNailActivity_.class, extraData);
			} else if (sceneId == 102) { // 打开美甲师列表，并按化妆风格筛选
				String label_id = fullUri.getQueryParameter("label_id");
				String title = fullUri.getQueryParameter("title");
				Bundle extraData = new Bundle();
				extraData.putString("from", "label_id");
				extraData.putString("label_id", label_id);
				extraData.putString("title_name", title);
				showIntent(parentActivity, PPSelectNailArtistActivity_.class, extraData);
			} else if (sceneId == 103) { // 打开美甲师详情页面
				String artisan_id = fullUri.getQueryParameter("artisan_id");
				Bundle extra = new Bundle();
				extra.putString("artisan_id", artisan_id);
				showIntent(parentActivity, PPNailActivity_.class, extra);
			} else if (sceneId == 104) { // 打开美甲产品详情
				String product_id = fullUri.getQueryParameter("product_id");
				Bundle extra = new Bundle();
				extra.putString("product_id", product_id);
				showIntent(parentActivity, PPArtistDetailActivity_.class, extra);
			} else if (sceneId == 105) { // 兑换优惠码
				String code = fullUri.getQueryParameter("code");
				confirmExchange(code, parentActivity);
			} else if (sceneId == 106) { // 打开付款页面
				String order_id = fullUri.getQueryParameter("order_id");
				Bundle extra = new Bundle();
				extra.putString("from", "order");
				extra.putString("order_id", order_id);
				showIntent(parentActivity, PPOrderPayActivity_.class, extra);
			} else if (sceneId == 107) { // 打开优惠券页面
				showIntent(parentActivity, PPMyCouponsActivity_.class);
			}
		}
	}

	/**
	 * Only the positive button sends the request. The negative button has no listener, so it just
	 * closes the dialog.
	 */
	private static void confirmExchange(final String code, final Activity context) {
		new AlertDialog.Builder(context).setTitle("提示").setMessage("是否兑换优惠码 " + code + "？")
				.setPositiveButton("兑换", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						exchange(code, context);
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * Shows the shared loading dialog, which both callbacks close whatever the outcome.
	 * Common.gUser must be non-null, since its user_id and token are read straight into the
	 * request.
	 */
	public static void exchange(String code, final Activity context) {
		LoadingActivity.displayDialog(context);
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("user_id", Common.gUser.user_id);
		paramMap.put("token", Common.gUser.token);
		paramMap.put("cdkey", code);
		HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.GET_EXCHANGE_URL, paramMap, context,
				new HttpConnection.OnConnectionListener() {

					@Override
					public void onSucceed(Object result) {
						LoadingActivity.closeDialog();
						Toast.makeText(context, "兑换成功", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFail(String errorMsg, int errorCode) {
						LoadingActivity.closeDialog();
						// A sign-in-expired failure shows no toast here. Every other failure shows
						// the server's message.
						if (errorCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED) {
							Toast.makeText(context, "兑换失败:"+errorMsg , Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

}
