/*
 * Inflates a banner block whose layout is picked by a mode number, then fills up to three of its
 * image views from a map of banner entries. Each entry's key chooses the image view, and its value
 * map is copied into a PPBanners stored as that view's tag. The view also gets a random background
 * colour, a loaded image and the caller's click listener.
 */
package com.taldabex.app.artisan.ui;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.taldabex.app.artisan.R;
import com.taldabex.app.artisan.bean.PPBanners;
import com.taldabex.app.artisan.util.ImageCacheUtil;
import com.taldabex.app.artisan.util.RandomHelper;
import com.taldabex.app.artisan.util.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TemplateFactory {
	private static String[] mRandomColors = null;

	public static LinearLayout getActivityViewByMode(Activity context, int mode,
			HashMap<String, Object> activitys, View.OnClickListener click) {
		// The colour list is read from resources once and kept in a static field for later calls.
		if (null == mRandomColors) {
			mRandomColors = context.getResources().getStringArray(
					R.array.product_random_colors);
		}

		LayoutInflater inflater = context.getLayoutInflater();
		String viewId="layout_view_activity" + mode;
		LinearLayout layout = null;
		int resourceId = Util.stringToResID(context, viewId, "layout");
		layout = (LinearLayout) inflater.inflate(resourceId, null);

		Iterator<Map.Entry<String, Object>> it = activitys.entrySet().iterator();
		Map.Entry<String, Object> item = null;
		HashMap<String, Object> val = null;
		PPBanners banners = null;
		int index = 1;

		// index counts every entry taken, including ones with an empty key, so at most three
		// entries are read; HashMap iteration order decides which three.
		while (it.hasNext() && index <= 3) {
			item = it.next();
			val = (HashMap<String, Object>) item.getValue();
			banners = new PPBanners();
			banners.title = (String) val.get("title");
			banners.description = (String) val.get("description");
			banners.url = (String) val.get("url");
			banners.img_path = (String) val.get("img_path");
			banners.type = (String) val.get("type");
			banners.param = val.get("param");

			String index_str = item.getKey();
			if (!TextUtils.isEmpty(index_str)) {
				ImageView imageView = (ImageView) layout.findViewById(Util
						.stringToResID(context, "activity_image" + index_str,
								"id"));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setTag(banners);
				// Color.parseColor throws IllegalArgumentException if a listed string is not a
				// valid colour.
				int randomColor = Color.parseColor(mRandomColors[RandomHelper
						.random(mRandomColors.length)]);
				imageView.setBackgroundColor(randomColor);
				ImageCacheUtil.getInstance().displayImage(imageView,
						(String) val.get("img_path"));

				imageView.setOnClickListener(click);
			}
			index++;
		}
		return layout;
	}

}
