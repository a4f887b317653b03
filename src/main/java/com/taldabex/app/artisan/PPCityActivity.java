/*
 * Lets the user pick the current city from the city list. afterViews sends taps to selectCity and
 * calls requestData, which asks NailApplication for the list and hands Common.gCitys to
 * CityAdapter. selectCity stores the choice in Common.gCurrentCity, persists it, broadcasts
 * PPChangeCityEvent and returns the name to the caller before closing. The adapter ticks the row
 * whose code matches the current city.
 */
package com.taldabex.app.artisan;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.bean.PPCity;
import com.taldabex.app.artisan.util.PPBusProvider;
import com.taldabex.app.artisan.util.events.PPChangeCityEvent;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

/**
 * Lists the service cities with a tick on the current one. A tap makes that city current, saves
 * it, posts PPChangeCityEvent and returns its name as "city_name".
 */
@EActivity(R.layout.layout_activity_city)
public class PPCityActivity extends PPBaseActivity {

	@AfterViews
	void afterViews() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PPCity city = (PPCity) parent.getItemAtPosition(position);
				// Rows that carry no city are ignored.
				if (city != null) {
					selectCity(city);
				}
			}
		});
		requestData(mOffset);
	}

	private void selectCity(PPCity city) {
		Common.gCurrentCity = city;
		((NailApplication) getApplication()).saveCity(city);
		PPBusProvider.getInstance().post(new PPChangeCityEvent());

		Intent intent = new Intent();
		intent.putExtra("city_name", city.name);
		// An embedded activity reports its result through its parent; otherwise the result goes on
		// this activity.
		if (getParent() == null) {
			setResult(RESULT_OK, intent);
		} else {
			getParent().setResult(RESULT_OK, intent);
		}
		// Closing only after the result is set lets the caller receive RESULT_OK together with
		// city_name.
		onBackPressed();
	}

	@Override
	protected void requestData(int offset) {
		((NailApplication) getApplication()).requestCitys(new NailApplication.OnRequestListener() {

			@Override
			public void onFinish(Object result) {
				// result is null when the list was already cached; both cases read Common.gCitys.
				mAdapter.setItems(Common.gCitys);
			}

			@Override
			public void onFinish(Object result, boolean nullResult) {
			}

			@Override
			public void onFail(Object result, int errorCode) {
				Toast.makeText(PPCityActivity.this, "获取城市列表失败:" + result, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	protected PPBaseAdapter getAdapter() {
		return new CityAdapter();
	}

	private class CityAdapter extends PPBaseAdapter {
		private ArrayList<PPCity> mItems = null;

		@Override
		public void setItems(ArrayList items) {
			mItems = items;
			notifyDataSetChanged();
		}

		@Override
		public ArrayList getItems() {
			return mItems;
		}

		@Override
		public int getCount() {
			return mItems == null ? 0 : mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getMySelf()).inflate(R.layout.layout_listview_item_city, parent, false);
			}
			PPCity city = mItems.get(position);
			((TextView) convertView.findViewById(R.id.title)).setText(city.name);
			// Matches by code, not by object, so a different object with the same code still gets
			// the tick; a null code on this row counts as not current.
			boolean current = Common.gCurrentCity != null && city.code != null && city.code.equals(Common.gCurrentCity.code);
			// INVISIBLE rather than GONE keeps the tick's space, so ticked and unticked rows lay
			// out alike.
			convertView.findViewById(R.id.imageview_city_selected).setVisibility(current ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}
	}
}
