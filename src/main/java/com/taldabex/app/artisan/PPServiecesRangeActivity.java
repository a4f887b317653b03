/*
 * Binds its layout through the activity annotation and implements both base-class hooks as empty,
 * so it shows no list and loads nothing.
 */
package com.taldabex.app.artisan;

import com.taldabex.app.artisan.adapter.PPBaseAdapter;

import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.layout_activity_services_range)
public class PPServiecesRangeActivity extends PPBaseActivity {

	/**
	 * A static page of the service area, with no adapter and no data to request.
	 */
	@Override
	protected PPBaseAdapter getAdapter() {
		return null;
	}

	@Override
	protected void requestData(int offset) {
		
	}

}
