/*
 * Downloads an update APK on a worker thread while a progress dialog shows on the main thread,
 * then opens the system installer on the downloaded file. downloadApk must be called on the main
 * thread: it builds the dialog, then starts the thread that runs download. The two threads share
 * mCanceled, which is set by the cancel button or by a failure; it stops the copy loop and skips
 * the install step.
 */
package com.taldabex.app.artisan.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.taldabex.app.artisan.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包并打开安装界面
 */
public class PPVersionHelper {

	private Activity mActivity = null;
	private String mApkUrl = null;
	/** 是否允许取消下载（非强制更新） */
	private boolean mCancelable = true;
	/**
	 * volatile, so the worker's loop sees a cancel made on the main thread.
	 */
	private volatile boolean mCanceled = false;
	private AlertDialog mDialog = null;
	private ProgressBar mProgress = null;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public PPVersionHelper(Activity activity, String apkUrl, boolean cancelable) {
		mActivity = activity;
		mApkUrl = apkUrl;
		mCancelable = cancelable;
	}

	public void downloadApk() {
		View layout = LayoutInflater.from(mActivity).inflate(R.layout.layout_update_progress, null);
		mProgress = (ProgressBar) layout.findViewById(R.id.progress);
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setTitle("正在下载新版本").setView(layout)
				.setCancelable(false);
		// Forced updates get no button, and setCancelable(false) blocks the back key, so the
		// dialog closes only when the download ends.
		if (mCancelable) {
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mCanceled = true;
				}
			});
		}
		mDialog = builder.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				download();
			}
		}).start();
	}

	private void download() {
		// Always the same file in the external cache directory, overwritten by each download.
		final File apk = new File(mActivity.getExternalCacheDir(), "update.apk");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(mApkUrl).openConnection();
			// The length is -1 when the server sends none, and then progress stays at 0.
			final int length = connection.getContentLength();
			InputStream in = connection.getInputStream();
			FileOutputStream out = new FileOutputStream(apk);
			byte[] buffer = new byte[8192];
			int total = 0;
			for (int n; !mCanceled && (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
				total += n;
				// Percent done: 3,000,000 of 6,000,000 bytes gives 50.
				final int progress = length > 0 ? total * 100 / length : 0;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mProgress.setProgress(progress);
					}
				});
			}
			out.close();
			in.close();
			connection.disconnect();
		} catch (Exception e) {
			Util.log("download apk failed: " + e);
			// Marking the download canceled keeps the installer from opening a partial file.
			mCanceled = true;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mActivity, "下载失败", Toast.LENGTH_SHORT).show();
				}
			});
		}
		// Runs after success, cancel or failure, so the dialog is always closed.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mDialog.dismiss();
				if (!mCanceled) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mActivity.startActivity(intent);
				}
			}
		});
	}
}
