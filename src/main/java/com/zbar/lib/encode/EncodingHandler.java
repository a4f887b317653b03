/*
 * Turns text into a square QR bitmap. The ZXing writer produces a bit matrix, each set module
 * becomes an opaque black pixel and each clear one opaque white, and the pixel array is copied
 * into an ARGB_8888 bitmap.
 */
package com.zbar.lib.encode;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * 生成二维码图片
 */
public class EncodingHandler {

	/**
	 * 把content编码成sizePx × sizePx的二维码（UTF-8，白底黑码）
	 */
	public static Bitmap createQRCode(String content, int sizePx) throws WriterException {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints);
		// The size comes from the matrix rather than sizePx, because the writer makes the matrix
		// larger when sizePx is smaller than the code needs.
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			// Row-major layout: pixel (x, y) sits at y*width + x.
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				pixels[offset + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
