/*
 * Small bitmap helpers: compressing a bitmap to JPEG bytes, and a tap-to-close fullscreen preview
 * of an ImageView's drawable.
 */
package com.taldabex.app.artisan.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

public class ImageUtil {

	/** 压缩为JPEG字节 */
	public static byte[] getBitmapByte(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Uses quality 80 of 100; JPEG has no alpha channel, so any transparency is lost.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return out.toByteArray();
	}

	/** 全屏显示图片，点击关闭 */
	public static void showImageFullscreen(ImageView view, Context context) {
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		ImageView image = new ImageView(context);
		image.setBackgroundColor(Color.BLACK);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The same drawable object is shared with the source view; if the view has no drawable,
		// the preview is a plain black screen.
		image.setImageDrawable(view.getDrawable());
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		dialog.show();
	}
}
