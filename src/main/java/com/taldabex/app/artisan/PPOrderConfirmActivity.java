/*
 * Shows an order confirmation screen filled from the intent's extras (customer, appointment and
 * product), lets the user change the appointment slot, the address and the coupon, then posts the
 * order and opens the payment screen. Coupons load in the background as soon as the views are
 * bound; mRequestingCoupon and mShowCouponPicker let a coupon tap made during that load open the
 * picker when the load ends. The artisan's schedule is fetched on the first time-slot tap, cached
 * in mNailSchedule, and the picker then opens from the fetch's callback. caculatePriceAfterCoupon
 * sets the shown price, the order_price sent to the server and the wording of the final dialog.
 */
package com.taldabex.app.artisan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.bean.PPUserCoupon;
import com.taldabex.app.artisan.ui.LoadingActivity;
import com.taldabex.app.artisan.ui.PPCouponPicker;
import com.taldabex.app.artisan.ui.PPSchedulePicker;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.ImageCacheUtil;
import com.taldabex.app.artisan.util.PPBusProvider;
import com.taldabex.app.artisan.util.Util;
import com.taldabex.app.artisan.util.events.PPReloadUserInfoEvent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.layout_activity_order_confirm)
public class PPOrderConfirmActivity  extends PPBaseActivity {
	@ViewById(R.id.order_user_name) EditText mOrderNameTextView; 
	@ViewById(R.id.order_phone) TextView mOrderPhoneTextView; 
	@ViewById(R.id.product_name) TextView mProductName; 
	@ViewById(R.id.product_image) ImageView mProductImage;
	@ViewById(R.id.product_desc) TextView mProductDesc;
	@ViewById(R.id.product_price) TextView mProductPrice;
	@ViewById(R.id.order_time) TextView mOrderTime;
	@ViewById(R.id.order_location) TextView mOrderLocation;
	@ViewById(R.id.order_address) EditText mOrderAddress;
	@ViewById(R.id.order_comment) TextView mOrderComment;
	@ViewById(R.id.coupon) TextView mCoupon;
	
	private String mOrderName;
	private String mOrderPhone;
	private String mDate =null;
	private String mTime =null;
	private String mLocation =null;
	private String mAddress =null;
	/**
	 * -1 marks "no coordinate yet", but afterViews overwrites both with Bundle.getDouble, which
	 * yields 0.0 when the key is absent.
	 */
	private double mLatitude = -1;
	private double mLongitude = -1;
	
	/**
	 * Product fields copied from the extras; price is kept as a decimal string because it is
	 * parsed with BigDecimal and also sent unchanged as product_price.
	 */
	private String product_id = null;
	private String artisan_id = null;
	private String product_name = null;
	private String description = null;
	private String price =null;
	private String price_market = null;
	
	/**
	 * Passed into requestCoupons and read once a request finishes, so the list filled by that call
	 * is what the coupon picker shows.
	 */
	private ArrayList<PPUserCoupon> mCoupons = new ArrayList<PPUserCoupon>();
	private PPUserCoupon mCurrentCoupon = null;
	/**
	 * True while the first coupon load runs; selectCoupon returns early while it is set.
	 */
	private boolean mRequestingCoupon = false;
	/**
	 * Set by any coupon tap so that the first load's callback opens the picker once the coupons
	 * arrive.
	 */
	private boolean mShowCouponPicker = false;
	
	/**
	 * Schedule response cached after the first successful load; while null, a time tap triggers a
	 * fetch instead of the picker.
	 */
	private HashMap<String,Object> mNailSchedule = null;

	@AfterViews
	void afterViews(){
		// getExtras returns null when the intent carries no extras, and every read below would
		// then throw a NullPointerException, so callers must always pass this bundle.
		Intent intentData= getIntent();
		Bundle extras  =intentData.getExtras();
		
		assert extras!=null;
		
		// order and appointment info
		mOrderName = extras.getString("ordername");
		mOrderPhone = extras.getString("orderphone");
		mDate = extras.getString("date");
		mTime = extras.getString("time");
		mLocation = extras.getString("location");
		mAddress = extras.getString("address");
		mLatitude = extras.getDouble("latitude");
		mLongitude = extras.getDouble("longitude");

		// product info
		product_id = extras.getString("product_id");
		artisan_id = extras.getString("artisan_id");
		product_name = extras.getString("product_name");
		description = extras.getString("description");
		price = extras.getString("price");
		price_market =  extras.getString("price_market");

		
		ImageCacheUtil.getInstance().displayImage(mProductImage, extras.getString("img_cover"), ImageCacheUtil.getInstance().getDisplayConfig(R.drawable.default_avatar,
				R.drawable.default_avatar, R.drawable.default_avatar));
				
		mOrderNameTextView.setText(mOrderName);	
		mOrderPhoneTextView.setText(mOrderPhone);	
		mProductName.setText(product_name);
		mProductDesc.setText(description);
		mProductPrice.setText("￥"+price);

		if(mDate !=null){
			// The stored time is an hour value sent as book_hour, so for example date "2024-05-01"
			// and time "14" show as "2024-05-01 14:00".
			mOrderTime.setText(mDate+" "+mTime+":00");
		}
		if(mLocation !=null){
			mOrderLocation.setText(mLocation);
		}
		if(mAddress !=null){
			mOrderAddress.setText(mAddress);
		}
		
		// load coupons
		mRequestingCoupon = true;
		NailApplication application  =(NailApplication)getApplication();
		// The flag is cleared in onFail and in the two-argument onFinish; only the latter updates
		// the coupon label and may open a picker that was requested meanwhile.
		application.requestCoupons(0, "", "1", product_id, null, mCoupons, new NailApplication.OnRequestListener() {

			@Override
			public void onFinish(Object result) {
				
			}

			@Override
			public void onFail(Object result, int errorCode) {
				mRequestingCoupon = false;
			}

			@Override
			public void onFinish(Object result, boolean noMore) {
				mRequestingCoupon = false;
				if(mCoupons.size()>0){
					mCoupon.setText("有可用优惠券");
				}else{
					mCoupon.setText("暂无可用优惠券");
				}
				if(mShowCouponPicker){
					selectCoupon();
				}
			}
		});
	}
	
	@Click({R.id.button_confirm, R.id.product_info, R.id.order_time_container, R.id.order_location_container, R.id.button_coupon})
	void onButtonClickListener(View v){
		switch (v.getId()) {
		case R.id.button_confirm:
			createOrder();
			break;
		case R.id.product_info:
			showProduct();
			break;
		case R.id.order_time_container:
			selectSchedulTime();
			break;
		case R.id.order_location_container:
			// The chosen address comes back through onActivityResult with this request code.
			showIntentForResult(PPSearchAddressActivity_.class, Common.REQUEST_CODE_GET_ADDRESS);
			break;
		case R.id.button_coupon:
			selectCoupon();
			break;
		default:
			break;
		}
	}
	
	private void showProduct(){
		// A second tap in quick succession is ignored so the detail screen is not opened twice.
		if(Util.isFastDoubleClick()){
			return;
		}
		Bundle extra = new Bundle();
		extra.putString("product_id", product_id);
		showIntent(PPArtistDetailActivity_.class, extra);
	}
	
	private void selectCoupon(){
		if(Util.isFastDoubleClick()){
			return;
		}
		// Set before the loading check so a tap during the first load is remembered and acted on
		// in its callback.
		mShowCouponPicker = true;
		if(mRequestingCoupon){
			return;
		}else{
			// An empty list after the first load is fetched again behind a loading dialog, and the
			// picker opens from that request's callback.
			if(mCoupons.size()<=0){
				// show loading screen
				LoadingActivity.displayDialog(this);
				NailApplication application  =(NailApplication)getApplication();
				application.requestCoupons(0, "", "1", product_id, null, mCoupons, new NailApplication.OnRequestListener() {

					@Override
					public void onFinish(Object result) {
						LoadingActivity.closeDialog();
					}

					@Override
					public void onFail(Object result, int errorCode) {
						LoadingActivity.closeDialog();
					}

					@Override
					public void onFinish(Object result, boolean noMore) {
						LoadingActivity.closeDialog();
						PPCouponPicker couponPicker = new PPCouponPicker();
						couponPicker.setItems(mCoupons);
						couponPicker.displayAlert(PPOrderConfirmActivity.this, new PPCouponPicker.OnSelectedListener() {
							
							@Override
							public void onSelected(Object item) {
								// A null item means no coupon was chosen; this branch only changes
								// the label, leaving any earlier coupon and price as they were.
								if(item!=null){
									mCurrentCoupon = (PPUserCoupon)item;
									mCoupon.setText(mCurrentCoupon.toString());
									mProductPrice.setText(String.format("￥%.2f", caculatePriceAfterCoupon()));
								}else{
									if(mCoupons.size()>0){
										mCoupon.setText("不使用优惠券");
									}else{
										mCoupon.setText("暂无可用优惠券");
									}
								}
							}
						});
					}
				});
			}else{
				PPCouponPicker couponPicker = new PPCouponPicker();
				couponPicker.setItems(mCoupons);
				// Only this branch clears mCurrentCoupon and restores the shown price when no
				// coupon is picked.
				couponPicker.displayAlert(PPOrderConfirmActivity.this, new PPCouponPicker.OnSelectedListener() {
					
					@Override
					public void onSelected(Object item) {
						if(item!=null){
							mCurrentCoupon = (PPUserCoupon)item;
							mCoupon.setText(mCurrentCoupon.toString());
							mProductPrice.setText(String.format("￥%.2f", caculatePriceAfterCoupon()));
						}else{
							mCurrentCoupon = null;
							if(mCoupons.size()>0){
								mCoupon.setText("有可用优惠券");
							}else{
								mCoupon.setText("不使用优惠券");
							}
							mProductPrice.setText("￥"+price);
						}
					}
				});
			} 
		}
	}
	
	/**
	 * Requires mCurrentCoupon to be non-null and price and amount to be numeric strings, since
	 * BigDecimal throws NumberFormatException otherwise. Type "1" coupons never bring the price
	 * below 1: price 50 with amount 60 gives 1 for type "1" and 0 for other types, and price 50.5
	 * with amount 50 gives 1 for type "1" and 0.5 otherwise.
	 */
	private float caculatePriceAfterCoupon(){
		BigDecimal bdPrice = new BigDecimal(price);
		BigDecimal bdCouponPrice = new BigDecimal(mCurrentCoupon.amount);
		bdPrice = bdPrice.subtract(bdCouponPrice);
		float orderPrice =0;
		if(bdPrice.floatValue()<0){
			if("1".equals(mCurrentCoupon.type)){
				orderPrice = 1;
			}else{
				orderPrice = 0;
			}
		}else{
			orderPrice = bdPrice.floatValue();
			if("1".equals(mCurrentCoupon.type)){
				if(bdPrice.floatValue()<1){
					orderPrice = 1;
				}
			}
		}
		return orderPrice;
	}
	
	/**
	 * The payment screen is told it was opened from confirmation, and this activity finishes so
	 * Back does not return to an already created order.
	 */
	private void showOrderDetail(String order_id){
		Bundle extra = new Bundle();
		extra.putString("from", "confirm");
		extra.putString("order_id", order_id);
		showIntent(PPOrderPayActivity_.class, extra);
		finish();
	}
	
	private void afterCreateOrder(final  HashMap<String, Object> orderInfo){
		Toast.makeText(this, "创建订单成功:", Toast.LENGTH_LONG).show();
		String msg = "请在十分钟内支付订单,否则会自动取消订单.";
		// A coupon that brings the price to 0 or less switches the dialog to the message shown
		// when no payment is needed.
		if(mCurrentCoupon!=null){
			float orderPrice = caculatePriceAfterCoupon();
			if(orderPrice<=0){
				msg = "订单付款成功";
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");	
		builder.setMessage(msg);
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showOrderDetail((String)orderInfo.get("order_id"));
			}
		});
		AlertDialog alert = builder.create();
		// With cancel and outside touch disabled, the confirm button is the only way out, so the
		// payment screen always opens.
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
		alert.show();
		
		// A user without a nickname gets the name typed on this screen saved as one.
		if(TextUtils.isEmpty(Common.gUser.nickname)){
			reloadUserInfo();
		}
	}

	private void reloadUserInfo(){
		// Takes the current text of the editable name field, which may differ from the ordername
		// extra.
		Common.gUser.nickname = mOrderNameTextView.getText().toString();
		NailApplication application = (NailApplication)getApplication();
		application.saveUser(Common.gUser);
		// Posted after the save so subscribers reload the updated user.
		PPBusProvider.getInstance().post(new PPReloadUserInfoEvent());
	}
	
	private void createOrder(){
		if(Util.isFastDoubleClick()){
			return;
		}
		// mTime is set together with mDate by the schedule picker, so checking the date covers
		// both.
		if(mDate==null){
			Util.displayDialog(null, this.getResources().getString(R.string.appointment_date), this);
			return;
		}
		if(mLocation==null){
			Util.displayDialog(null, this.getResources().getString(R.string.appointment_address), this);
			return;
		}
		
		// The request is built only when the user confirms; the negative button just closes the
		// dialog.
		Util.displayDialog(null, "是否确认订单?", this, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LoadingActivity.displayDialog(PPOrderConfirmActivity.this);
				
				HashMap<String,String> params = new HashMap<String,String>();
				params.put("token", Common.gUser.token);
				params.put("user_id", Common.gUser.user_id);
				params.put("artisan_id", artisan_id);
				params.put("product_id", product_id);
				params.put("book_type", "1");
				// Name, address and remark are read from the views at confirm time, so edits made
				// on this screen are sent.
				params.put("book_name", mOrderNameTextView.getText().toString());
				params.put("book_phone", mOrderPhone);
				params.put("book_date", mDate);
				params.put("book_hour", mTime);
				params.put("longitude", mLongitude+"");
				params.put("latitude", mLatitude+"");
				params.put("location", mLocation);
				params.put("address", mOrderAddress.getText().toString());
				params.put("remark", mOrderComment.getText().toString());
				params.put("order_from", "android");
				params.put("product_price", price);
				// With a coupon, order_price is the float result turned into a string, for example
				// 49.5 gives "49.5"; without one the price string is sent as received.
				if(mCurrentCoupon!=null){
					params.put("coupon_id", mCurrentCoupon.coupon_id);
					float orderPrice = caculatePriceAfterCoupon();
					params.put("order_price", orderPrice+"");
				}else{
					params.put("order_price", price);
				}
				

				HttpConnection.postData( HttpConnection.SERVER_URL+HttpConnection.ORDER_CREATE_URL, params, PPOrderConfirmActivity.this, new HttpConnection.OnConnectionListener(){

					@Override
					public void onSucceed(Object obj) {
						LoadingActivity.closeDialog();
						// An empty response closes the loading dialog and stays on this screen
						// without any message.
						if(obj ==null||"" == obj){
							return;
						}
						Util.log("Create order finish");
						final HashMap<String, Object> orderInfo = (HashMap<String, Object>)obj;
						afterCreateOrder(orderInfo);
					}

					@Override
					public void onFail(String msg, int code) {
						LoadingActivity.closeDialog();
						// error code 99 gets no toast here
						if(code!=HttpConnection.ERROR_CODE_SIGNIN_EXPRIED){
							Toast.makeText(PPOrderConfirmActivity.this, "创建订单失败:"+msg+"("+code+")", Toast.LENGTH_LONG).show();
						}
					}
					
				});
			}
		}, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
	}
	
	/**
	 * On success the schedule is cached and the picker opened, so one tap both loads and shows it.
	 */
	private void loadNailSchedule(String artisan_id){
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("artisan_id", artisan_id);
		HttpConnection.postData( HttpConnection.SERVER_URL+HttpConnection.NAIL_SCHEDULE_URL, params, this, new HttpConnection.OnConnectionListener(){

			@Override
			public void onSucceed(Object obj) {
				if(obj ==null||"" == obj){
					return;
				}
				Util.log("Load nail schedule finish");
				mNailSchedule = (HashMap<String,Object>)obj;
				if(mNailSchedule!=null){
					selectSchedulTime();
				}
			}

			@Override
			public void onFail(String msg, int code) {
				// error code 99 gets no toast here
				if(code!=HttpConnection.ERROR_CODE_SIGNIN_EXPRIED){
					Toast.makeText(getMySelf(), "请求美甲师排程信息失败:"+msg+"("+code+")", Toast.LENGTH_LONG).show();
				}
			}
			
		});
	}
	
	private void selectSchedulTime(){
		if(null==mNailSchedule){
			// With no artisan id there is nothing to fetch and the tap does nothing.
			if(artisan_id!=null){
				loadNailSchedule(artisan_id);
			}
		}else{
			final PPSchedulePicker picker = new PPSchedulePicker();
			picker.displayAlert(this, mNailSchedule, new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The date comes from the picker's current page and the hour from the tapped
					// list item, so both change together.
					mDate = picker.getCurrentDate();
					mTime = (String)parent.getItemAtPosition(position);
					mOrderTime.setText(mDate+" "+mTime+":00");
					
					picker.dismissAlert();
				}
			});
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both the address search and saved address screens return through here, and any other
		// result code leaves the fields unchanged.
		if((requestCode ==Common.REQUEST_CODE_GET_ADDRESS||requestCode ==Common.REQUEST_CODE_GET_MY_ADDRESS)&&resultCode==RESULT_OK){
			mAddress = data.getStringExtra("address");
			mLocation = data.getStringExtra("location");
			mOrderLocation.setText(mLocation);
			mOrderAddress.setText(mAddress);
			
			// -1 is used when a result carries no coordinates, and it is sent unchanged as
			// longitude or latitude.
			mLatitude = data.getDoubleExtra("latitude", -1);
			mLongitude = data.getDoubleExtra("longitude", -1);
		}

	}

	@Override
	protected PPBaseAdapter getAdapter() {
		return null;
	}

	@Override
	protected void requestData(int maxId) {
		
	}
}
