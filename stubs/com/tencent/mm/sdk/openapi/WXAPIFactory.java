// Stand-in for the WeChat SDK's WXAPIFactory and the IWXAPI it hands out. The real SDK talks to the WeChat app,
// which is not on this machine. So WeChat counts as not installed unless a test says otherwise with
// setWXAppInstalled(true); while it is not installed, sendReq sends nothing and returns false.
// Every request given to sendReq is recorded (getLastRequest). A share (SendMessageToWX.Req) is only recorded.
// A payment (PayReq) is answered the way WeChat answers: the app's own <package>.wxapi.WXPayEntryActivity is
// started (posted on the main looper) with the result in intent extras, and handleIntent(intent, handler) turns
// those extras into handler.onResp(PayResp). The result is "cancelled" (errCode -2) unless the test has called
// setPayResult(code) before that payment; such a result applies to the next payment only.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {

	/** Intent extras of the answer delivered to WXPayEntryActivity. */
	public static final String EXTRA_COMMAND_TYPE = "wxstub_command_type";
	public static final String EXTRA_ERR_CODE = "wxstub_err_code";
	public static final String EXTRA_ERR_STR = "wxstub_err_str";
	public static final String EXTRA_TRANSACTION = "wxstub_transaction";
	public static final String EXTRA_PREPAY_ID = "wxstub_prepay_id";

	/** The activity (relative to the app package) that receives payment answers. */
	public static final String PAY_ENTRY_ACTIVITY = ".wxapi.WXPayEntryActivity";

	private static final int SUPPORTED_API = 0x22000001;

	private static boolean sInstalled = false;
	private static Integer sNextPayResult = null;
	private static BaseReq sLastRequest = null;
	private static String sRegisteredAppId = null;

	private WXAPIFactory() {
	}

	/**
	 * checkSignature is ignored in this stub, while the real factory uses it to decide whether to
	 * check the WeChat app's signature.
	 */
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new Api(context, appId);
	}

	// ---- test hooks ----

	/** Whether the (absent) WeChat app counts as installed. Default false. */
	public static synchronized void setWXAppInstalled(boolean installed) {
		sInstalled = installed;
	}

	/** The errCode for the next payment only (0 paid, -1 failed, -2 cancelled). */
	public static synchronized void setPayResult(int errCode) {
		sNextPayResult = Integer.valueOf(errCode);
	}

	/** The last request given to sendReq (also when WeChat was not installed), or null. */
	public static synchronized BaseReq getLastRequest() {
		return sLastRequest;
	}

	/** The app id given to the last registerApp that was not undone by unregisterApp, or null. */
	public static synchronized String getRegisteredAppId() {
		return sRegisteredAppId;
	}

	public static synchronized void reset() {
		sInstalled = false;
		sNextPayResult = null;
		sLastRequest = null;
		sRegisteredAppId = null;
	}

	private static synchronized boolean installed() {
		return sInstalled;
	}

	private static synchronized int takePayResult() {
		int result = (sNextPayResult == null) ? BaseResp.ErrCode.ERR_USER_CANCEL : sNextPayResult.intValue();
		sNextPayResult = null;
		return result;
	}

	private static class Api implements IWXAPI {

		private final Context mContext;
		private final String mAppId;

		Api(Context context, String appId) {
			mContext = context;
			mAppId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			synchronized (WXAPIFactory.class) {
				sRegisteredAppId = (appId != null) ? appId : mAppId;
			}
			return true;
		}

		@Override
		public void unregisterApp() {
			synchronized (WXAPIFactory.class) {
				sRegisteredAppId = null;
			}
		}

		@Override
		public boolean isWXAppInstalled() {
			return installed();
		}

		@Override
		public boolean isWXAppSupportAPI() {
			return installed();
		}

		@Override
		public int getWXAppSupportAPI() {
			return installed() ? SUPPORTED_API : 0;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if (req == null)
				return false;
			synchronized (WXAPIFactory.class) {
				sLastRequest = req;
			}
			if (!installed())
				return false;
			if (req instanceof PayReq)
				answerPay((PayReq) req, takePayResult());
			return true;
		}

		private void answerPay(PayReq req, int errCode) {
			String pkg = mContext.getPackageName();
			final Intent intent = new Intent();
			intent.setComponent(new ComponentName(pkg, pkg + PAY_ENTRY_ACTIVITY));
			intent.putExtra(EXTRA_COMMAND_TYPE, ConstantsAPI.COMMAND_PAY_BY_WX);
			intent.putExtra(EXTRA_ERR_CODE, errCode);
			intent.putExtra(EXTRA_ERR_STR, errCode == BaseResp.ErrCode.ERR_OK ? "" : "支付未完成");
			intent.putExtra(EXTRA_TRANSACTION, req.transaction);
			intent.putExtra(EXTRA_PREPAY_ID, req.prepayId);
			if (!(mContext instanceof Activity))
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					mContext.startActivity(intent);
				}
			});
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || handler == null || !intent.hasExtra(EXTRA_COMMAND_TYPE))
				return false;
			if (intent.getIntExtra(EXTRA_COMMAND_TYPE, 0) != ConstantsAPI.COMMAND_PAY_BY_WX)
				return false;
			PayResp resp = new PayResp();
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
			resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
			resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
			resp.prepayId = intent.getStringExtra(EXTRA_PREPAY_ID);
			handler.onResp(resp);
			return true;
		}
	}
}
