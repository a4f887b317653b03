// Stand-in for the QR scanner's camera manager (the scanner library the app used drove the device camera and
// handed preview frames to its decoder). There is no camera device here: opening and previewing only change
// state, and a preview frame exists only when a test puts one in with setPreviewFrame(Bitmap). Each frame is
// handed out once, by the first requestPreviewFrame() made while previewing; otherwise requestPreviewFrame()
// returns null.
package com.zbar.lib.camera;

import android.content.Context;
import android.graphics.Bitmap;

public final class CameraManager {

	private static CameraManager sCameraManager = null;
	private static Bitmap sPreviewFrame = null;

	private boolean mOpen = false;
	private boolean mPreviewing = false;

	private CameraManager() {
	}

	public static synchronized void init(Context context) {
		if (sCameraManager == null)
			sCameraManager = new CameraManager();
	}

	/** The manager made by init(Context), or null before that. */
	public static synchronized CameraManager get() {
		return sCameraManager;
	}

	public synchronized void openDriver() {
		mOpen = true;
	}

	public synchronized void closeDriver() {
		mPreviewing = false;
		mOpen = false;
	}

	/** Starts the preview; only an open driver previews. */
	public synchronized void startPreview() {
		if (mOpen)
			mPreviewing = true;
	}

	public synchronized void stopPreview() {
		mPreviewing = false;
	}

	public synchronized boolean isOpen() {
		return mOpen;
	}

	public synchronized boolean isPreviewing() {
		return mPreviewing;
	}

	/** The waiting frame (taken, so it is handed out once) while previewing; null when none or not previewing. */
	public Bitmap requestPreviewFrame() {
		synchronized (CameraManager.class) {
			synchronized (this) {
				if (!mPreviewing)
					return null;
			}
			Bitmap frame = sPreviewFrame;
			sPreviewFrame = null;
			return frame;
		}
	}

	// ---- test hooks ----

	/** Puts the frame the "camera" sees next (null: none). */
	public static synchronized void setPreviewFrame(Bitmap frame) {
		sPreviewFrame = frame;
	}

	/** Drops any waiting frame and the manager itself. */
	public static synchronized void reset() {
		sPreviewFrame = null;
		sCameraManager = null;
	}
}
