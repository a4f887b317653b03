/*
 * Shows one customer order, turns the server's order and payment state into labels, totals and
 * buttons, and runs the actions the order allows: paying by Alipay, WeChat or UnionPay,
 * cancelling, confirming completion, rescheduling, commenting and calling. afterViews reads the
 * order id, registers on the event bus and schedules requestData. requestData stores the order map
 * and its first additional order, then fillContent renders them and notes any state change in
 * mDataChanged. Payment results arrive three ways: the Alipay Handler, onActivityResult for
 * UnionPay, and the bus onEvent for WeChat. Each success goes through sendPaySucceed, which
 * reloads the order. onBackPressed reads mDataChanged to decide whether to return to the main tab
 * screen and post an order-change event.
 */
package com.taldabex.app.artisan;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.ui.LoadingActivity;
import com.taldabex.app.artisan.ui.PPHighLightImageButton;
import com.taldabex.app.artisan.ui.PPPayDialog;
import com.taldabex.app.artisan.ui.PPSchedulePicker;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.ImageCacheUtil;
import com.taldabex.app.artisan.util.PPBusProvider;
import com.taldabex.app.artisan.util.RSAUtil;
import com.taldabex.app.artisan.util.ThreadUtil;
import com.taldabex.app.artisan.util.TimeUtil;
import com.taldabex.app.artisan.util.Util;
import com.taldabex.app.artisan.util.events.PPOrderDataChangeEvent;
import com.taldabex.app.artisan.util.events.PPWeixinPayEvent;
import com.taldabex.app.artisan.util.pay.AliPayUtil;
import com.taldabex.app.artisan.util.pay.Result;
import com.taldabex.app.artisan.util.pay.UnionpayUtils;
import com.taldabex.app.artisan.wxapi.WeixinHelper;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.layout_activity_order_pay)
public class PPOrderPayActivity extends PPBaseActivity {
	/**
	 * Views injected by AndroidAnnotations from layout_activity_order_pay. They exist only from
	 * afterViews onward, so every method that touches them runs after that point.
	 */
	@ViewById(R.id.order_state) TextView mOrderState;
	@ViewById(R.id.order_time) TextView mOrderTime;
	@ViewById(R.id.preorder_time) TextView mPreOrderTime;
	@ViewById(R.id.order_state_desc) TextView mOrderStateDesc;
	@ViewById(R.id.product_price) TextView mProductPrice;
	@ViewById(R.id.product_name) TextView mProductName;
	@ViewById(R.id.product_desc) TextView mProductDesc;
	@ViewById(R.id.product_image) ImageView mProductImage;
	@ViewById(R.id.nail_name) TextView mNailName;
	@ViewById(R.id.order_name) TextView mOrderName;
	@ViewById(R.id.order_phone) TextView mOrderPhone;
	@ViewById(R.id.order_address) TextView mOrderAddress;
	@ViewById(R.id.button_call_nail) View mButtonCallNail;

	/**
	 * The text of mPayButton also acts as state. fillContent writes one of a fixed set of labels,
	 * and checkOrderState picks its action by matching that text exactly.
	 */
	@ViewById(R.id.button_cancel) Button mButtonCancel;
	@ViewById(R.id.button_comment) PPHighLightImageButton mButtonComment;
	@ViewById(R.id.button_pay) Button mPayButton;
	@ViewById(R.id.button_comment_text) TextView mButtonCommentText;

	/**
	 * This row shows the additional order as a separate line. fillContent hides it when there is
	 * no additional order and also for an unpaid surcharge, which is shown as the total instead.
	 */
	@ViewById(R.id.additional_container) View mAdditionalContainer;
	@ViewById(R.id.order_additional_title) TextView mOrderAdditionalTitle;
	@ViewById(R.id.order_additional) TextView mOrderAdditional;

	@ViewById(R.id.order_state_container) View mOrderStateContainer;
	@ViewById(R.id.order_number) TextView mOrderNumber;
	@ViewById(R.id.order_total_title) TextView mOrderTotalTitle;
	@ViewById(R.id.order_total) TextView mOrderTotal;
	@ViewById(R.id.coupon_container) View mCouponContainer;
	@ViewById(R.id.order_coupon) TextView mOrderCoupon;
	@ViewById(R.id.order_call_container) View mOrderCallContainer;

	private Resources res;

	/**
	 * Comes from the "order_id" intent extra. If it stays null, requestData shows the empty-result
	 * state instead of sending a request.
	 */
	private String mOrderId = null; // 我的订单id
	/**
	 * Replaced on each successful ORDER_INFO_URL load. Rendering, the action request parameters
	 * and the screens this activity opens all read their values from this map.
	 */
	private HashMap<String, Object> mDetail = null; // 我的订单详情
	/**
	 * Parsed from "order_stat" and compared with the Common.ORDER_STATE_* constants. cancelOrder
	 * also uses >= against ORDER_STATE_NAIL_SETOFF, so it depends on the order of those constants.
	 */
	private int mState = 0; // 我的订单状态
	/**
	 * Parsed from "pay_stat". It stays -1 until the first load. fillContent branches on the values
	 * 1 and 2, and cancelOrder treats any value above 0 as paid.
	 */
	private int mPayState = -1; // 我的订单支付状态

	/**
	 * Holds the first element of "order_additional_list" and is reset to null when that key is
	 * absent. If the key is present but the list is empty, the previous value is left as it was.
	 */
	private HashMap<String, Object> mAdditionalDetail = null; // 附加订单详情
	private int mAdditionalPayState = -1; // 附加支付信息 0=未支付 1=已支付
	/**
	 * Parsed from the additional order's "type". fillContent and checkOrderState treat 2 as the
	 * refund case and 1 as the extra-charge case.
	 */
	private int mAdditionalPayType = -1; //附加订单时，1=追加订单 2=退款

	private int product_type = 0;
	/**
	 * Read from the order's "appoint_type". A value of 0 sends product taps to the product page
	 * and 1 sends them to the artisan page. It stays 0 when the key is missing.
	 */
	private int appoint_type = 0;

	/**
	 * Set to true when the screen was opened from "confirm", or when a reload finds a different
	 * order or pay state. onBackPressed reads it to decide whether the order list must refresh.
	 */
	private boolean mDataChanged = false;
	/**
	 * The first fillContent only records the state, so the initial load never counts as a change.
	 */
	private boolean mFirstLoad = true;

	/**
	 * Created in afterViews and released in onDestroy. pay checks it for an installed client, and
	 * requestPayInfo sends the WeChat PayReq through its API.
	 */
	private WeixinHelper mWeixinHelper = null;
	/**
	 * The "from" intent extra. The value "confirm" forces mDataChanged on and changes where the
	 * back button goes.
	 */
	private String mFrom = null;

	// 我的订单变更数据
	private HashMap<String, Object> mNailSchedule = null;
	/**
	 * mCurrentDate and mCurrentTime hold the booking that is shown. The mChange fields hold the
	 * picker's choice until the user confirms it and the server accepts it; only then is it copied
	 * into the current fields.
	 */
	private String mCurrentDate = null;
	private String mCurrentTime = null;
	private String mChangeTIme = null;
	private String mChangeDate = null;

	/**
	 * Kept as a field so the confirm listener can still read mPayMethod after the dialog is
	 * dismissed.
	 */
	private PPPayDialog mPayDialog = null;

	/**
	 * Runs after view injection. The intent extras are optional; without them mOrderId stays null
	 * and the screen shows as empty.
	 */
	@AfterViews
	void afterViews() {
		res = this.getResources();

		Intent intent = getIntent();
		Bundle extra = intent.getExtras();
		if (extra != null) {
			mOrderId = extra.getString("order_id");
			mFrom = extra.getString("from");
			if ("confirm".equals(mFrom)) {
				mDataChanged = true;	//need to refresh the orderlist
			}
		}

		mWeixinHelper = new WeixinHelper(this);
		// Registers before any payment can start, so the WeChat result posted as PPWeixinPayEvent
		// reaches onEvent. onDestroy removes the registration.
		PPBusProvider.getInstance().register(this);

		// 异步请求数据
		ThreadUtil.runInMainThread(PPOrderPayActivity.this, new Runnable() {
			@Override
			public void run() {
				requestData();
			}
		}, 300);
	}

	@Override
	protected void onDestroy() {
		// Undoes both registrations made in afterViews. Otherwise the bus would keep referring to
		// this destroyed activity.
		mWeixinHelper.unregWeixin();
		PPBusProvider.getInstance().unregister(this);

		super.onDestroy();
	}

	/**
	 * One handler serves all tappable views. When Util.isFastDoubleClick reports a rapid repeat
	 * tap, the tap is dropped, so a second dialog or request is not started.
	 */
	@Click({ R.id.button_cancel, R.id.product_info, R.id.nail_info_container, R.id.button_pay, R.id.preorder_time, R.id.button_call_nail,
			R.id.order_call_container, R.id.button_comment })
	void onButtonClickListener(View v) {
		if (Util.isFastDoubleClick()) {
			return;
		}

		switch (v.getId()) {
		// 立即支付
		case R.id.button_pay:
			// What this button does depends on the label fillContent last gave it.
			checkOrderState();
			break;
		// 拨打客服电话
		case R.id.order_call_container:
			callServices();
			break;
		// nail信息
		case R.id.nail_info_container:
			showNailDetail();
			break;
		// 预约时间
		case R.id.preorder_time:
			selectSchedulTime();
			break;
		// 显示产品详情
		case R.id.product_info:
			// Routes by appoint_type just as "再次预约" does in checkOrderState. Any value other than
			// 0 or 1 does nothing.
			if (appoint_type == 0)
				showProductDetail();
			else if (appoint_type == 1)
				showNailDetail();
			break;
		// 拨打NAIL电话
		case R.id.button_call_nail:
			callNail();
			break;
		// 取消订单
		case R.id.button_cancel:
			// This separate cancel button always shows the plain prompt. The set-off travel-fee
			// warning appears only on the pay-button cancel path in checkOrderState.
			String message = "是否取消订单?";
			Util.displayDialog("提示", message, this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					cancelOrder();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			break;
		case R.id.button_comment:
			showComment();
			break;
		default:
			break;
		}
	}



	// 拨打客服电话
	private void callServices() {
		// Dials Common.SERVICES_PHONE_NUMBER with ACTION_CALL after the user confirms. ACTION_CALL
		// needs call permission and a dialer, so any exception here, including a missing
		// permission, ends in a toast instead of a crash.
		Util.displayDialog(null, "咨询投诉，美妆师应聘可拨打客服电话", PPOrderPayActivity.this, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				try {
					String mobile = Common.SERVICES_PHONE_NUMBER;
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(getMySelf(), "电话服务不存在",  Toast.LENGTH_LONG).show();
				}
			}
		},  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	private void showComment() {

		// When "is_comment" is "2", the share screen opens. Otherwise the comment screen opens for
		// a result with REQUEST_CODE_UPDATE_ORDER_STATUS, and onActivityResult reloads the order
		// when it returns RESULT_OK.
		if (mDetail.get("is_comment").equals("2") ) {
			Bundle extra=new Bundle();
			extra.putString("order_id", (String)mDetail.get("order_id"));
			showIntent(PPShareCommentActivity_.class, extra);;
		}
		else{
			Bundle extra = new Bundle();
			extra.putString("product_img_cover", (String) mDetail.get("product_img_cover"));
			extra.putString("product_name", (String) mDetail.get("product_name"));
			extra.putString("product_des", (String) mDetail.get("product_des"));
			extra.putString("product_id", (String) mDetail.get("product_id"));
			extra.putString("order_id", (String) mDetail.get("order_id"));
			showIntentForResult(PPCommentActivity_.class, Common.REQUEST_CODE_UPDATE_ORDER_STATUS, extra);
		}
	}

	// 显示产品详情
	private void showProductDetail() {
		// Does nothing until an order has loaded, because the product id comes from mDetail.
		if (mDetail != null) {
			Bundle extraData = new Bundle();
			extraData.putString("product_id", (String) mDetail.get("product_id"));
			showIntent(PPArtistDetailActivity_.class, extraData);
		}
	}

	// 显示美妆师详情
	private void showNailDetail() {
		// Starts from the bundle getBundleFromExist returns, adds the artisan id from the loaded
		// order, and opens the artisan page.
		Bundle extraData = getBundleFromExist();
		extraData.putString("artisan_id", (String) mDetail.get("artisan_id"));
		showIntent(PPNailActivity_.class, extraData);
	}

	// 呼叫NAIL
	private void callNail() {
		Util.displayDialog("提示", "是否要拨打美妆师电话？", this, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				try {
					String mobile = (String) mDetail.get("artisan_mobile");
					// The stored "artisan_mobile" is not dialled directly. RSAUtil.unSign with
					// RSAUtil.Public_Key turns it into the number to dial, and any failure in that
					// step or in the call reaches the same toast.
					String resutl = RSAUtil.unSign(mobile, RSAUtil.Public_Key);
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + resutl));
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(getMySelf(), "电话服务不存在",  Toast.LENGTH_LONG).show();
				}
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

	}

	// 检查订单状态
	private void checkOrderState() {
		// Matches the label fillContent set. The final branch also fires for the "申请退款" label when
		// the order is finished and its additional order has type 2 with stat 0, because && binds
		// tighter than ||. Any other label, including "申请退款" with a nonzero stat, does nothing.
		if ("去付款".equals(mPayButton.getText().toString())) {
			pay();
		} else if ("取消订单".equals(mPayButton.getText().toString())) {
			// 取消订单
			String message = "是否取消订单?";
			// Only the ORDER_STATE_NAIL_SETOFF state replaces the prompt with the travel-fee
			// warning before the same cancelOrder call.
			if (mState == Common.ORDER_STATE_NAIL_SETOFF) {
				message = "美妆师已出发，若取消订单，将扣取50元交通费！";
			}
			Util.displayDialog("提示", message, this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					cancelOrder();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		} else if ("再次预约".equals(mPayButton.getText().toString())) {
			// 根据订单的预约类型，跳转到对应的产品页面
			if (appoint_type == 0)
				showProductDetail();
			else if (appoint_type == 1)
				showNailDetail();
		} else if ("确认完成".equals(mPayButton.getText().toString()) || mState == Common.ORDER_STATE_NAIL_FINISH && mAdditionalDetail != null && mAdditionalPayType == 2
				&& mAdditionalPayState == 0) {
			// 确认完成订单，并重新加载订单
			confirmOrder();
		}
	}

	// 加载美妆师日程
	private void loadNailSchedule(String artisan_id) {
		// Fetches the artisan's schedule and, on success, calls selectSchedulTime again, which now
		// has data and opens the picker. A failure shows a toast unless the sign-in has expired.
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("artisan_id", artisan_id);

		// 获取美妆师日程
		HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.NAIL_SCHEDULE_URL, paramMap, this, new HttpConnection.OnConnectionListener() {

			@Override
			public void onSucceed(Object result) {
				if (result != null && "" != result) {
					Util.log("Load nail schedule finish");
					mNailSchedule = (HashMap<String, Object>) result;
					if (mNailSchedule != null) {
						selectSchedulTime();
					}
				}
			}

			@Override
			public void onFail(String errorMsg, int errorCode) {
				if (errorCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED) {
					Toast.makeText(PPOrderPayActivity.this, "请求美妆师排程信息失败:" + errorMsg + "(" + errorCode + ")", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	// 选择预约时间
	private void selectSchedulTime() {
		// Works in two steps. With no cached schedule it only starts loadNailSchedule, whose
		// callback re-enters here. With a cached schedule it shows the picker. fillContent enables
		// the time label only in ORDER_STATE_RESERVE and ORDER_STATE_NAIL_CONFIRM.
		if (mNailSchedule == null) {
			if (mDetail != null) {
				loadNailSchedule((String) mDetail.get("artisan_id"));
			}
		} else {
			final PPSchedulePicker picker = new PPSchedulePicker();
			picker.displayAlert(this, mNailSchedule, new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The chosen hour and the picker's date are kept in fields because the confirm
					// dialog and the server call finish later. For example, a time of "14" is
					// shown as "<date> 14:00".
					mChangeTIme = (String) parent.getItemAtPosition(position);
					mChangeDate = picker.getCurrentDate();
					picker.dismissAlert();
					Util.displayDialog("提示", String.format("是否确认将时间修改为:%s %s:00", mChangeDate, mChangeTIme), "是", "否", getMySelf(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							changeTime(mChangeDate, mChangeTIme);
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				}
			});
		}
	}

	// 修改订单时间
	private void changeTime(String newDate, String newTime) {
		// Sends the new date and hour. On success it copies the mChange values into the current
		// fields, rewrites the label locally without reloading the order, and clears mNailSchedule
		// so the next tap fetches fresh availability.
		LoadingActivity.displayDialog(this);
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("user_id", Common.gUser.user_id);
		paramMap.put("order_id", (String) mDetail.get("order_id"));
		paramMap.put("token", Common.gUser.token);
		paramMap.put("book_date", newDate);
		paramMap.put("book_hour", newTime);

		// 提交修改后的预约时间
		HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.ORDER_CHANGE_TIME_URL, paramMap, this, new HttpConnection.OnConnectionListener() {

			@Override
			public void onSucceed(Object result) {
				LoadingActivity.closeDialog();
				if (result != null && "" != result) {
					Toast.makeText(PPOrderPayActivity.this, "修改订单时间成功", Toast.LENGTH_LONG).show();
					mCurrentDate = mChangeDate;
					mCurrentTime = mChangeTIme;
					mPreOrderTime.setText("预约时间：" + mCurrentDate + " " + mCurrentTime + ":00");
					mNailSchedule = null;
				}
			}

			@Override
			public void onFail(String errorMsg, int errorCode) {
				LoadingActivity.closeDialog();
				if (errorCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED) {
					Toast.makeText(PPOrderPayActivity.this, errorMsg + "(" + errorCode + ")", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	// 支付
	private void pay() {
		// The cancel listener only closes the dialog. The confirm listener checks that a WeChat
		// client is installed when WeChat is chosen, and then asks the server for payment data.
		mPayDialog = new PPPayDialog(getMySelf());
		mPayDialog.display(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPayDialog.dismiss();
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 确认
				mPayDialog.dismiss();
				if (mPayDialog.mPayMethod == PPPayDialog.PAY_METHOD_WEIXIN) {
					// 微信
					if (!mWeixinHelper.checkInstall()) {
						Util.displayDialog("提示", "请安装微信客户端", getMySelf());
						return;
					}
				}
				requestPayInfo(mPayDialog.mPayMethod);
			}
		});
	}

	// 获取支付信息
	private void requestPayInfo(final int paymethod) {
		// When an additional order exists, its "order_additional_id" is sent instead of mOrderId,
		// so the pending additional charge is paid rather than the main order. How the response is
		// handled depends on the method: Alipay gets the order_string, WeChat gets a JSON
		// order_string copied into a PayReq, and UnionPay gets the "tn" value. Each result returns
		// later through its own callback.
		LoadingActivity.displayDialog(PPOrderPayActivity.this);
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("user_id", Common.gUser.user_id);
		paramMap.put("token", Common.gUser.token);
		if (mAdditionalDetail != null)
			paramMap.put("order_id", (String) mAdditionalDetail.get("order_additional_id"));
		else
			paramMap.put("order_id", mOrderId);
		// pay_type_id is the PPPayDialog method constant written as a decimal string.
		paramMap.put("pay_type_id", paymethod + "");

		// 请求支付信息
		HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.ORDER_GET_PAY_INFO_URL, paramMap, this, new HttpConnection.OnConnectionListener() {
			@Override
			public void onSucceed(Object result) {
				LoadingActivity.closeDialog();
				if (result != null && "" != result) {
					Util.log("Load pay detail finish");
					if (paymethod == PPPayDialog.PAY_METHOD_ALI) {
						// 支付宝
						String order_string = (String) ((HashMap<String, Object>) result).get("order_string");
						payByAli(order_string);
					} else if (paymethod == PPPayDialog.PAY_METHOD_WEIXIN) {
						// 微信
						String order_string = (String) ((HashMap<String, Object>) result).get("order_string");
						try {
							// The WeChat order_string is parsed as JSON. Its partnerid, prepayid,
							// noncestr, timestamp, package and sign fields fill the PayReq sent
							// through the WeChat SDK.
							JSONObject jsonObject = new JSONObject(order_string);
							PayReq req = new PayReq();
							req.appId = "WEIXIN_APP_ID";
							req.partnerId = jsonObject.getString("partnerid");
							req.prepayId = jsonObject.getString("prepayid");
							req.nonceStr = jsonObject.getString("noncestr");
							req.timeStamp = jsonObject.getString("timestamp");
							req.packageValue = jsonObject.getString("package");
							req.sign = jsonObject.getString("sign");
							mWeixinHelper.getApi().sendReq(req);
						} catch (JSONException e1) {
							// nothing
						}
					} else if (paymethod == PPPayDialog.PAY_METHOD_BANK) {
						// 银联支付
						String tn = (String) ((HashMap<String, Object>) result).get("tn");
						// With no "tn" in the response, no UnionPay screen opens and no message
						// appears.
						if(tn!= null)
						{
							UnionpayUtils.pay(PPOrderPayActivity.this, tn, "00");
						} 
					}
				}
			}

			@Override
			public void onFail(String errorMsg, int errorCode) {
				LoadingActivity.closeDialog();
				if (errorCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED) {
					Toast.makeText(PPOrderPayActivity.this, "请求支付信息失败:" + errorMsg + "(" + errorCode + ")", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	// 支付宝
	private void payByAli(String payInfo) {
		// 调用支付
		AliPayUtil aliPay = new AliPayUtil();
		// AliPayUtil reports back through mHandler. Case 1 below reads msg.obj as the raw result
		// string.
		aliPay.payByAli(this, payInfo, mHandler);
	}

	/**
	 * A Handler built with no Looper argument binds to the thread that creates it, which here is
	 * the activity's main thread. So handleMessage can update the UI and show toasts. Only status
	 * "9000" reports the payment to the server; every other status only shows a toast.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 支付宝支付结果
			case 1: {
				// Result parses the raw string from AliPayUtil and exposes resultStatus.
				Result result = new Result((String) msg.obj);
				String resultStatus = result.resultStatus;

				// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
				String msgString = "";
				if (TextUtils.equals(resultStatus, "9000")) {
					msgString = res.getString(R.string.pay_success);
					sendPaySucceed();
				} else if (TextUtils.equals(resultStatus, "8000")) {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					// “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
					msgString = res.getString(R.string.pay_confirm);
				} else if (TextUtils.equals(resultStatus, "6000")) {
					// 6000 返回的结果，等同于点击取消
					msgString = res.getString(R.string.pay_cancel);
				} else {
					// 非以上状态码则为支付失败
					msgString = res.getString(R.string.pay_fail);
				}

				Toast.makeText(PPOrderPayActivity.this, "支付结果通知：" + msgString, Toast.LENGTH_LONG).show();
				break;
			}
			default:
				break;
			}
		}
	};

	// 确认订单
	private void confirmOrder() {
		// Does nothing without a signed-in user. No loading dialog is shown, and a successful
		// confirmation reloads the order at once so that fillContent moves the screen to the
		// confirmed state.
		if (Common.gUser != null) {
			HashMap<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("user_id", Common.gUser.user_id);
			paramMap.put("order_id", (String) mDetail.get("order_id"));
			paramMap.put("token", Common.gUser.token);

			// 提交订单服务
			HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.ORDER_CONFIRM_URL, paramMap, this, new HttpConnection.OnConnectionListener() {
				@Override
				public void onSucceed(Object result) {
					Util.log("Confirm order finish");

					Toast.makeText(PPOrderPayActivity.this, "确认成功", Toast.LENGTH_LONG).show();
					// 重新加载订单
					requestData();
				}

				@Override
				public void onFail(String errorMsg, int errorCode) {
					if (errorCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED) {
						Toast.makeText(PPOrderPayActivity.this, "确认订单失败:" + errorMsg + "(" + errorCode + ")", Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}

	// 取消订单
	private void cancelOrder() {
		// Sends the cancel request. On success it may show a refund notice and then reloads the
		// order after the same 300 delay used elsewhere.
		if (Common.gUser != null) {

			LoadingActivity.displayDialog(PPOrderPayActivity.this);

			HashMap<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("user_id", Common.gUser.user_id);
			paramMap.put("order_id", (String) mDetail.get("order_id"));
			paramMap.put("token", Common.gUser.token);

			// 提交订单服务
			HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.ORDER_CANCEL_URL, paramMap, this, new HttpConnection.OnConnectionListener() {
				@Override
				public void onSucceed(Object result) {
					LoadingActivity.closeDialog();
					Util.log("Cancel order finish");
					//已支付且未服务完成
					float payNumber=  Float.parseFloat((String)mDetail.get("amount_rmb"));
					// The refund notice needs a paid order, a state at or past
					// ORDER_STATE_NAIL_SETOFF, and at least 50. For example, with mPayState 1, the
					// set-off state and "120.00", the notice shows; with "30", it does not.
					if(mPayState>0 && payNumber>0 && mState>=Common.ORDER_STATE_NAIL_SETOFF && payNumber>=50)
						Util.displayDialog("提示", "客服将在48小时内为您办理退款，请注意查询余额！", PPOrderPayActivity.this);
					// 重新加载订单
					ThreadUtil.runInMainThread(getMySelf(), new Runnable() {
						@Override
						public void run() {
							requestData();
						}
					}, 300);
				}

				@Override
				public void onFail(String errorMsg, int errorCode) {
					LoadingActivity.closeDialog();
					if (errorCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED) {
						Toast.makeText(PPOrderPayActivity.this, "取消订单失败:" + errorMsg + "(" + errorCode + ")", Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}

	// 计算订单价格
	private String reCaculatePriceAndTime() {
		// When "amount_package" is empty or missing, "product_price" is returned unchanged.
		// Otherwise "amount" plus "amount_package" is added as BigDecimal, passed through float,
		// and formatted with two decimals. For example, "199" and "30.5" give "229.50".
		String package_price = (String) mDetail.get("amount_package");
		String price = null;
		if (TextUtils.isEmpty(package_price)) {
			price = (String) mDetail.get("product_price");
		} else {
			BigDecimal productPrice = new BigDecimal((String) mDetail.get("amount"));
			BigDecimal packagePrice = new BigDecimal(package_price);
			float orderPrice = productPrice.add(packagePrice).floatValue();
			price = String.format("%.2f", orderPrice);
		}
		return price;
	}

	// 填充显示信息
	private void fillContent() {
		// Both state fields are parsed on every render. A non-numeric "pay_stat" or "order_stat"
		// throws NumberFormatException.
		int nowPayState = Integer.parseInt((String) mDetail.get("pay_stat"));
		int nowState = Integer.parseInt((String) mDetail.get("order_stat"));
		if (mFirstLoad) {
			mPayState = nowPayState;
			mState = nowState;
		} else {
			// 检查状态
			if (mPayState != nowPayState || mState != nowState) {
				mDataChanged = true;
			}
			mState = nowState;
			mPayState = nowPayState;
		}
		
		mOrderName.setText("预约人：" + mDetail.get("book_name"));
		mOrderPhone.setText((String) mDetail.get("book_phone"));
		mOrderAddress.setText("服务地址：" + mDetail.get("location") + mDetail.get("address"));
		mNailName.setText((String) mDetail.get("artisan_nickname"));
		// Hidden by default. Only a map-valued "coupon" makes it visible, so any other value type
		// leaves the row hidden.
		mCouponContainer.setVisibility(View.GONE);
		if (mDetail.get("coupon") instanceof HashMap<?, ?>) {
			HashMap<String, String> coupon = (HashMap<String, String>) mDetail.get("coupon");
			if (coupon != null) {
				mCouponContainer.setVisibility(View.VISIBLE);
				mOrderCoupon.setText(coupon.get("title") + mDetail.get("amount_coupon") + "元");
			}
		}
		mOrderTotalTitle.setText("合计：");
		mProductPrice.setText("￥" + reCaculatePriceAndTime());
		mOrderNumber.setText("订单编号：" + mDetail.get("order_id"));
		mProductName.setText((String) mDetail.get("product_name"));

		if(mDetail.containsKey("appoint_type")){													// if the order appiont_type =1 or 0
			// "appoint_type" is cast straight to Integer, so the parsed value must be an Integer.
			appoint_type= (Integer) mDetail.get("appoint_type");
			if(appoint_type== 0)																	// if the order appoint_type =0
				mProductDesc.setText((String) mDetail.get("package_name"));							// set the order package_name
			else if(appoint_type ==1)
				mProductDesc.setText(this.getResources().getString(R.string.order_direct_pay_desc));
	
		}else{
			mProductDesc.setText((String) mDetail.get("product_des"));
		}

		mCurrentDate = (String) mDetail.get("book_date");
		mCurrentTime = (String) mDetail.get("book_hour");
		mPreOrderTime.setText("预约时间：" + mCurrentDate + " " + mCurrentTime + ":00");
		// "created_ts" is converted from "yyyy-MM-dd HH:mm:ss" to "MM-dd HH:mm".
		mOrderTime.setText("下单时间：" + TimeUtil.convertDateFormat((String) mDetail.get("created_ts"), "yyyy-MM-dd HH:mm:ss", "MM-dd HH:mm"));
		String stateString = "";
		String payButtonString = "";
		String stateDesc = "";

		// 是否显示拨号
		mButtonCallNail.setVisibility(View.GONE);
		// 是否显示评论
		mButtonComment.setVisibility(View.GONE);

		// 是否显示取消
		mButtonCancel.setVisibility(View.GONE);
		// 是否显示支付按钮
		mPayButton.setEnabled(true);

		// 是否显示修改时间
		mPreOrderTime.setEnabled(false);
		// Each render resets the views to their default hidden or disabled state, because a reload
		// reuses the same views. The branches below then turn on only what each state needs.
		mPreOrderTime.setCompoundDrawables(null, null, null, null);
		mPreOrderTime.setTextColor(getResources().getColor(R.color.order_state_invalid_color));

		// Each branch sets the state title, the description and the pay-button label that
		// checkOrderState later matches. A state with no branch leaves all three empty.
		if (mState == Common.ORDER_STATE_SUMMIT) {
			// 已下单待付款
			mButtonCancel.setVisibility(View.VISIBLE);
			stateString = "已下单，待付款";
			payButtonString = "去付款";
			stateDesc = getResources().getString(R.string.order_state_desc_unpaid);
		} else if (mState == Common.ORDER_STATE_PAY_CONFIRM) {
			// 订单确认中
			stateString = "订单确认中";
			payButtonString = "取消订单";
			stateDesc = getResources().getString(R.string.order_state_desc_wait_paid_comfirm);
		} else if (mState == Common.ORDER_STATE_RESERVE) {
			// 预约确认中
			stateString = "已预约";
			payButtonString = "取消订单";
			stateDesc = getResources().getString(R.string.order_state_desc_wait_comfirm);
			mButtonCallNail.setVisibility(View.VISIBLE);
			mPreOrderTime.setEnabled(true);
			mPreOrderTime.setTextColor(getResources().getColor(R.color.Red));
			Drawable drawable = getMySelf().getResources().getDrawable(R.drawable.go_defoult);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			mPreOrderTime.setCompoundDrawables(null, null, drawable, null);
		} else if (mState == Common.ORDER_STATE_NAIL_CONFIRM) {
			// 美妆师已接单
			stateString = "美妆师已确认";
			payButtonString = "取消订单";
			stateDesc = getResources().getString(R.string.order_state_desc_paid);
			mPreOrderTime.setEnabled(true);
			mPreOrderTime.setTextColor(getResources().getColor(R.color.Red));
			Drawable drawable = getMySelf().getResources().getDrawable(R.drawable.go_defoult);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			mPreOrderTime.setCompoundDrawables(null, null, drawable, null);
		} else if (mState == Common.ORDER_STATE_NAIL_SETOFF) {
			// 美妆师出发
			stateString = "美妆师已出发";
			payButtonString = "取消订单";
			stateDesc = getResources().getString(R.string.order_state_desc_paid);
			mButtonCallNail.setVisibility(View.VISIBLE);
		} else if (mState == Common.ORDER_STATE_NAIL_ARRIVE) {
			// 美妆师到达
			mPayButton.setEnabled(false);
			stateString = "美妆师已到达～";
			payButtonString = "确认完成";
			stateDesc = getResources().getString(R.string.order_state_desc_arrive);
		} else if (mState == Common.ORDER_STATE_NAIL_WORKING) {
			// 服务中
			mPayButton.setEnabled(false);
			payButtonString = "确认完成";
			stateString = "服务中";
			stateDesc = getResources().getString(R.string.order_state_desc_onservices);
		} else if (mState == Common.ORDER_STATE_NAIL_FINISH) {
			// 服务完成
			payButtonString = "确认完成";
			// In the finished state, a refund-type additional order changes the label to "申请退款".
			// checkOrderState acts on it only while that additional order's stat is 0.
			if (mAdditionalDetail != null && mAdditionalPayType == 2) {
				mPayButton.setEnabled(true);
				payButtonString = "申请退款";
			}
			stateString = "服务已完成";
			stateDesc = getResources().getString(R.string.order_state_desc_finish);
		} else if (mState == Common.ORDER_STATE_CONFIRM) {
			// 确认完成

			if (mDetail.get("is_comment").equals("2")) {
				mButtonComment.setVisibility(View.VISIBLE);
				mButtonCommentText.setCompoundDrawables(null, null, null, null);
				mButtonCommentText.setText("分享");
				stateDesc = getResources().getString(R.string.order_state_desc_over);
			}
			else{
			// 评论
			mButtonComment.setVisibility(View.VISIBLE);
			mButtonCommentText.setCompoundDrawables(null, null, null, null);
			mButtonCommentText.setText("评论");
			stateDesc = getResources().getString(R.string.order_state_desc_comfirm);
			}
			
			payButtonString = "再次预约";
			stateString = "交易完成";
		} else if (mState == Common.ORDER_STATE_PRE_CANCEL) {
			// 申请取消
			stateString = "订单已申请取消";
			payButtonString = "再次预约";
			stateDesc = getResources().getString(R.string.order_state_desc_canceling);
		} else if (mState == Common.ORDER_STATE_CANCEL) {
			// 已经取消
			stateString = "订单已取消";
			payButtonString = "再次预约";
			stateDesc = getResources().getString(R.string.order_state_desc_cancel);
		}

		// 附加单据信息
		if (mAdditionalDetail != null) {
			// Three cases follow. An unpaid extra charge (stat 0, type 1) replaces the total and
			// forces "去付款". A settled extra charge (type 1, nonzero stat) shows as its own line. A
			// reduction (type 2) also shows as its own line, plus refund text when the order is
			// cancelled and refunded.
			mAdditionalContainer.setVisibility(View.VISIBLE);

			int additionalState = Integer.parseInt((String) mAdditionalDetail.get("stat"));
			int addtionalType = Integer.parseInt((String) mAdditionalDetail.get("type"));
			if (additionalState == 0 && addtionalType == 1) {
				mAdditionalContainer.setVisibility(View.GONE);
				// 追加款
				mOrderTotalTitle.setText("附加款：" + mAdditionalDetail.get("title"));
				mOrderTotal.setText("￥" + mAdditionalDetail.get("amount"));

				payButtonString = "去付款";
				// This enables the button even in states that disabled it earlier. So an unpaid
				// extra charge can be paid in any state, and requestPayInfo sends the additional
				// order id.
				mPayButton.setEnabled(true);

				if (mState == Common.ORDER_STATE_CANCEL && mPayState == 1) {
					float amount = Float.parseFloat((String) mDetail.get("amount"));
					float additionalAmount = Float.parseFloat((String) mAdditionalDetail.get("amount"));
					float orderAmount = Float.parseFloat((String) mDetail.get("amount_rmb"));
					// Compares in cents to avoid float rounding. For example, an amount of 100
					// with an additional 20.5 and an amount_rmb of 79.5 gives 10000 against 10000,
					// so the default text stays. An amount_rmb of 70 gives 9050, so the deduction
					// text is shown.
					if (Math.round((orderAmount + additionalAmount) * 100) != Math.round(amount * 100)) {
						stateDesc = getResources().getString(R.string.order_state_desc_refund_deduction);
					}
				} else if (mState == Common.ORDER_STATE_CANCEL && mPayState == 2) {
					// 已退款
					float additionalAmount = Float.parseFloat((String) mAdditionalDetail.get("amount"));
					float orderAmount = Float.parseFloat((String) mDetail.get("amount_rmb"));
					if (additionalAmount != orderAmount) {
						stateDesc = getResources().getString(R.string.order_state_desc_refund_deduction);
					} else {
						// Shows the additional amount with two decimals; for example, 20.5 becomes
						// "20.50".
						stateDesc = String.format("退款已完成，退款金额%.2f元。", additionalAmount);
					}
				}
				mOrderTotal.setText("￥" + mAdditionalDetail.get("amount"));
			} else if (additionalState != 0 && addtionalType == 1) {
				// 门店加价
				mOrderAdditionalTitle.setText("附加额：" + mAdditionalDetail.get("title"));
				// Before payment (ORDER_STATE_SUMMIT) the total shows "amount_rmb"; afterwards it
				// shows "amount_total". The reduction branch and the no-additional branch follow
				// the same rule.
				mOrderAdditional.setText("￥" + mAdditionalDetail.get("amount"));
				if (mState == Common.ORDER_STATE_SUMMIT) {
					mOrderTotal.setText("￥" + mDetail.get("amount_rmb"));
				} else {
					mOrderTotal.setText("￥" + mDetail.get("amount_total"));
				}
			} else if (addtionalType == 2) {
				// 减免款
				mOrderAdditionalTitle.setText("减免额：" + mAdditionalDetail.get("title"));
				mOrderAdditional.setText("￥" + mAdditionalDetail.get("amount"));

				if (mState == Common.ORDER_STATE_CANCEL && mPayState == 2) {
					float additionalAmount = Float.parseFloat((String) mAdditionalDetail.get("amount"));
					float orderAmount = Float.parseFloat((String) mDetail.get("amount_rmb"));

					if (additionalAmount != orderAmount) {
						stateDesc = getResources().getString(R.string.order_state_desc_refund_deduction);
					} else {
						stateDesc = String.format("退款已完成，退款金额%.2f元。", additionalAmount);
					}
				}

				if (mState == Common.ORDER_STATE_SUMMIT) {
					mOrderTotal.setText("￥" + mDetail.get("amount_rmb"));
				} else {
					mOrderTotal.setText("￥" + mDetail.get("amount_total"));
				}
			}
		} else {
			mAdditionalContainer.setVisibility(View.GONE);

			// With no additional order, a cancelled and paid order with a positive amount shows
			// the deduction text. A refunded order shows the raw "amount_rmb" string without
			// reformatting.
			if (mState == Common.ORDER_STATE_CANCEL && mPayState == 1) {
				float orderAmount = Float.parseFloat((String) mDetail.get("amount_rmb"));

				if (orderAmount > 0)
					stateDesc = getResources().getString(R.string.order_state_desc_refund_deduction);
			} else if (mState == Common.ORDER_STATE_CANCEL && mPayState == 2) {
				stateDesc = String.format("退款已完成，退款金额%s元。", mDetail.get("amount_rmb"));
			}

			if (mState == Common.ORDER_STATE_SUMMIT) {
				mOrderTotal.setText("￥" + mDetail.get("amount_rmb"));
			} else {
				mOrderTotal.setText("￥" + mDetail.get("amount_total"));
			}
		}

		mOrderStateDesc.setText(stateDesc);
		mPayButton.setText(payButtonString);
		mOrderState.setText(stateString);

		// 产品图片
		ImageCacheUtil.getInstance().displayImage(mProductImage, (String) mDetail.get("product_img_cover"),
				ImageCacheUtil.getInstance().getDisplayConfig(R.drawable.default_avatar, R.drawable.default_avatar, R.drawable.default_avatar));

		// Cleared only at the end of the first full render, so every later load compares against
		// the stored state.
		mFirstLoad = false;
	}

	// 加载数据
	private void requestData() {
		// Does nothing without a signed-in user. A missing order id shows the inherited
		// mPullToUpdate empty state. Otherwise the order is fetched, its first additional order is
		// taken, and fillContent renders the result.
		if (Common.gUser != null) {
			if (mOrderId == null) {
				mPullToUpdate.refreshComplete();
				mPullToUpdate.setIsEmpty(true, R.drawable.search_no_results);
			} else {
				LoadingActivity.displayDialog(this);

				HashMap<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("user_id", Common.gUser.user_id);
				paramMap.put("token", Common.gUser.token);
				paramMap.put("order_id", mOrderId);

				// 获取订单详情
				HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.ORDER_INFO_URL, paramMap, this, new HttpConnection.OnConnectionListener() {
					@SuppressWarnings("unchecked")
					@Override
					public void onSucceed(Object result) {
						Util.log("Load order detail finish");
						LoadingActivity.closeDialog();
						// 解析
						mDetail = (HashMap<String, Object>) result;
						// When "order_additional_list" is absent, the additional fields are reset
						// to null and -1. When it is present, only a non-empty list replaces them.
						if (mDetail.containsKey("order_additional_list")) {
							ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) mDetail.get("order_additional_list");
							if (list instanceof ArrayList<?>) {
								if (list.size() > 0) {
									mAdditionalDetail = list.get(0);
									mAdditionalPayState = Integer.parseInt((String) mAdditionalDetail.get("stat"));
									mAdditionalPayType = Integer.parseInt((String) mAdditionalDetail.get("type"));
								}
							}

						} else {
							mAdditionalDetail = null;
							mAdditionalPayState = -1;
							mAdditionalPayType = -1;
						}
						fillContent();

						if (mPullToUpdate != null) {
							mPullToUpdate.setHasNetwork(true);
							mPullToUpdate.refreshComplete();
						}
					}

					@Override
					public void onFail(String errorMsg, int errorCode) {
						// The loading dialog always closes. An expired sign-in does not mark the
						// network as down, and error code 0 also shows the empty-result state.
						LoadingActivity.closeDialog();
						if (mPullToUpdate != null) {
							mPullToUpdate.refreshComplete();
							if (errorCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED) {
								mPullToUpdate.setHasNetwork(false);
							}
							if (errorCode == 0) {
								mPullToUpdate.setIsEmpty(true, R.drawable.search_no_results);
							}
						}
					}
				});
			}
		}
	}

	/**
	 * This screen shows a single order, so no list adapter is supplied to the base activity.
	 */
	@Override
	protected PPBaseAdapter getAdapter() {
		return null;
	}

	/**
	 * Pull-to-refresh calls this method. The offset is ignored and the whole order is fetched
	 * again.
	 */
	@Override
	protected void requestData(int offset) {
		requestData();
	}

	@Override
	public void onBackPressed() {
		// From "confirm", the main tab screen is always brought forward with CLEAR_TOP and
		// super.onBackPressed is not called. Since afterViews set mDataChanged for this path, the
		// event with mOpenOrderPage set is always posted.
		if ("confirm".equals(mFrom)) {
			Intent intent = new Intent(PPOrderPayActivity.this, PPTabhostMainActivity_.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			if (mDataChanged) {
				PPOrderDataChangeEvent event = new PPOrderDataChangeEvent();
				event.mOpenOrderPage = true;
				PPBusProvider.getInstance().post(event);
			}
		} else {
			// From anywhere else, the main screen restarts and the order-change event is posted
			// only when a reload saw the state change. The normal back handling then runs.
			if (mDataChanged) {
				Intent intent = new Intent(PPOrderPayActivity.this, PPTabhostMainActivity_.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				PPOrderDataChangeEvent event = new PPOrderDataChangeEvent();
				PPBusProvider.getInstance().post(event);
			}
			super.onBackPressed();
		}
	}

	// 向服务器提交支付成功信息
	private void sendPaySucceed() {
		// Reports a successful payment to PAYED_CALLBACK_URL using mOrderId, including when an
		// additional order was paid. On success it reloads the order after a delay. A failure
		// toast is shown even when the sign-in has expired.
		if (mOrderId != null && Common.gUser != null) {
			LoadingActivity.displayDialog(PPOrderPayActivity.this);

			HashMap<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("user_id", Common.gUser.user_id);
			paramMap.put("token", Common.gUser.token);
			paramMap.put("order_id", mOrderId);

			HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.PAYED_CALLBACK_URL, paramMap, this, new HttpConnection.OnConnectionListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void onSucceed(Object result) {
					Util.log(HttpConnection.PAYED_CALLBACK_URL + " finish");
					LoadingActivity.closeDialog();

					Toast.makeText(PPOrderPayActivity.this, "提交支付信息成功:", Toast.LENGTH_LONG).show();
					ThreadUtil.runInMainThread(getMySelf(), new Runnable() {
						@Override
						public void run() {
							requestData();
						}
					}, 300);
				}

				@Override
				public void onFail(String errorMsg, int errorCode) {
					LoadingActivity.closeDialog();
					Toast.makeText(PPOrderPayActivity.this, "提交支付信息失败:" + errorMsg + "(" + errorCode + ")", Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	// 某个Activity的返回处理方法
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A comment screen returning RESULT_OK reloads the order. Every other result that carries
		// data is read as a UnionPay result through its "pay_result" extra. An unmatched value
		// leaves the message empty.
		if (resultCode == RESULT_OK && requestCode == Common.REQUEST_CODE_UPDATE_ORDER_STATUS) {
			// 重新加载订单
			ThreadUtil.runInMainThread(getMySelf(), new Runnable() {
				@Override
				public void run() {
					requestData();
				}
			}, 300);
		} else {
			if (data != null) {
				String msg = "";
				String payResult = data.getExtras().getString("pay_result");
				/**
				 * 银联支付成功，服务器异步通知需要一定的时间，建议商户充值成功或者失败都以服务器异步通知为准。
				 * 此处仅作为辅助，查看充值结果。
				 */
				if (payResult.equalsIgnoreCase("success")) {
					msg = res.getString(R.string.pay_success);
					sendPaySucceed();
				} else if (payResult.equalsIgnoreCase("fail")) {
					msg = res.getString(R.string.pay_fail);
				} else if (payResult.equalsIgnoreCase("cancel")) {
					msg = res.getString(R.string.pay_cancel);
				}

				Toast.makeText(this, "支付结果通知：" + msg, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * The bus delivers every posted object here, and only PPWeixinPayEvent is handled. An errCode
	 * of 0 reports the payment as successful, -2 counts as cancelled, and any other code as
	 * failed.
	 */
	public void onEvent(Object event) {
		if (event instanceof PPWeixinPayEvent) {
			int errcode = ((PPWeixinPayEvent) event).errCode;
			String msg = "";
			if (errcode == 0) {
				msg = res.getString(R.string.pay_success);
				sendPaySucceed();
			} else if (errcode == -2) {
				msg = res.getString(R.string.pay_cancel);
			} else {
				msg = res.getString(R.string.pay_fail);
			}

			Toast.makeText(this, "支付结果通知：" + msg, Toast.LENGTH_LONG).show();
			Util.log("微信支付结果：" + errcode);
		}
	}
}
