/*
 * Static helpers used across the app: debug logging, pixel conversion, dialogs and toasts, click
 * throttling, input and validation checks, and lookups in manifest metadata, default preferences
 * and resources. isFastDoubleClick keeps one timestamp for the whole process, so all of its
 * callers throttle each other.
 */
package com.taldabex.app.artisan.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

/**
 * 常用工具方法
 */
public class Util {

	/**
	 * While this is false, log prints nothing, though callers still build their message strings.
	 */
	public static final boolean DEBUG = false;
	private static final String TAG = "artisan";
	/** 两次点击的最短间隔（毫秒） */
	private static final long FAST_CLICK_INTERVAL = 500;
	private static long sLastClickTime = 0;

	public static void log(String msg) {
		if (DEBUG) {
			Log.d(TAG, msg);
		}
	}

	public static int dp2px(Context context, float dp) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
		// which gives 5 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getScreenWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels;
	}

	public static int getScreenHeight(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.heightPixels;
	}

	/** 只有一个确定按钮的对话框，标题或内容可以为null */
	public static void displayDialog(String title, String message, Context context) {
		// A null listener still dismisses the dialog when the button is pressed.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("确定", null).show();
	}

	/** 确定和取消两个按钮的对话框 */
	public static void displayDialog(String title, String message, Context context,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		displayDialog(title, message, "确定", "取消", context, okListener, cancelListener);
	}

	public static void displayDialog(String title, String message, String button1, String button2, Context context,
			DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(button1, listener1)
				.setNegativeButton(button2, listener2).show();
	}

	public static void displayToastShort(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void displayToastLong(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/** 距上一次点击不足500毫秒时返回true */
	public static boolean isFastDoubleClick() {
		long time = SystemClock.elapsedRealtime();
		// Only accepted clicks update the time: clicks at 0, 300 and 600 ms return false, true and
		// false, because 600 is measured from 0.
		if (time - sLastClickTime < FAST_CLICK_INTERVAL) {
			return true;
		}
		sLastClickTime = time;
		return false;
	}

	public static void hideInput(Activity activity) {
		// Without a focused view there is no window token to pass, so nothing is hidden.
		View view = activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/** 设置输入框左侧图标，size为图标边长（像素） */
	public static void setEditTextLeftCompound(TextView view, Context context, int resId, int size) {
		Drawable drawable = context.getResources().getDrawable(resId);
		// setCompoundDrawables draws with the drawable's own bounds, so they must be set first;
		// this allows a square of any size rather than the drawable's intrinsic size.
		drawable.setBounds(0, 0, size, size);
		view.setCompoundDrawables(drawable, null, null, null);
	}

	/** 11位大陆手机号 */
	public static boolean isPhoneNumberValid(String phone) {
		// matches must cover the whole string: a 1, then a digit from 3 to 9, then nine more
		// digits, 11 in all; null gives false.
		return phone != null && phone.matches("1[3-9]\\d{9}");
	}

	public static String getMetaValue(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				// Returns null when the key is missing or its value is not a string.
				return info.metaData.getString(key);
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return null;
	}

	/** 推送是否已绑定（由推送绑定回调写入默认配置） */
	public static boolean hasBind(Context context) {
		// A missing key reads as false.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("bind_flag", false);
	}

	/** 生成本次安装的唯一标识 */
	public static String getUID(Context context) {
		// Removes the four hyphens from a random UUID, leaving 32 hex characters; the context
		// isn't used.
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static int stringToResID(Context context, String name, String defType) {
		// Returns 0 when no resource of that name and type exists.
		return context.getResources().getIdentifier(name, defType, context.getPackageName());
	}
}
