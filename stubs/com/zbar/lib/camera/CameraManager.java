// Stand-in for the QR scanner's camera manager (the scanner library the app used drove the device camera and
// handed preview frames to its decoder). There is no camera device here: opening and previewing only change
// state, and the "camera" sees the image file named by the system property camera.image. While previewing,
// requestPreviewFrame() returns that image read afresh; with no property, an unreadable file or no preview it
// returns null.
package com.zbar.lib.camera;

import android.content.Context;
import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class CameraManager {

	private static CameraManager sCameraManager = null;

	private boolean mOpen = false;
	private boolean mPreviewing = false;

	private CameraManager() {
	}

	/**
	 * The context is ignored in this stub, whereas the library's manager keeps it and builds its
	 * camera configuration from it.
	 */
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

	/** The image named by camera.image as a frame while previewing; null when none, unreadable or not previewing. */
	public synchronized Bitmap requestPreviewFrame() {
		String path = System.getProperty("camera.image");
		if (!mPreviewing || path == null)
			return null;
		BufferedImage image;
		try {
			image = ImageIO.read(new File(path));
		} catch (IOException e) {
			return null;
		}
		if (image == null)
			return null;
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	// ---- test hooks ----

	/** Drops the manager itself. */
	public static synchronized void reset() {
		sCameraManager = null;
	}
}
