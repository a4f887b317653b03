/*
 * Map screen where the user picks a service spot and then sends an on-call request. The spot comes
 * from one of three sources. The first location fix from the application and a long press on the
 * map are both reverse-geocoded, and the first nearby point of interest fills the fields. The
 * address search screen returns its pick through onActivityResult. longitude, latitude, location
 * and address are shared by these paths. selectNail refuses to send while longitude is null, and
 * on a positive request id the next screen opens with the same four values.
 */
package com.taldabex.app.artisan;

import android.content.Intent;
import android.os.Bundle;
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

/**
* 呼叫美甲师界面
*/
@EActivity(R.layout.layout_activity_call)
public class PPCallActivity extends PPBaseActivity implements OnGetGeoCoderResultListener{

   /**
    * Injected before afterViews runs. It is set to null in onDestroy so that late location
    * callbacks return early.
    */
   @ViewById(R.id.mapview)
    MapView mMapView;
    /**
     * Taken from mMapView in afterViews; all markers and camera moves go through it.
     */
    private BaiduMap mBaiduMap;
    private GeoCoder mSearch = null; // 搜索模块，也可去掉地图模块独立使用

    @ViewById(R.id.edit_location)
    EditText mEditLocation;
    @ViewById(R.id.edit_address)
    EditText mEditAddress;

    /**
     * Held as strings because they are sent as request parameters; null until a spot is chosen.
     */
    private String longitude;
    private String latitude;
    private String location;
    private String address;
    /** 是否首次定位 */
    private boolean isFirstLoc = true;

    @AfterViews
    void afterViews() {
        // All four values start null, so pressing select before any spot is picked shows the
        // empty-address prompt.
        longitude = null;
        latitude = null;
        location = null;
        address = null;
        mBaiduMap = mMapView.getMap();
        // 开启定位图层
        mBaiduMap.setBuildingsEnabled(true);
        mBaiduMap.setMyLocationEnabled(true);
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL); // 普通地图
        // Normal mode draws the location dot without moving the camera. The true flag shows the
        // direction arrow, and null keeps the default marker icon.
        mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));

        // 初始化搜索模块，注册事件监听
        mSearch = GeoCoder.newInstance();
        // Reverse-geocoding results come back to onGetReverseGeoCodeResult in this activity.
        mSearch.setOnGetGeoCodeResultListener(this);

        mBaiduMap.setOnMapLongClickListener(new BaiduMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                // Replaces any earlier marker with one at the pressed point, then looks up what is
                // there. The fields and stored values change only when that lookup succeeds.
                mBaiduMap.clear();
                mBaiduMap.addOverlay(new MarkerOptions().position(latLng).icon(
                        BitmapDescriptorFactory
                                .fromResource(R.drawable.icon_marka)));
                mSearch.reverseGeoCode(new ReverseGeoCodeOption()
                        .location(latLng));
            }
        });
        ((NailApplication) getApplication()).setOnRequestLocationListener(new NailApplication.OnRequestLocationListener() {
            @Override
            public void onFinish(BDLocation location) {
                // map view 销毁后不在处理新接收的位置
                if (location == null || mMapView == null)
                    return;
                // Every fix updates the location dot. The direction is a fixed 100 degrees, not a
                // measured heading.
                MyLocationData locData = new MyLocationData.Builder()
                        .accuracy(location.getRadius())
                        // 此处设置开发者获取到的方向信息，顺时针0-360
                        .direction(100).latitude(location.getLatitude())
                        .longitude(location.getLongitude()).build();
                mBaiduMap.setMyLocationData(locData);
                // Only the first fix moves the camera to zoom 15 and triggers a lookup, so later
                // fixes do not overwrite a spot the user has picked.
                if (isFirstLoc) {
                    isFirstLoc = false;
                    LatLng ll = new LatLng(location.getLatitude(),
                            location.getLongitude());
                    MapStatusUpdate u = MapStatusUpdateFactory
                            .newLatLngZoom(ll, 15.0f);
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

    @Click({R.id.edit_location, R.id.button_select_nail})
    void onButtonClickListener(View view){
        switch (view.getId()){

            case R.id.edit_location:
                // Goes through this class's showIntent override, so the search screen's pick comes
                // back to onActivityResult with request code 1.
                showIntent(PPSearchAddressActivity_.class, null);
                break;

            case R.id.button_select_nail:
                selectNail();
                break;
        }
    }

    private void requestRequestID(){
        // The loading dialog is closed in both callbacks.
        LoadingActivity.displayDialog(this);

        HashMap<String, String> param = new HashMap<String, String>();
        // Needs a signed-in user and a current city. The coordinates and names come from the last
        // picked spot.
        param.put("token", Common.gUser.token);
        param.put("user_id", Common.gUser.user_id);
        param.put("longitude", longitude);
        param.put("latitude", latitude);
        param.put("city", Common.gCurrentCity.code);
        param.put("location", location);
        param.put("address", address);

        HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.SEND_ONLINE_URL, param, this, new HttpConnection.OnConnectionListener() {
            @Override
            public void onSucceed(Object data) {
                LoadingActivity.closeDialog();
                if (data != null && "" != data) {
                    // A positive request_id from the response map means the request was accepted,
                    // and it is passed on with the spot. Zero or a negative id keeps the user on
                    // this screen with no message.
                    int rid = (Integer) ((HashMap<String, Object>) data).get("request_id");
                    if(rid > 0){
                        Bundle b = new Bundle();
                        b.putString("longitude", longitude);
                        b.putString("latitude", latitude);
                        b.putString("location", location);
                        b.putString("address", address);
                        b.putInt("requestID", rid);
                        showIntent(PPCallNailActivity_.class, b);
                    }
                }
            }

            @Override
            public void onFail(String errorMessage, int errorCode) {
                LoadingActivity.closeDialog();
                Toast.makeText(getMySelf(),"请求随叫随到失败:" + errorMessage + "("+ errorCode + ")", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void selectNail(){
        // longitude serves as the sign that a spot was chosen, since every path that picks one
        // sets it together with latitude.
        if(longitude == null){
            Util.displayDialog("提示", "地址不能为空", this);
        } else {
            requestRequestID();
        }
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
        // A failed lookup shows a message and leaves the previous values as they were.
        if (reverseGeoCodeResult == null
                || reverseGeoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
            Toast.makeText(this, "抱歉，未能找到结果", Toast.LENGTH_LONG)
                    .show();
            return;
        }
        // Only the first point of interest is used. With an empty list nothing changes and no
        // message appears.
        if (reverseGeoCodeResult != null && reverseGeoCodeResult.getPoiList() != null && reverseGeoCodeResult.getPoiList().size() > 0) {
            PoiInfo poi = reverseGeoCodeResult.getPoiList().get(0);
            mEditLocation.setText(poi.name);
            mEditAddress.setText(poi.address);

            location = poi.name;
            address = poi.address;
            // Concatenating with an empty string turns the double into text, for example 116.4
            // becomes "116.4".
            longitude = "" + poi.location.longitude;
            latitude = "" + poi.location.latitude;
        }
    }

    @Override
    protected void showIntent(Class<?> activity, Bundle b) {
        // Unlike the base version, this always starts the screen for a result with code 1 and
        // applies the transition on this activity, even inside a parent. Every screen opened from
        // here therefore reports back to onActivityResult.
        Intent intent = new Intent(this, activity);
        if (b != null) {
            intent.putExtras(b);
        }
        startActivityForResult(intent, 1);
        overridePendingTransition(R.anim.zoom_in, R.anim.fade_out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case 1:
                if(resultCode == RESULT_OK){
                    // Reads the search screen's pick. A missing coordinate defaults to -1 and is
                    // stored as "-1.0".
                    address = data.getStringExtra("address");
                    location = data.getStringExtra("location");
                    double lon = data.getDoubleExtra("longitude", -1);
                    longitude = "" + lon;
                    double lat = data.getDoubleExtra("latitude", -1);
                    latitude = "" + lat;

                    mEditLocation.setText(location);
                    mEditAddress.setText(address);

                    // 将选中的地点在地图上显示出来
                    LatLng point = new LatLng(lat, lon);
                    MapStatusUpdate ssu = MapStatusUpdateFactory.newLatLng(point);
                    mBaiduMap.animateMapStatus(ssu);
                    // Old markers are cleared after the camera move starts, then a marker is
                    // dropped at the returned point.
                    mBaiduMap.clear();

                    mBaiduMap.addOverlay(new MarkerOptions().position(point).icon(
                            BitmapDescriptorFactory
                                    .fromResource(R.drawable.icon_marka)));
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The map view follows the activity's lifecycle, pausing and resuming with it.
        mMapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onDestroy() {
        ((NailApplication) getApplication()).setOnRequestLocationListener(null);

        // 退出时销毁定位
        mBaiduMap.setMyLocationEnabled(false);

        // Destroys the map and the geocoder. Clearing mMapView makes any location callback that
        // arrives later return early.
        mMapView.onDestroy();
        mSearch.destroy();
        mMapView = null;
        super.onDestroy();
    }

    @Override
    protected PPBaseAdapter getAdapter() {
        // This screen has no list, so it has no adapter and no paging.
        return null;
    }

    @Override
    protected void requestData(int offset) {

    }
}
