/*
 * Sends form-encoded POST requests and turns the JSON reply into callbacks on the main thread.
 * postData encodes the params and reads the error text on the caller's thread; a pooled worker
 * then posts the body, parses the reply and converts its data field with toJava into plain Java
 * collections. The outcome goes back through the shared main-thread handler: code 0 calls
 * onSucceed, any other code calls onFail, and code 99 also posts a sign-in-expired event on the
 * bus first. Network, HTTP and parse failures all become code -1 with the network error string.
 */
package com.taldabex.app.artisan.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taldabex.app.artisan.R;
import com.taldabex.app.artisan.util.events.PPSigninExpriedEvent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络请求：以表单POST参数，服务器返回 {"code":0,"msg":"","data":{...}}。
 * code为0时回调onSucceed(data)，否则回调onFail(msg, code)；99表示登录已失效。
 * 回调都在主线程执行。
 */
public class HttpConnection {

	/** 服务器地址，由系统属性server.url指定，默认本机 */
	public static final String SERVER_URL = System.getProperty("server.url", "http://127.0.0.1:8000/api/");

	/**
	 * These paths are relative to SERVER_URL; postData opens its url argument as given, so the url
	 * passed in must be complete, for instance SERVER_URL plus one of these.
	 */
	public static final String CITY_LIST_URL = "city/list";
	public static final String BANNER_URL = "banner/home";
	public static final String WELCOME_BANNER_URL = "banner/welcome";
	public static final String GET_HOME_ACTIVITY_URL = "home/activity";
	public static final String PRODUCT_BY_RECOMMEND = "product/recommend";
	public static final String APP_UPDATE_URL = "app/update";

	public static final String SIGNIN_URL = "user/signin";
	public static final String SIGNUP_URL = "user/signup";
	public static final String GET_MOBILE_CODE_URL = "sms/code";
	public static final String GET_PASSWORD_MOBILE_CODE_URL = "sms/code_for_password";
	public static final String RESET_PASSWORD_URL = "user/reset_password";
	public static final String SIGNOUT_URL = "user/signout";
	public static final String GET_USER_INFO_URL = "user/info";
	public static final String EDIT_USER_INFO_URL = "user/edit";
	public static final String CHECKIN_URL = "user/checkin";

	public static final String GET_MY_ADDRESSES_URL = "address/list";
	public static final String ADD_ADDRESSES_URL = "address/add";
	public static final String SET_DEFAULT_ADDRESSES_URL = "address/set_default";
	public static final String DELETE_ADDRESSES_URL = "address/delete";

	public static final String NAIL_LIST_URL = "artisan/list";
	public static final String GET_NAIL_BY_TAG_URL = "artisan/by_tag";
	public static final String NAIL_DETAIL_URL = "artisan/detail";
	public static final String NAIL_SCHEDULE_URL = "artisan/schedule";
	public static final String GET_NAIL_CETIFICATE_URL = "artisan/certificate";
	public static final String USER_ADD_FAV_URL = "user/fav_artisan";
	public static final String GET_FAV_LIST_URL = "user/fav_list";
	public static final String SEND_ONLINE_URL = "oncall/send";
	public static final String GET_ONLINE_NAIL_URL = "oncall/poll";

	public static final String PRODUCT_LIST_URL = "product/list";
	public static final String PRODUCT_LIST_BY_LABEL_URL = "product/by_label";
	public static final String PRODUCT_LABEL_2_URL = "product/labels";
	public static final String PRODUCT_DETAIL_URL = "product/detail";
	public static final String USER_ADD_FAV_PRODUCT_URL = "user/fav_product";

	public static final String ORDER_CREATE_URL = "order/create";
	public static final String USER_ORDER_URL = "order/list";
	public static final String ORDER_INFO_URL = "order/info";
	public static final String ORDER_CHANGE_TIME_URL = "order/change_time";
	public static final String ORDER_CANCEL_URL = "order/cancel";
	public static final String ORDER_CONFIRM_URL = "order/confirm";
	public static final String ORDER_DELETE_URL = "order/delete";
	public static final String ORDER_GET_PAY_INFO_URL = "pay/info";
	public static final String PAYED_CALLBACK_URL = "pay/callback";

	public static final String GET_COUPON_URL = "coupon/list";
	public static final String GET_USABLE_COUPON_URL = "coupon/usable";
	public static final String GET_EXCHANGE_URL = "coupon/exchange";
	public static final String SHARE_COUPON_URL = "coupon/share";

	public static final String GET_COMMENT_LIST_URL = "comment/list";
	public static final String ADD_COMMENT_URL = "comment/add";

	public static final String FEEDBACK_URL = "feedback/add";
	public static final String GET_MESSAGE_URL = "message/list";
	public static final String HANDLE_MSG_URL = "message/handle";

	/** 登录失效的错误码 */
	public static final int ERROR_CODE_SIGNIN_EXPRIED = 99;
	/**
	 * Used for both the connect and the read timeout, in milliseconds.
	 */
	private static final int DEFAULT_TIMEOUT = 15000;

	/**
	 * In a cached pool each request gets an idle or a new thread, so requests run concurrently and
	 * their replies may arrive in any order.
	 */
	private static final ExecutorService sExecutor = Executors.newCachedThreadPool();
	/**
	 * Callbacks are posted through this handler so that listeners can touch views.
	 */
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Exactly one of the two methods is called per request, always on the main thread.
	 */
	public interface OnConnectionListener {
		public void onSucceed(Object result);

		public void onFail(String errorMsg, int errorCode);
	}

	public static void postData(String url, HashMap<String, String> params, Context context, OnConnectionListener listener) {
		postData(url, params, context, DEFAULT_TIMEOUT, listener);
	}

	public static void postData(final String url, HashMap<String, String> params, Context context, final int timeout,
			final OnConnectionListener listener) {
		// Encoding and the getString call happen before the hand-off, so the worker never touches
		// params or context.
		final String body = encode(params);
		final String networkError = context.getString(R.string.network_error);
		Util.log("post " + url + "?" + body);
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Object data = null;
				String msg = networkError;
				// The defaults describe a failure, so any path that doesn't reach a parsed reply
				// ends in onFail(networkError, -1).
				int code = -1;
				try {
					JSONObject json = new JSONObject(post(url, body, timeout));
					// A reply without a code field gets -1 and is reported as a failure carrying
					// the server's msg, or an empty one.
					code = json.optInt("code", -1);
					msg = json.optString("msg", "");
					// A conversion error thrown by toJava also lands in the catch below.
					data = toJava(json.opt("data"));
				} catch (Exception e) {
					Util.log("post " + url + " failed: " + e);
					// Both values are reset because code and msg may already hold values from a
					// reply whose data failed to convert.
					code = -1;
					msg = networkError;
				}
				// These final copies exist because the inner Runnable can't capture the reassigned
				// locals.
				final Object result = data;
				final String errorMsg = msg;
				final int errorCode = code;
				sMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (errorCode == 0) {
							listener.onSucceed(result);
						} else {
							// The expiry event is posted before onFail is called, so both bus
							// subscribers and this listener hear about it.
							if (errorCode == ERROR_CODE_SIGNIN_EXPRIED) {
								PPBusProvider.getInstance().post(new PPSigninExpriedEvent());
							}
							listener.onFail(errorMsg, errorCode);
						}
					}
				});
			}
		});
	}

	/**
	 * Builds key=value pairs joined by '&', with each side URL-encoded as UTF-8; {"a":"x
	 * y","b":"1"} gives a=x+y&b=1 or b=1&a=x+y, since HashMap order isn't fixed. Entries with null
	 * values are dropped entirely.
	 */
	private static String encode(HashMap<String, String> params) {
		StringBuilder body = new StringBuilder();
		try {
			for (Map.Entry<String, ?> entry : params.entrySet()) {
				// Banner params may hold non-String values, so each is turned into text here.
				if (entry.getValue() == null) {
					continue;
				}
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
		} catch (java.io.UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
		return body.toString();
	}

	/**
	 * Sends the body and returns the whole reply as UTF-8 text; an error status of 400 or above
	 * makes getInputStream throw, which postData reports as a network error.
	 */
	private static String post(String url, String body, int timeout) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			// setDoOutput must be set before getOutputStream opens the request body.
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the stream; with a non-empty buffer it never returns 0
			// before the end.
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			return bytes.toString("UTF-8");
		} finally {
			// The finally block runs on both success and failure, so the connection is always
			// released.
			connection.disconnect();
		}
	}

	/** JSON转为HashMap/ArrayList/String/Integer；没有数据时返回""（调用方以 "" != result 判断） */
	private static Object toJava(Object value) throws Exception {
		if (value == null || value == JSONObject.NULL || "".equals(value)) {
			return "";
		}
		if (value instanceof JSONArray && ((JSONArray) value).length() == 0) {
			return "";
		}
		return convert(value);
	}

	/**
	 * Recursive conversion for nested values, where JSON null becomes Java null rather than "".
	 */
	private static Object convert(Object value) throws Exception {
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (Iterator<String> keys = object.keys(); keys.hasNext();) {
				String key = keys.next();
				map.put(key, convert(object.get(key)));
			}
			return map;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(convert(array.get(i)));
			}
			return list;
		}
		// Longs that fit in an int become Integer, so 42L gives 42 while 5000000000L stays a Long;
		// other numbers, strings and booleans pass through unchanged.
		if (value instanceof Long && (Long) value == ((Long) value).intValue()) {
			return Integer.valueOf(((Long) value).intValue());
		}
		return value;
	}
}
