/*
 * Pages through the guide images with a row of dots, one dot per image, and a start button that
 * appears only on the last page. onCreate builds the dots and sets the pager adapter and a page
 * listener that calls showPage. It then applies page 0's state by hand, because the listener fires
 * only on changes. Pressing the button writes the current version name into preferences and
 * replaces this activity with the tab host.
 */
package com.taldabex.app.artisan;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * First-run guide, shown by PPWelcomePageActivity on a first run or after an update. The button on
 * the last page stores the current version, so the guide is not shown again until the next update,
 * and opens the home tabs.
 */
public class PPGuideActivity extends Activity {
	/**
	 * The length of this array drives the page count, the number of dots and which page shows the
	 * button, so adding an image needs no other change.
	 */
	private static final int[] GUIDE_IMAGES = { R.drawable.guide_page1, R.drawable.guide_page2, R.drawable.guide_page3 };

	private ViewPager mViewPager = null;
	private LinearLayout mDotsLayout = null;
	private View mButtonStart = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activity_guild);

		mViewPager = (ViewPager) findViewById(R.id.guide_viewpager);
		mDotsLayout = (LinearLayout) findViewById(R.id.guide_dots);
		mButtonStart = findViewById(R.id.guide_btn);

		// Dots are added in page order, so child i of the dot row stands for page i in showPage.
		for (int i = 0; i < GUIDE_IMAGES.length; i++) {
			mDotsLayout.addView(LayoutInflater.from(this).inflate(R.layout.layout_dot, null));
		}
		mViewPager.setAdapter(new GuideAdapter());
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPage(position);
			}
		});
		// onPageSelected does not fire for the first page, so its dot and button state are set
		// here.
		showPage(0);

		mButtonStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHomeActivity();
			}
		});
	}

	/**
	 * Marks the dot of the page and shows the button only on the last page.
	 */
	private void showPage(int position) {
		for (int i = 0; i < mDotsLayout.getChildCount(); i++) {
			mDotsLayout.getChildAt(i).setSelected(i == position);
		}
		// With three images only position 2 shows the button; every other page hides it with GONE.
		mButtonStart.setVisibility(position == GUIDE_IMAGES.length - 1 ? View.VISIBLE : View.GONE);
	}

	private void showHomeActivity() {
		// NailApplication.isFirstRunOrUpdate compares this value with the version name.
		NailApplication app = (NailApplication) getApplication();
		SharedPreferences.Editor editor = app.getSharedPreferences().edit();
		editor.putString(Common.PREFERENCE_KEY_VERSION, app.getVersionName());
		// commit writes synchronously, so the stored version is in place before the next screen
		// starts.
		editor.commit();

		Intent intent = new Intent(getApplicationContext(), PPTabhostMainActivity_.class);
		startActivity(intent);
		// Finishing removes the guide from the back stack, so Back from the tabs does not return
		// here.
		finish();
	}

	private class GuideAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return GUIDE_IMAGES.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = LayoutInflater.from(PPGuideActivity.this).inflate(R.layout.item_guide, container, false);
			((ImageView) view.findViewById(R.id.iguide_img)).setImageResource(GUIDE_IMAGES[position]);
			// The pager needs instantiateItem to add the page itself; destroyItem removes that
			// same view.
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
