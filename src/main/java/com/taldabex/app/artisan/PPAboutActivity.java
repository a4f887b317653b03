/*
 * Shows the about screen from the annotated layout; it has no list, so it provides no adapter and
 * loads no data.
 */
package com.taldabex.app.artisan;

import com.taldabex.app.artisan.adapter.PPBaseAdapter;

import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.layout_activity_about)
public class PPAboutActivity extends PPBaseActivity {

	@Override
	protected PPBaseAdapter getAdapter() {
		return null;
	}

	@Override
	protected void requestData(int offset) {
		
	}

}
