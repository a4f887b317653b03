/*
 * Splash screen that either hands off to the guide screen on first run or update, or asks the
 * server for a welcome banner for the current city and then opens the tabbed home screen. A
 * successful banner reply shows the first banner's image on the ad view and stores that banner as
 * the view's tag, so tapping it opens home with the banner's fields as extras. A delayed runnable
 * opens home without extras once the wait ends, unless a tap already did, which isClicked records.
 * Pressing back twice within three seconds ends the process.
 */
package com.taldabex.app.artisan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.taldabex.app.artisan.bean.PPBanners;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.ImageCacheUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PPWelcomePageActivity extends Activity {
	/**
	 * Wait in milliseconds used whenever no banner is shown, including empty replies and request
	 * failures.
	 */
	private static int NO_AD_SPLASH_TIME_OUT = 2000;
	private static int WITH_AD_SPLASH_TIME_OUT = 3000;

	private ImageView mAdView = null;
	private ArrayList<PPBanners> mBanners = new ArrayList<PPBanners>();
	/**
	 * Set by an ad tap so that the delayed runnable does not start the home screen a second time.
	 */
	private boolean isClicked = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activity_welcome);

		mAdView = (ImageView) findViewById(R.id.adview);
		mAdView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is only set once banners have loaded, so taps before then do nothing.
				PPBanners banner = (PPBanners) mAdView.getTag();
				if (null != banner) {
					isClicked = true;
					showHomeActivity(banner);
				}
			}
		});

		NailApplication app = (NailApplication)getApplication();
		// The guide path skips the banner request entirely.
		if (app.isFirstRunOrUpdate()) {
			showGuildActivity();
		} else {
			getWelcomeAd();
		}
	}

	private void splashHomeActivity(int splashTimeOut, boolean isVisibleAd) {
		if (!isVisibleAd) {
			mAdView.setImageResource(R.drawable.welcome_banner);
		}

		// never wait longer than 10 seconds
		if (splashTimeOut > 10000) {
			// For example, a wait_time of 15 seconds becomes 15000 ms and is cut to 10000.
			splashTimeOut = 10000;
		}

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isClicked) {
					showHomeActivity(null);
				}
			}
		}, splashTimeOut);
	}

	private void getWelcomeAd() {
		HashMap<String, String> paramMap = new HashMap<String, String>();
		// Common.gCurrentCity must already be set, since its code is read here.
		paramMap.put("city", Common.gCurrentCity.code);

		HttpConnection.postData(HttpConnection.SERVER_URL
				+ HttpConnection.WELCOME_BANNER_URL, paramMap, this, 1000,
				new HttpConnection.OnConnectionListener() {
					@SuppressWarnings("unchecked")
					@Override
					public void onSucceed(Object serverResult) {
						if (null == serverResult || "" == serverResult) {
							splashHomeActivity(NO_AD_SPLASH_TIME_OUT, false);
							return;
						}

						// The reply must be a map whose "banner" entry is a list of maps; each map
						// is copied field by field into a PPBanners.
						ArrayList<HashMap<String, Object>> tempBanners = (ArrayList<HashMap<String, Object>>) ((HashMap<String, Object>) serverResult)
								.get("banner");
						if (null != tempBanners && tempBanners.size() > 0) {
							for (HashMap<String, Object> item : tempBanners) {
								PPBanners banner = new PPBanners();
								banner.title = (String) item.get("title");
								banner.description = (String) item.get("description");
								banner.url = (String) item.get("url");
								banner.img_path = (String) item.get("img_path");
								banner.type = (String) item.get("type");
								banner.param = item.get("param");
								mBanners.add(banner);
							}

							// Only the first banner is displayed and made tappable.
							PPBanners banner = mBanners.get(0);

							mAdView.setTag(banner);
							ImageCacheUtil.getInstance().displayImage(mAdView,
									banner.img_path);

							// param must be a map holding an Integer wait_time in seconds; a value
							// of 3 gives a 3000 ms wait.
							int showSecond = (Integer) ((Map<String, Object>) banner.param)
									.get("wait_time");
							splashHomeActivity(showSecond * 1000, true);
						} else {
							splashHomeActivity(NO_AD_SPLASH_TIME_OUT, false);
						}
					}

					@Override
					public void onFail(String failMessage, int nErrorCode) {
						splashHomeActivity(NO_AD_SPLASH_TIME_OUT, false);
					}

				});
	}

	private void showGuildActivity() {
		Intent intent = new Intent(getApplicationContext(), PPGuideActivity.class);
		startActivity(intent);
		// Finishing removes the splash from the back stack, so back does not return to it.
		finish();
	}

	private void showHomeActivity(PPBanners banner) {
		Intent intent = new Intent(getApplicationContext(), PPTabhostMainActivity_.class);
		if (null != banner) {
			Bundle bundle = new Bundle();
			bundle.putString("type", banner.type);
			bundle.putString("url", banner.url);
			bundle.putString("title", banner.title);
			bundle.putString("description", banner.description);
			// param must be a HashMap here for the cast to succeed.
			bundle.putSerializable("params", (HashMap<String, Object>) banner.param);
			intent.putExtras(bundle);
		}

		startActivity(intent);
		finish();
	}

	private Boolean exit = false;
	@Override
	public void onBackPressed() {
		if (exit) {
			// A second press while exit is still true, within three seconds of the first, ends the
			// whole process.
			System.exit(0);
		} else {
			Toast.makeText(PPWelcomePageActivity.this, "再按一次退出程序.", Toast.LENGTH_SHORT).show();
			exit = true;
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					exit = false;
				}
			}, 3000);
		}
	}

}
