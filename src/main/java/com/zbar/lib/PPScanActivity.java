/*
 * Runs a QR scanning loop on the main thread. onResume opens the camera and posts a
 * self-rescheduling task that grabs a preview frame every 200 ms, shows it and tries to decode it.
 * onPause stops the loop before it releases the camera. The first decoded text stops the loop and
 * goes to onScanned. A dialog dismissed from there restarts the loop only while the activity is
 * still resumed. mResumed and mScanning together keep at most one scan task queued.
 */
package com.zbar.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.taldabex.app.artisan.PPActivityManager;
import com.taldabex.app.artisan.R;
import com.zbar.lib.camera.CameraManager;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * 扫一扫：从相机取预览帧并识别二维码。
 * 带"from"参数打开时，把识别出的文本以"result"返回给调用者；否则应用内跳转链接交给PPActivityManager处理，
 * 其他文本以对话框显示。
 */
public class PPScanActivity extends Activity {

	/** 取帧间隔（毫秒） */
	private static final long SCAN_INTERVAL = 200;

	/**
	 * A main-looper handler, so scanOnce runs on the UI thread and can set mPreview directly.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * One reader serves every frame: its hints are set once in onCreate, and decode resets it
	 * after each attempt.
	 */
	private final MultiFormatReader mReader = new MultiFormatReader();

	private ImageView mPreview = null;
	private View mScanLine = null;
	/**
	 * Only whether this is null matters: the value of the "from" extra is never read.
	 */
	private String mFrom = null;
	/**
	 * mResumed follows the foreground state. mScanning stays true while a scan task is queued or
	 * running, which keeps the runnable from being posted twice.
	 */
	private boolean mResumed = false;
	private boolean mScanning = false;

	/**
	 * A single shared runnable, so removeCallbacks in stopScan cancels whichever post is pending.
	 */
	private final Runnable mScanRunnable = new Runnable() {
		@Override
		public void run() {
			scanOnce();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activity_scan);
		mFrom = getIntent().getStringExtra("from");

		// Decoding is limited to QR codes, text is read as UTF-8, and TRY_HARDER gives up speed
		// for accuracy.
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		mReader.setHints(hints);

		mPreview = (ImageView) findViewById(R.id.capture_preview);
		mScanLine = findViewById(R.id.capture_scan_line);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 扫描线在取景框内上下移动
		TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0.95f);
		// One linear pass from the top to 95 percent of the parent's height takes 1.5 s, then
		// jumps back to the top and repeats forever.
		animation.setDuration(1500);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.RESTART);
		animation.setInterpolator(new LinearInterpolator());
		mScanLine.startAnimation(animation);

		// The manager is initialised here, before onResume first calls CameraManager.get().
		CameraManager.init(getApplication());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is set before startScan, which does nothing while it is false.
		mResumed = true;
		// The driver is opened and preview started before the first scanOnce asks for a frame.
		CameraManager.get().openDriver();
		CameraManager.get().startPreview();
		startScan();
	}

	@Override
	protected void onPause() {
		// Scanning stops before the camera closes, so no queued scanOnce asks a closed driver for
		// a frame.
		mResumed = false;
		stopScan();
		CameraManager.get().stopPreview();
		CameraManager.get().closeDriver();
		super.onPause();
	}

	private void startScan() {
		// Returning while paused stops a late dialog dismissal from restarting the loop. Returning
		// while already scanning keeps the runnable from being queued twice.
		if (!mResumed || mScanning)
			return;
		mScanning = true;
		// This uses post rather than postDelayed, so the first frame is tried right away.
		mHandler.post(mScanRunnable);
	}

	private void stopScan() {
		mScanning = false;
		mHandler.removeCallbacks(mScanRunnable);
	}

	private void scanOnce() {
		// If scanning was stopped, this returns without rescheduling, which ends the loop.
		if (!mScanning)
			return;
		Bitmap frame = CameraManager.get().requestPreviewFrame();
		// A null frame is skipped, and the attempt is retried after SCAN_INTERVAL.
		if (frame != null) {
			mPreview.setImageBitmap(frame);
			String text = decode(frame);
			if (text != null) {
				// Scanning stops before onScanned, so a dialog or redirect gets no further frames,
				// and the return skips rescheduling.
				stopScan();
				onScanned(text);
				return;
			}
		}
		// No result yet, so the task reposts itself and keeps polling every 200 ms until stopped.
		mHandler.postDelayed(mScanRunnable, SCAN_INTERVAL);
	}

	/** 识别一帧，识别不出时返回null */
	private String decode(Bitmap frame) {
		int width = frame.getWidth();
		int height = frame.getHeight();
		// One ARGB int per pixel, with a row stride of width. For example, a 640×480 frame needs
		// 307200 ints.
		int[] pixels = new int[width * height];
		frame.getPixels(pixels, 0, width, 0, 0, width, height);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
		try {
			// decodeWithState reuses the hints given to setHints instead of taking them on each
			// call.
			Result result = mReader.decodeWithState(bitmap);
			return result.getText();
		} catch (NotFoundException e) {
			return null;
		} finally {
			// reset runs on every path, so reader state from this frame does not carry into the
			// next.
			mReader.reset();
		}
	}

	private void onScanned(String text) {
		// 由其他页面打开时，把结果带回去
		if (mFrom != null) {
			// The text is set with RESULT_OK under "result" before finishing, so the caller's
			// onActivityResult receives it.
			Intent data = new Intent();
			data.putExtra("result", text);
			setResult(RESULT_OK, data);
			finish();
			return;
		}
		// 应用内跳转链接：http://jump.…?scene_id=N&…
		if (text.startsWith("http://jump.")) {
			Uri uri = Uri.parse(text);
			// For a query such as scene_id=12, sceneId is "12" and scene becomes 12. A value that
			// is missing, empty, non-numeric or negative falls through to the dialog.
			String sceneId = uri.getQueryParameter("scene_id");
			if (!TextUtils.isEmpty(sceneId)) {
				int scene = -1;
				try {
					scene = Integer.parseInt(sceneId);
				} catch (NumberFormatException e) {
					scene = -1;
				}
				if (scene >= 0) {
					PPActivityManager.redirectTo(this, scene, uri);
					// 兑换优惠码要在本页弹出确认框，其他跳转完成后关闭扫描页
					if (scene != 105)
						finish();
					return;
				}
			}
		}
		// Any text not handled above is shown as plain text.
		showResult(text);
	}

	private void showResult(String text) {
		// The dialog can be dismissed by its button or by back; either way startScan runs, and it
		// stays idle if the activity has paused in the meantime.
		new AlertDialog.Builder(this).setTitle("扫描结果").setMessage(text)
				.setPositiveButton("确定", null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// 关闭对话框后继续扫描
						startScan();
					}
				}).show();
	}
}
