/*
 * Sets up the app process at startup. It sets screen metrics, the device id and channel, restores
 * the saved user and city from SharedPreferences, configures statistics and starts location
 * tracking. A location fix triggers reverse geocoding until one nearby POI is cached, and both the
 * fix and the POI are pushed to the single registered OnRequestLocationListener. The user and the
 * city are persisted as Java-serialized objects encoded in Base64. Helper methods post city,
 * coupon and address requests through HttpConnection.postData and report back through
 * OnRequestListener.
 */
package com.taldabex.app.artisan;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.text.TextUtils;

import com.baidu.frontia.FrontiaApplication;
import com.baidu.kirin.StatUpdateAgent;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;
import com.taldabex.app.artisan.bean.PPAddress;
import com.taldabex.app.artisan.bean.PPCity;
import com.taldabex.app.artisan.bean.PPUser;
import com.taldabex.app.artisan.bean.PPUserCoupon;
import com.taldabex.app.artisan.util.Base64;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.HttpConnection.OnConnectionListener;
import com.taldabex.app.artisan.util.ImageCacheUtil;
import com.taldabex.app.artisan.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class NailApplication extends FrontiaApplication implements OnGetGeoCoderResultListener{

	/**
	 * Created in onCreate before InitLocation registers the listener, which needs this client.
	 */
	public LocationClient mLocationClient = null;
	private GeoCoder mSearch = null;
	private BDLocationListener mLocationListener = new LocationListener();
	
	/**
	 * Latest non-null fix; null until the first one arrives.
	 */
	private BDLocation mLocation = null;
	/**
	 * The first POI of the first successful reverse geocode. Once it is set, later fixes no longer
	 * trigger geocoding.
	 */
	private PoiInfo mPoiInfo = null;
	
	/**
	 * Only one listener is held, so each call to setOnRequestLocationListener replaces the
	 * previous one.
	 */
	private OnRequestLocationListener mRequestLocationListener = null;
	
	private SharedPreferences mSharedPreferences = null;
	
	private ArrayList<PPAddress> mMyAddressList = null;
	
	private boolean mOnRequest = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before loadPreference and initStatic, because it creates mSharedPreferences and
		// sets Common.gChannel, which both of them read.
		initApp();
		SDKInitializer.initialize(getApplicationContext());
		mLocationClient = new LocationClient(getApplicationContext());
		loadPreference();
		ImageCacheUtil.getInstance().initImageCacheData(getApplicationContext());
		
		// Init statistic sdk
		initStatic();
		
		// Init location
		InitLocation();
	}
	
	private void initStatic(){
		StatService.setAppKey("YOUR_STAT_APP_KEY");
        // Uses the channel that initApp has already resolved.
        StatService.setAppChannel(this, Common.gChannel, true);
        StatService.setOn(this, 1);
        StatService.setSendLogStrategy(this, SendStrategyEnum.APP_START, 0, false);
        StatService.setSessionTimeOut(30);
        if(Util.DEBUG){
        	StatService.setDebugOn(true);
        	StatUpdateAgent.setTestMode();
        }
	}
	
	/**
	 * Asks for address details, GPS and bd09ll coordinates, starts locating, then creates the
	 * geocoder that LocationListener uses to look up a POI.
	 */
	private void InitLocation(){
		mLocationClient.registerLocationListener(mLocationListener);
		mLocationClient.setDebug(false);
		
		LocationClientOption option = new LocationClientOption();
		option.setIsNeedAddress(true);
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		mLocationClient.setLocOption(option);	
		startLocation();		

		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
	}
	
	private void initApp(){
		Util.getScreenWidth(this);
		Util.getScreenHeight(this);

		// The preferences file is named after the package and is shared by every save and load
		// method in this class.
		mSharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		// A stored id wins. Only when none is stored is one generated and committed, so the same
		// id survives restarts.
		Common.gUid = mSharedPreferences.getString(Common.PREFERENCE_KEY_UID, "");
		if(TextUtils.isEmpty(Common.gUid)){
			Common.gUid = Util.getUID(this);
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putString(Common.PREFERENCE_KEY_UID, Common.gUid);
			editor.commit();
		}
		
		// A stored channel takes precedence over the R.string.CHANNEL resource, so the first value
		// ever saved is the one that stays.
		Common.gChannel = mSharedPreferences.getString(Common.PREFERENCE_KEY_CHANNEL, "");
		if(TextUtils.isEmpty(Common.gChannel)){
			Common.gChannel = getResources().getString(R.string.CHANNEL);
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putString(Common.PREFERENCE_KEY_CHANNEL, Common.gChannel);
			editor.commit();
		}
		
		// Default city, set before loadPreference runs, so a saved city can override it.
		Common.gCurrentCity = new PPCity();
		Common.gCurrentCity.code = "510000";
		Common.gCurrentCity.name = "广州市";
	}
	
	/**
	 * If a fix is already cached, the new listener gets it at once, plus the POI if known.
	 * Otherwise, including when null is passed, a fresh fix is requested and the result arrives
	 * later through LocationListener.
	 */
	public void setOnRequestLocationListener(OnRequestLocationListener listener){
		mRequestLocationListener = listener;
		if(mLocation != null && mRequestLocationListener != null){
			mRequestLocationListener.onFinish(mLocation);
			if(mPoiInfo != null)
				mRequestLocationListener.onGetPoi(mPoiInfo);
		}else
			mLocationClient.requestLocation();
	}
	
	public BDLocation getCurrentLocation(){
		return mLocation;
	}
	
	private class LocationListener implements BDLocationListener{
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix is ignored and the previous mLocation is kept.
			if(location == null)
				return;
			mLocation = location;
			// Geocoding repeats on each fix until a POI has been cached.
			if(mPoiInfo == null)
				mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(location.getLatitude(), location.getLongitude())));
			if(mRequestLocationListener != null)
				mRequestLocationListener.onFinish(mLocation);
		}
		
	}
	
	public interface OnRequestLocationListener{
		public void onFinish(BDLocation location);
		public void onGetPoi(PoiInfo info);
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// On error mPoiInfo stays null, so the next location fix retries the reverse geocode.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			return;
		}
		if(result != null  && result.getPoiList() != null && result.getPoiList().size() > 0){
			mPoiInfo = result.getPoiList().get(0);
			if(mRequestLocationListener != null && mPoiInfo != null)
				mRequestLocationListener.onGetPoi(mPoiInfo);
		}		
	}
	
	/**
	 * True on first run, when the stored version is empty, or whenever the stored version differs
	 * from the current versionName.
	 */
	public boolean isFirstRunOrUpdate(){
		String version = mSharedPreferences.getString(Common.PREFERENCE_KEY_VERSION, "");
		String currenVersion = getVersionName();
		return !currenVersion.equals(version);
	}
	
	/**
	 * Decodes the Base64 user string and deserializes it into Common.gUser. On IO or class errors
	 * gUser keeps its prior value, then a saved city replaces the default one.
	 */
	private void loadPreference(){
		String userInfoBase64 = mSharedPreferences.getString(Common.PREFERENCE_KEY_USRR, "");  
		if (userInfoBase64 != null && "" != userInfoBase64) {  
            byte[] base64Bytes = Base64.decode(userInfoBase64);  
            ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);  
            ObjectInputStream ois;
            try {
            	ois = new ObjectInputStream(bais);
            	Common.gUser = (PPUser) ois.readObject();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
			}  	
		}
		PPCity city = getCurrentCity();
		if(city != null)
			Common.gCurrentCity = city;
	}
	
	public void saveCity(PPCity city){
		if(city == null){
			SharedPreferences.Editor editor = mSharedPreferences.edit();  
	        editor.putString(Common.PREFERENCE_KEY_CITY, "");  
	        editor.commit();
		}
			
		try {
			// Writes the format that getCurrentCity reads: the object is serialized,
			// Base64-encoded and stored as a string. Common.gCurrentCity is not changed here.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		    ObjectOutputStream oos = null;
			oos = new ObjectOutputStream(baos);
		    oos.writeObject(city);  
		    String cityBase64 = new String(Base64.encode(baos.toByteArray()));
		    SharedPreferences.Editor editor = mSharedPreferences.edit();  
		    editor.putString(Common.PREFERENCE_KEY_CITY, cityBase64);  
		    editor.commit();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when no city is saved or when decoding fails, since every exception is
	 * swallowed.
	 */
	public PPCity getCurrentCity(){
		PPCity city = null;
		String cityBase64 = mSharedPreferences.getString(Common.PREFERENCE_KEY_CITY, "");  
		if (cityBase64 != null && "" != cityBase64) {  
            byte[] base64Bytes = Base64.decode(cityBase64);  
            ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);  
            ObjectInputStream ois;
            try {
            	ois = new ObjectInputStream(bais);
            	city = (PPCity) ois.readObject();
			} catch (Exception e) {
			}  	
		}
		return city;
	}
	
	/**
	 * Stores the user in the same serialized Base64 form that loadPreference reads on the next
	 * start.
	 */
	public void saveUser(PPUser user){
		if(user == null){
			SharedPreferences.Editor editor = mSharedPreferences.edit();  
	        editor.putString(Common.PREFERENCE_KEY_USRR, "");  
	        editor.commit();
		}
			
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		    ObjectOutputStream oos = null;
			oos = new ObjectOutputStream(baos);
		    oos.writeObject(user);  
		    String personBase64 = new String(Base64.encode(baos.toByteArray()));
		    SharedPreferences.Editor editor = mSharedPreferences.edit();  
		    editor.putString(Common.PREFERENCE_KEY_USRR, personBase64);  
		    editor.commit();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void startLocation(){
		// A running client is only asked for a fresh fix, while a stopped client is started.
		if(mLocationClient.isStarted()){
			Util.log("定位服务 正在运行");
			mLocationClient.requestLocation();
		}else{
			Util.log("开启定位");
			mLocationClient.start();		
		}
	}
	
	public SharedPreferences getSharedPreferences(){
		return mSharedPreferences;
	}
	
	/**
	 * The city list is fetched only once. When it is already cached the listener gets
	 * onFinish(null), and the list itself stays in Common.gCitys.
	 */
	public void requestCitys(final OnRequestListener listener){
		if(Common.gCitys == null){
			HashMap<String, String> paramMap = new HashMap<String, String>();
			
			HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.CITY_LIST_URL, paramMap, this, new OnConnectionListener() {
				
				@Override
				public void onSucceed(Object result) {
					// The reply map holds a "city" list of maps with name and code.
					ArrayList<HashMap<String, String>> citys = (ArrayList<HashMap<String, String>>) ((HashMap<String, Object>) result).get("city");
					if(citys != null && citys.size() > 0){
						ArrayList<PPCity> cityList = new ArrayList<PPCity>();
						for (HashMap<String, String> city : citys) {
							PPCity cityObj = new PPCity();
							cityObj.name = city.get("name");
							cityObj.code = city.get("code");
							cityList.add(cityObj);
						}
						Common.gCitys = cityList;
						if(listener != null)
							listener.onFinish(Common.gCitys);
					}
				}
				
				@Override
				public void onFail(String errorMsg, int errorCode) {
					if(listener != null)
						listener.onFail(errorMsg, errorCode);
				}
			});
		}else{
			if(listener != null)
				listener.onFinish(null);
		}
	}
	
	/**
	 * Paged fetch: offset 0 clears couponsList for a fresh first page, and later offsets append to
	 * it. Common.gUser must be non-null. A non-null productID switches to the usable-coupon URL
	 * with product_id and type, and otherwise the stat filter is sent. For example, offset 0 with
	 * size "10" clears the list and requests the first 10.
	 */
	public void requestCoupons(int offset, String size, String stat, String productID, String type, final ArrayList<PPUserCoupon> couponsList, final OnRequestListener listener){
		if(offset == 0)
			couponsList.clear();
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("user_id", Common.gUser.user_id);
		paramMap.put("token", Common.gUser.token);
		String url = HttpConnection.GET_COUPON_URL;
		if(productID != null){
			paramMap.put("product_id", productID);
			paramMap.put("type", type);
			url = HttpConnection.GET_USABLE_COUPON_URL;
		}else{
			paramMap.put("stat", stat);
		}
		paramMap.put("offset", "" + offset);
		paramMap.put("size", size);
		HttpConnection.postData(HttpConnection.SERVER_URL + url, paramMap, this, new OnConnectionListener() {
			
			@Override
			public void onSucceed(Object result) {
				if(result != null && "" != result){
					ArrayList<HashMap<String, String>> coupons = (ArrayList<HashMap<String, String>>) ((HashMap<String, Object>) result).get("coupon");
					if(coupons != null && coupons.size() > 0){
						for (HashMap<String, String> coupon : coupons) {
							PPUserCoupon couponObj = new PPUserCoupon();
							couponObj.coupon_id = coupon.get("coupon_id");
							couponObj.title = coupon.get("title");
							couponObj.amount = coupon.get("amount");
							couponObj.description = coupon.get("description");
							couponObj.date_start = coupon.get("date_start");
							couponObj.date_end = coupon.get("date_end");
							
							// A stat value that isn't a String becomes "1".
							Object obj = coupon.get("stat");
							if(obj instanceof String){
								couponObj.stat = coupon.get("stat");
							}else{
								couponObj.stat = "1";
							}
							couponObj.created_ts = coupon.get("created_ts");
							couponObj.type = coupon.get("type");
							couponObj.category = coupon.get("category");
							couponsList.add(couponObj);
						}
						// false means a non-empty page was added. The true calls below report an
						// empty page or an empty reply.
						if (listener != null)
							listener.onFinish(couponsList, false);
						Util.log("Load nail artist list finish");

					}else{
						if (listener != null)
							listener.onFinish(couponsList, true);
					}

				}else{
					if (listener != null)
						listener.onFinish(couponsList, true);
				}

			}
			
			@Override
			public void onFail(String errorMsg, int errorCode) {
				if (listener != null)
					listener.onFail(errorMsg, errorCode);
			}
		});
	}
	
	/**
	 * Does nothing without a logged-in user. force drops the cache so the list is refetched. A
	 * cached list is handed to listener directly, with no null check.
	 */
	protected void requestFaverAddress(boolean force, final OnRequestListener listener){
		if(Common.gUser != null){
			if(force)
				mMyAddressList = null;
			if(mMyAddressList != null)
				listener.onFinish(mMyAddressList);
			else{
				// Cached only once the reply arrives, so a failed or pending request leaves no list.
				final ArrayList<PPAddress> addresses = new ArrayList<PPAddress>();
				HashMap<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("user_id", Common.gUser.user_id);
				paramMap.put("token", Common.gUser.token);
				HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.GET_MY_ADDRESSES_URL, paramMap, this, new OnConnectionListener() {
					
					@Override
					public void onSucceed(Object result) {
						// Assigned on every successful reply, even an empty one, so later calls
						// without force reuse it.
						mMyAddressList = addresses;
						if(result != null && "" != result){
							ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) ((HashMap<String, Object>) result).get("address");
							if(list != null && list.size() > 0){
								for (HashMap<String, Object> item : list) {
									PPAddress itemObject = new PPAddress();
									itemObject.address_id = (String) item.get("address_id");
									itemObject.address = (String) item.get("address");
									itemObject.location = (String) item.get("location");
									itemObject.longitude = (String) item.get("longitude");
									itemObject.latitude = (String) item.get("latitude");		
									// String concatenation turns a numeric or string value into
									// text, and a missing value becomes "null".
									itemObject.is_default =  "" + item.get("is_default");		
									mMyAddressList.add(itemObject);
								}
							}
							if(listener != null)
								listener.onFinish(mMyAddressList);
						}else{
							if(listener != null)
								listener.onFinish(mMyAddressList);
						}			
					}
					
					@Override
					public void onFail(String errorMsg, int errorCode) {
						if(listener != null)
							listener.onFail(errorMsg, errorCode);	
					}
				});
			}
		}
	}
	
	public String getVersionName(){
		// Returned unchanged if the package lookup fails.
		String version = "1.0.0";
	    PackageManager packageManager = getPackageManager();  
	    PackageInfo packInfo;
		try {
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			version = packInfo.versionName; 
		} catch (NameNotFoundException e) {
		}
	    return version;
	}
	
	/**
	 * Returns the first cached address whose is_default parses to a nonzero value, and null if the
	 * list isn't loaded or has none. For is_default values "0" then "1", the second address is
	 * returned.
	 */
	public PPAddress getDefaultAddress(){
		PPAddress result = null;
		if(mMyAddressList != null){
			for (PPAddress address : mMyAddressList) {
				int isDefault = Integer.parseInt(address.is_default);
				if (isDefault == 0)
					continue;
				result = address;
				break;
			}
		}		
		return result;
	}
	
	/**
	 * The one-argument onFinish serves cities and addresses. The two-argument form, with
	 * nullResult, serves paged coupons.
	 */
	public interface OnRequestListener{
		public void onFinish(Object obj);
		public void onFinish(Object obj, boolean nullResult);
		public void onFail(Object obj,int errorCode);
	}
}
