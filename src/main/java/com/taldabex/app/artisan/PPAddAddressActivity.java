/*
 * Lets the user pick a place on a Baidu map and saves it on the server as a new address. A place
 * comes from one of three sources: the first location fix from the application's listener, a long
 * press on the map, or the search screen's result. The first two go through reverse geocoding, and
 * its first POI fills the text fields. The fields longitude, latitude and location are shared by
 * these paths and read when OK is pressed. OK posts them with the typed address and, on success,
 * returns RESULT_OK with an "update" extra and finishes.
 */
package com.taldabex.app.artisan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.ui.LoadingActivity;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.Util;

import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.layout_activity_add_address)
public class PPAddAddressActivity extends PPBaseActivity implements OnGetGeoCoderResultListener {

	@ViewById(R.id.mapview)
	MapView mMapView;

	@ViewById(R.id.edit_location)
	EditText mEditLocation;

	@ViewById(R.id.edit_address)
	EditText mEditAddress;

	private BaiduMap mBaiduMap;
	private GeoCoder mSearch = null;
	/**
	 * Held as strings ready for the request map. They stay null until a geocode with a POI or a
	 * search result sets them.
	 */
	private String longitude = null, latitude = null, location = null, address = null;

	/**
	 * Only the first fix centres the map and geocodes it. Later fixes just move the location dot,
	 * so the map does not jump away from a place the user has picked.
	 */
	private boolean isFirstLoc = true;

	@Override
	protected PPBaseAdapter getAdapter() {
		return null;
	}

	@Override
	protected void requestData(int offset) {
	}

	@AfterViews
	void afterViews() {
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setBuildingsEnabled(true);
		mBaiduMap.setMyLocationEnabled(true);
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));

		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);

		mBaiduMap.setOnMapLongClickListener(new BaiduMap.OnMapLongClickListener() {

			@Override
			public void onMapLongClick(LatLng latLng) {
				// Clearing first leaves a single marker. The geocode callback then clears again
				// and redraws the marker at the location the geocoder reports.
				mBaiduMap.clear();
				mBaiduMap.addOverlay(new MarkerOptions().position(latLng).icon(
						BitmapDescriptorFactory.fromResource(R.drawable.icon_marka)));
				mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
			}
		});

		((NailApplication) getApplication()).setOnRequestLocationListener(new NailApplication.OnRequestLocationListener() {

			// Called for each location fix. The mMapView null check stops work once onDestroy has
			// nulled the view.
			@Override
			public void onFinish(BDLocation location) {
				if (location == null || mMapView == null) {
					return;
				}
				MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius())
						.direction(100).latitude(location.getLatitude())
						.longitude(location.getLongitude()).build();
				mBaiduMap.setMyLocationData(locData);
				if (isFirstLoc) {
					isFirstLoc = false;
					LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
					// Zoom level 15. The reverse geocode that follows can fill the fields for the
					// current position, so OK can work without a tap.
					MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(ll, 15);
					mBaiduMap.animateMapStatus(u);
					mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ll));
				}
			}

			@Override
			public void onGetPoi(PoiInfo info) {
			}
		});
		
		Util.displayToastLong(this, "长按可以选中目标地点");
	}

	/**
	 * Unregisters the location listener before tearing down the map so no later fix reaches it. It
	 * then nulls mMapView so callbacks still in flight hit the null checks in onFinish and
	 * onGetReverseGeoCodeResult.
	 */
	@Override
	protected void onDestroy() {
		((NailApplication) getApplication()).setOnRequestLocationListener(null);
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		mSearch.destroy();
		mMapView = null;
		super.onDestroy();
	}

	/**
	 * The MapView is paused and resumed along with the activity.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	/**
	 * The location field does not take typing. Tapping it opens the search screen, whose answer
	 * comes back through onActivityResult.
	 */
	@Click({ R.id.button_ok, R.id.edit_location })
	void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit_location:
			showIntentForResult(PPSearchAddressActivity_.class);
			break;

		case R.id.button_ok:
			requestData();
			break;
		}
	}

	private void requestData() {
		assert ((Common.gUser == null));

		// This local copy of the edit box text shadows the address field, so the text as the user
		// left it is posted, not the value the search screen returned.
		String address = mEditAddress.getText().toString();
		// longitude stands for the coordinate pair, because every path sets it together with
		// latitude. Null therefore means no place has been picked yet.
		if (longitude == null || TextUtils.isEmpty(address)) {
			Util.displayDialog("提示", "地址不能为空", this);
			return;
		}

		LoadingActivity.displayDialog(this);
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("user_id", Common.gUser.user_id);
		paramMap.put("token", Common.gUser.token);
		paramMap.put("longitude", longitude);
		paramMap.put("latitude", latitude);
		paramMap.put("location", location);
		paramMap.put("address", address);

		HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.ADD_ADDRESSES_URL, paramMap, this,
				new HttpConnection.OnConnectionListener() {

					@Override
					public void onSucceed(Object result) {
						LoadingActivity.closeDialog();
						Toast.makeText(PPAddAddressActivity.this, "添加地址成功", Toast.LENGTH_SHORT).show();
						Bundle conData = new Bundle();
						conData.putString("update", "update");
						Intent intent = new Intent();
						intent.putExtras(conData);
						// The result goes to the parent activity when there is one, otherwise to
						// this activity.
						if (getParent() == null) {

							setResult(Activity.RESULT_OK, intent);
						} else {
							getParent().setResult(Activity.RESULT_OK, intent);
						}
						finish();
					}

					@Override
					public void onFail(String errorMsg, int errorCode) {
						LoadingActivity.closeDialog();
						Toast.makeText(PPAddAddressActivity.this, "添加失败:" + errorMsg + "(" + errorCode + ")",
								Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * A failed lookup only shows a toast and keeps the previous pick. On success the marker moves
	 * to the reported location. The fields and coordinates change only when the result has at
	 * least one POI, and then they come from the first POI's own location rather than the pressed
	 * point.
	 */
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(this, "抱歉，未能找到结果", Toast.LENGTH_LONG).show();
			return;
		}

		if (mMapView == null)
			return;

		mBaiduMap.clear();
		mBaiduMap.addOverlay(new MarkerOptions().position(result.getLocation()).icon(
				BitmapDescriptorFactory.fromResource(R.drawable.icon_marka)));
		if (result != null && result.getPoiList() != null && result.getPoiList().size() > 0) {
			PoiInfo info = result.getPoiList().get(0);
			mEditLocation.setText(info.name);
			mEditAddress.setText(info.address);

			location = info.name;
			// Concatenating with "" gives the double's string form, so 116.4 becomes "116.4".
			longitude = "" + info.location.longitude;
			latitude = "" + info.location.latitude;
		}
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
	}

	/**
	 * Handles only request code 1 with RESULT_OK. Missing coordinates default to -1 and become
	 * "-1.0". That value is non-null, so it passes the check in requestData.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			address = data.getStringExtra("address");
			location = data.getStringExtra("location");
			double longi = data.getDoubleExtra("longitude", -1);
			longitude = "" + longi;
			double lati = data.getDoubleExtra("latitude", -1);
			latitude = "" + lati;
			mEditLocation.setText(location);
			mEditAddress.setText(address);
			LatLng latLng = new LatLng(lati, longi);
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(latLng);
			mBaiduMap.animateMapStatus(u);
			mBaiduMap.addOverlay(new MarkerOptions().position(latLng).icon(
					BitmapDescriptorFactory.fromResource(R.drawable.icon_marka)));
		}
	}
}
