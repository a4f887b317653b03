/*
 * Wraps the Universal Image Loader singleton behind a lazily created instance. initImageCacheData
 * must run once before any displayImage call, since it initialises the loader and builds the
 * default options that the two-argument displayImage relies on.
 */
package com.taldabex.app.artisan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * 图片加载与缓存（Universal Image Loader）
 */
public class ImageCacheUtil {

	private static ImageCacheUtil sInstance = null;
	/**
	 * Stays null until initImageCacheData runs.
	 */
	private DisplayImageOptions mDefaultOptions = null;

	public static synchronized ImageCacheUtil getInstance() {
		if (sInstance == null) {
			sInstance = new ImageCacheUtil();
		}
		return sInstance;
	}

	public void initImageCacheData(Context context) {
		// Keeps only one decoded size of each image in memory, replacing other sizes of the same
		// URI.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.denyCacheImageMultipleSizesInMemory().build();
		ImageLoader.getInstance().init(config);
		// 加载中不显示占位图，保留调用方设置的背景色
		mDefaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/** 内存缓存随进程释放，磁盘缓存由图片加载器自行维护 */
	public void saveImageCacheData() {
		ImageLoader.getInstance().clearMemoryCache();
	}

	public void displayImage(ImageView view, String url) {
		ImageLoader.getInstance().displayImage(url, view, mDefaultOptions);
	}

	public void displayImage(ImageView view, String url, DisplayImageOptions options) {
		ImageLoader.getInstance().displayImage(url, view, options);
	}

	/**
	 * The three ids are drawables shown while loading, for a null or empty URL, and on failure;
	 * RGB_565 uses two bytes per pixel and has no transparency.
	 */
	public DisplayImageOptions getDisplayConfig(int loadingRes, int emptyUriRes, int failRes) {
		return new DisplayImageOptions.Builder().showImageOnLoading(loadingRes).showImageForEmptyUri(emptyUriRes)
				.showImageOnFail(failRes).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	/** 不缩放的原图显示配置 */
	public DisplayImageOptions getNoneScaleDisplayConfig() {
		// Images are decoded at full size without scaling to the view, so large images take more
		// memory; no bitmap format is set here, so the loader's default applies.
		return new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.NONE).cacheInMemory(true)
				.cacheOnDisk(true).build();
	}
}
