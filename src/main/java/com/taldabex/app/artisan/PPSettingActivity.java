/*
 * Settings screen whose buttons open the service-range or about screens or run the shared version
 * check; the base activity's paging hooks are left empty and no adapter is supplied.
 */
package com.taldabex.app.artisan;

import android.view.View;

import com.taldabex.app.artisan.adapter.PPBaseAdapter;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.layout_activity_setting)
public class PPSettingActivity extends PPBaseActivity {

	@AfterViews
	void afterViews() {
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected PPBaseAdapter getAdapter() {
		return null;
	}

	@Override
	protected void requestData(int offset) {
		
	}
	
	@Click({ R.id.button_area, R.id.button_about, R.id.button_update, R.id.button_logout })
	void onButtonClickListener(View view) {
		switch (view.getId()) {
		case R.id.button_area:
			showIntent(PPServiecesRangeActivity_.class);
			break;
			
		case R.id.button_about:
			showIntent(PPAboutActivity_.class);
			break;

		case R.id.button_update:
			// Reuses the static version check on the tab host activity, passing this activity.
			PPTabhostMainActivity.checkVersion(this, false);
			break;

		case R.id.button_logout:
			
			break;
		}
	}
	
}
