/*
 * Lets the user book a service: it reads the booking details from the launching intent's extras,
 * shows the product, time and address, loads the user's coupons for the current product and type,
 * and posts the order to the server. afterViews fills the fields through fillContent, then either
 * fixes the product (when the "from" extra is "PPArtistDetailActivity") or lets the user choose a
 * service type with the style buttons. mType and mCurrentCoupon are shared by the coupon request,
 * the price shown and the order parameters. mPickedCouponId carries a coupon chosen on the coupons
 * screen across a reload of the list. On confirm, createOrder checks date and location before
 * submitOrder sends the order and opens the payment screen.
 */
package com.taldabex.app.artisan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.adapter.PPCouponsAdapter;
import com.taldabex.app.artisan.bean.PPAddress;
import com.taldabex.app.artisan.bean.PPUserCoupon;
import com.taldabex.app.artisan.ui.HListView;
import com.taldabex.app.artisan.ui.LoadingActivity;
import com.taldabex.app.artisan.ui.PPSchedulePicker;
import com.taldabex.app.artisan.ui.RoundImageView;
import com.taldabex.app.artisan.ui.hlist.AdapterView;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.ImageCacheUtil;
import com.taldabex.app.artisan.util.ThreadUtil;
import com.taldabex.app.artisan.util.Util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Activity whose views are injected by AndroidAnnotations; afterViews runs once they are bound, so
 * the fields below can be used there.
 */
@SuppressWarnings("unused")
@EActivity(R.layout.layout_activity_order_direct)
public class PPOrderDirectlyActivity extends PPBaseActivity {

    /**
     * Shows the coupons through mCouponAdapter; a tap on an item selects or deselects the coupon
     * used for the price.
     */
    @ViewById(R.id.hlistview)
    protected HListView mHListView;
    @ViewById(R.id.order_name_container)
    protected View mOrderNameContainer;
    @ViewById(R.id.order_phone_container)
    protected View mOrderPhoneContainer;
    @ViewById(R.id.order_name)
    protected TextView mTextViewOrderName;
    @ViewById(R.id.order_phone)
    protected TextView mTextViewOrderPhone;
    /**
     * Hidden when the product is fixed by the launching screen, since the service type is then not
     * chosen here.
     */
    @ViewById(R.id.catogray_container)
    protected ViewGroup mCatogaryContainer;
    @ViewById(R.id.order_time)
    protected TextView mOrderTime;
    @ViewById(R.id.order_location)
    protected TextView mOrderLocation;
    /**
     * Editable; its current text, not mAddress, is what submitOrder sends as the detailed address.
     */
    @ViewById(R.id.order_address)
    protected EditText mOrderAddress;
    @ViewById(R.id.order_comment)
    protected TextView mOrderComment;
    @ViewById(R.id.coupon)
    protected TextView mCoupon;

    @ViewById(R.id.product_image)
    protected RoundImageView mProductImage;
    @ViewById(R.id.product_name)
    protected TextView mProductName;
    @ViewById(R.id.product_desc)
    protected TextView mProductDesc;
    /**
     * Shows the price after the selected coupon, or the base price when none is selected.
     */
    @ViewById(R.id.product_price)
    protected TextView mProductPrice;
    /**
     * Shows the base price; it is only set in fillContent and does not follow coupon changes.
     */
    @ViewById(R.id.order_price)
    protected TextView mOrderPrice;

    /**
     * Created in afterViews; its selected index tells the item click handler whether a tap selects
     * or deselects.
     */
    private PPCouponsAdapter mCouponAdapter = null;

    private String mOrderName = null;
    private String mOrderPhone = null;
    // 预约时间
    private String mDate = null;
    private String mTime = null;
    // 预约地址
    private String mLocation = null;
    private String mAddress = null;
    /**
     * Starts at -1, but fillContent overwrites both coordinates with Bundle.getDouble, which gives
     * 0.0 for a missing key.
     */
    private double mLatitude = -1;
    private double mLongitude = -1;

    // 订单产品信息
    private String product_id = null;
    private String product_name = null;
    private String description = null;
    private String artisan_id = null;
    /**
     * Sent as product_price only when mType is empty, that is, when the product came from the
     * launching screen.
     */
    private String product_price = null;
    /**
     * Base order price as a decimal string; it is parsed for display, used as the minuend in
     * caculatePriceAfterCoupon and sent as order_price when no coupon is chosen.
     */
    private String price = null;
    // 服务套餐ID
    private String package_id = null;
    /**
     * Sent only together with a non-empty package_id, and only on the fixed-product path.
     */
    private String package_price = null;
    // 1：自约 2:预约给其他人
    private String book_type = null;

    /**
     * Passed to NailApplication.requestCoupons, which fills it; the list is read only after the
     * request's onFinish.
     */
    private ArrayList<PPUserCoupon> mCoupons = new ArrayList<PPUserCoupon>();
    /**
     * Null when no coupon is selected; otherwise its amount and type decide the price and its id
     * is sent with the order.
     */
    private PPUserCoupon mCurrentCoupon = null;
    // 兑换后选中的优惠券，待列表重新加载后选中
    private String mPickedCouponId = null;

    // 当前选中的服务类型按钮
    private Button mCurrentStyleButton = null;
    /**
     * Service type code "1", "2", "3" or "5", matching the style buttons; it is set to null on the
     * fixed-product path, which makes submitOrder send product prices instead of a type.
     */
    private String mType = "1";
    private String mSkills = null;

    private String mFrom = null;
    private Bundle mExtra = null;

    /**
     * The extras must be present: mExtra is dereferenced without a check, and fillContent runs
     * first because the branch below uses product_name and description.
     */
    @SuppressWarnings("deprecation")
    @AfterViews
    void afterViews() {
        mProductImage.setRectAdius(Util.dp2px(this, 73));
        Intent intent = getIntent();
        mExtra = intent.getExtras();
        mFrom = mExtra.getString("from");
        fillContent();

        // 如果是從藝術家詳情界面過來,自動填充相關信息,不需要選擇作妝
        if (!TextUtils.isEmpty(mFrom)
                && "PPArtistDetailActivity".equals(mFrom)) {
            mCatogaryContainer.setVisibility(View.GONE);
            mProductName.setText(product_name);
            mProductDesc.setText(description);
            // Null type means setOrderTitle is not called here (it parses mType as an integer) and
            // submitOrder takes the product branch.
            mType = null;
        } else {
            mProductDesc
                    .setText(getResources().getString(R.string.order_direct_desc));
            // Every style button starts disabled; only the skill codes listed in the "skill" extra
            // enable them.
            View buttonNail = findViewById(R.id.button_nail);
            buttonNail.setOnClickListener(onClickStyleListener);
            buttonNail.setEnabled(false);
            View buttonFoot = findViewById(R.id.button_foot);
            buttonFoot.setOnClickListener(onClickStyleListener);
            buttonFoot.setEnabled(false);
            View buttonEye = findViewById(R.id.button_eye);
            buttonEye.setOnClickListener(onClickStyleListener);
            buttonEye.setEnabled(false);
            View buttonNursing = findViewById(R.id.button_nursing);
            buttonNursing.setOnClickListener(onClickStyleListener);
            buttonNursing.setEnabled(false);

            // Comma-separated integer codes, e.g. "1,3" enables the nail and eye buttons; any
            // other code is ignored, but a non-numeric entry makes Integer.valueOf throw.
            mSkills = mExtra.getString("skill");
            if (mSkills != null) {
                String[] skills = mSkills.split(",");
                int skill;
                for (String skillString : skills) {
                    skill = Integer.valueOf(skillString);
                    switch (skill) {
                    case 1:
                        buttonNail.setEnabled(true);
                        break;
                    case 2:
                        buttonFoot.setEnabled(true);
                        break;
                    case 3:
                        buttonEye.setEnabled(true);
                        break;
                    case 5:
                        buttonNursing.setEnabled(true);
                        break;
                    }
                }
            }
            // A preset type must be 1, 2, 3 or 5, otherwise no button is found and setSelected is
            // called on null.
            if (mExtra.containsKey("type")) {
                mType = mExtra.getString("type");
                int skill = Integer.valueOf(mType);
                View button = null;
                switch (skill) {
                case 1:
                    button = buttonNail;
                    break;
                case 2:
                    button = buttonFoot;
                    break;
                case 3:
                    button = buttonEye;
                    break;
                case 5:
                    button = buttonNursing;
                    break;
                }
                mCurrentStyleButton = (Button) button;
                mCurrentStyleButton.setSelected(true);
            } else {
                // Without a preset type the nail button is selected, matching the default mType of
                // "1".
                mCurrentStyleButton = (Button) buttonNail;
                mCurrentStyleButton.setSelected(true);
            }
            setOrderTitle();
        }

        mCouponAdapter = new PPCouponsAdapter(this);
        mHListView.setAdapter(mCouponAdapter);
        mHListView.setChoiceMode(0);
        mHListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Tapping the already selected coupon deselects it and restores the base price;
                // tapping another selects it, e.g. price "80" with a coupon of amount "20" shows
                // "￥60.00".
                if (mCouponAdapter.getSelectedIndex() == position) {
                    mCouponAdapter.setSelectedIndex(-1);
                    mCurrentCoupon = null;
                    float orderPrice = Float.valueOf(price);
                    mProductPrice.setText(String.format("￥%.2f", orderPrice));

                    // The hint text depends only on whether any coupons are loaded, not on a
                    // selection.
                    if (mCoupons.size() > 0) {
                        mCoupon.setText("有可用优惠券");
                    } else {
                        mCoupon.setText("暂无可用优惠券");
                    }
                } else {
                    mCouponAdapter.setSelectedIndex(position);
                    mCurrentCoupon = (PPUserCoupon) mCouponAdapter
                            .getItem(position);
                    float orderPrice = caculatePriceAfterCoupon();
                    mProductPrice.setText(String.format("￥%.2f", orderPrice));
                    // Shows the coupon's title with its amount in brackets, e.g. "title(20)".
                    mCoupon.setText(String.format("%s(%s)", mCurrentCoupon.title,
                            mCurrentCoupon.amount));
                }
            }
        });
        // The first coupon request is deferred through ThreadUtil on the main thread, with 300
        // passed as the delay.
        ThreadUtil.runInMainThread(getMySelf(), new Runnable() {

            @Override
            public void run() {
                requestCoupons();
            }
        }, 300);
    }

    /**
     * Copies the booking details from the extras into fields and views; price must be a numeric
     * string because it is parsed here for display.
     */
    @SuppressWarnings("deprecation")
    private void fillContent() {
        book_type = mExtra.getString("book_type");
        mOrderName = mExtra.getString("ordername");
        mOrderPhone = mExtra.getString("orderphone");
        // When no booker name is given, both name and phone fall back to the logged-in user's
        // details, even if a phone extra was present.
        if (TextUtils.isEmpty(mOrderName)) {
            mOrderName = Common.gUser.nickname;
            mOrderPhone = Common.gUser.mobile;
        }
        // Only booking for someone else ("2") shows the name and phone rows; any other value hides
        // them.
        if ("2".equals(book_type)) {
            mOrderNameContainer.setVisibility(View.VISIBLE);
            mOrderPhoneContainer.setVisibility(View.VISIBLE);
            mTextViewOrderName.setText(mOrderName);
            mTextViewOrderPhone.setText(mOrderPhone);
        } else {
            mOrderNameContainer.setVisibility(View.GONE);
            mOrderPhoneContainer.setVisibility(View.GONE);
        }

        mDate = mExtra.getString("date");
        mTime = mExtra.getString("time");

        mLocation = mExtra.getString("location");
        mAddress = mExtra.getString("address");
        mLatitude = mExtra.getDouble("latitude");
        mLongitude = mExtra.getDouble("longitude");

        product_id = mExtra.getString("product_id");
        artisan_id = mExtra.getString("artisan_id");
        product_name = mExtra.getString("product_name");
        description = mExtra.getString("description");

        price = mExtra.getString("price");
        package_id = mExtra.getString("package_id");
        package_price = mExtra.getString("package_price");

        float orderPrice = Float.valueOf(price);
        mProductPrice.setText(String.format("￥%.2f", orderPrice));
        mOrderPrice.setText(String.format("￥%.2f", orderPrice));

        product_price = mExtra.getString("product_price");

        // The time extra is an hour, shown with ":00" appended, e.g. "14" becomes "14:00" after
        // the date.
        if (mDate != null) {
            mOrderTime.setText(mDate + " " + mTime + ":00");
        }

        // Without a location extra the application's default address is used, and its coordinate
        // strings are parsed as doubles; if there is none, mLocation stays null and createOrder
        // will ask for an address.
        if (mLocation != null) {
            mOrderLocation.setText(mLocation);
            mOrderAddress.setText(mAddress);
        } else {
            PPAddress address = ((NailApplication) getApplication()).getDefaultAddress();
            if (address != null) {
                mLocation = address.location;
                mAddress = address.address;
                mLatitude = Double.valueOf(address.latitude);
                mLongitude = Double.valueOf(address.longitude);
                mOrderLocation.setText(mLocation);
                mOrderAddress.setText(mAddress);
            }
        }

        // 默认图片
        ImageCacheUtil.getInstance().displayImage(mProductImage,
                mExtra.getString("img_cover"), ImageCacheUtil.getInstance()
                        .getDisplayConfig(R.drawable.default_avatar,
                                R.drawable.default_avatar,
                                R.drawable.default_avatar));
    }

    /**
     * Maps the type code to the product title; codes other than 2, 3 and 5 keep the nail title,
     * and mType must be numeric.
     */
    private void setOrderTitle() {
        int skill = Integer.valueOf(mType);
        String title = getResources().getString(R.string.order_direct_nail);
        switch (skill) {
        case 1:
            title = getResources().getString(R.string.order_direct_nail);
            break;
        case 2:
            title = getResources().getString(R.string.order_direct_foot);
            break;
        case 3:
            title = getResources().getString(R.string.order_direct_eye);
            break;
        case 5:
            title = getResources().getString(R.string.order_direct_nursing);
            break;
        }
        mProductName.setText(title);
    }

    /**
     * Shows the loading dialog until one of the callbacks closes it; only the two-argument
     * onFinish refreshes the list and hint.
     */
    private void requestCoupons() {
        LoadingActivity.displayDialog(this);
        ((NailApplication) getApplication()).requestCoupons(0, "", "1", product_id, mType,
                mCoupons, new NailApplication.OnRequestListener() {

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
                        if (mCoupons.size() > 0) {
                            mCoupon.setText("有可用优惠券");
                        } else {
                            mCoupon.setText("暂无可用优惠券");
                        }
                        mCouponAdapter.setItems(mCoupons);
                        // Runs only when a coupon was picked on the coupons screen; the selection
                        // is cleared first so performItemClick selects the item through the toggle
                        // handler instead of deselecting it.
                        for (int i = 0; mPickedCouponId != null && i < mCoupons.size(); i++) {
                            if (mCoupons.get(i).coupon_id.equals(mPickedCouponId)) {
                                mCouponAdapter.setSelectedIndex(-1);
                                mHListView.performItemClick(mHListView, i, 0);
                            }
                        }
                        // Cleared after each reload so a later reload does not select the same
                        // coupon again.
                        mPickedCouponId = null;
                    }
                });
    }

    /**
     * Opens the saved-address list only when checkSignStatus allows it; "justSelect" asks that
     * screen to return an address, which onActivityResult handles.
     */
    private void clickCommonAddress() {
        if (checkSignStatus()) {
            Bundle extra = new Bundle();
            extra.putBoolean("justSelect", true);
            showIntentForResult(PPMyAddressesActivity_.class,
                    Common.REQUEST_CODE_GET_MY_ADDRESS, extra);
        }
    }

    /**
     * Shared by the four style buttons; a tap on the selected button does nothing, and any other
     * tap moves the selection, sets mType and reloads the title and the coupons, since coupons are
     * requested per type.
     */
    private View.OnClickListener onClickStyleListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v != mCurrentStyleButton) {
                mCurrentStyleButton.setSelected(false);
                mCurrentStyleButton = (Button) v;
                mCurrentStyleButton.setSelected(true);
                switch (mCurrentStyleButton.getId()) {
                case R.id.button_nail:
                    mType = "1";
                    break;
                case R.id.button_foot:
                    mType = "2";
                    break;
                case R.id.button_eye:
                    mType = "3";
                    break;
                case R.id.button_nursing:
                    mType = "5";
                    break;
                }
                setOrderTitle();
                requestCoupons();
            }
        }
    };

    /**
     * One handler for the screen's buttons; a second tap within Util.isFastDoubleClick's window is
     * ignored.
     */
    @Click({ R.id.button_address, R.id.button_coupon,
        R.id.order_location_container, R.id.order_time_container,
        R.id.button_confirm })
    void onButtonClickListener(View sourceButton) {
        if (Util.isFastDoubleClick()) {
            return;
        }
        switch (sourceButton.getId()) {
        case R.id.button_address:
            clickCommonAddress();
            break;
        case R.id.button_coupon:
            // The coupons screen gets the product and type; its result comes back under
            // REQUEST_CODET_MY_COUPONS.
            Bundle extra = new Bundle();
            extra.putString("from", "PPOrderDirectlyActivity");
            extra.putString("product_id", product_id);
            extra.putString("type", mType);
            showIntentForResult(PPMyCouponsActivity_.class,
                    Common.REQUEST_CODET_MY_COUPONS, extra);
            break;
        case R.id.order_location_container:
            showIntentForResult(PPSearchAddressActivity_.class,
                    Common.REQUEST_CODE_GET_ADDRESS);
            break;
        case R.id.order_time_container:
            selectSchedulTime();
            break;
        case R.id.button_confirm:
            createOrder();
            break;
        }
    }

    /**
     * Requires mCurrentCoupon to be set. The subtraction is done in BigDecimal on the two strings
     * and only the result is turned into a float.
     */
    private float caculatePriceAfterCoupon() {
        float orderPrice = 0;
        BigDecimal productPrice = new BigDecimal(price);
        BigDecimal couponPrice = new BigDecimal(mCurrentCoupon.amount);
        productPrice = productPrice.subtract(couponPrice);
        // Type "1" coupons never bring the price below 1; other types floor it at 0. E.g. price
        // "50" with amount "60" gives 1 for type "1" and 0 otherwise; price "50.5" with amount
        // "50" gives 0.5, raised to 1 for type "1".
        if (productPrice.floatValue() < 0) {
            if ("1".equals(mCurrentCoupon.type)) {
                // 优惠券类型为1且面額大於訂單額時,订单最小值為1
                orderPrice = 1;
            } else {
                orderPrice = 0;
            }
        } else {
            orderPrice = productPrice.floatValue();
            if ("1".equals(mCurrentCoupon.type) && productPrice.floatValue() < 1) {
                orderPrice = 1;
            }
        }

        return orderPrice;
    }

    /**
     * Finishes this screen after starting the payment screen, so going back does not return to the
     * filled order form.
     */
    private void showOrderDetail(String order_id) {
        Bundle extra = new Bundle();
        extra.putString("from", "confirm");
        extra.putString("order_id", order_id);
        showIntent(PPOrderPayActivity_.class, extra);
        finish();
    }

    /**
     * If the coupon brings the price to 0 or below, the dialog says the order is paid instead of
     * asking for payment within ten minutes.
     */
    private void afterCreateOrder(final HashMap<String, Object> orderInfo) {
        Toast.makeText(this, "创建订单成功:", Toast.LENGTH_LONG).show();
        String message = "请在十分钟内支付订单,否则会自动取消订单.";
        if (mCurrentCoupon != null) {
            float price = caculatePriceAfterCoupon();
            if (price <= 0) {
                message = "订单付款成功";
            }

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage(message);
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showOrderDetail((String) orderInfo.get("order_id"));
            }
        });

        AlertDialog dialog = builder.create();
        // The dialog cannot be dismissed by back or outside taps, so its confirm button is the
        // only way on to the payment screen.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Collects the order parameters from the fields and the logged-in user, then posts them under
     * the loading dialog.
     */
    private void submitOrder() {
        LoadingActivity.displayDialog(this);
        HashMap<String, String> paramMap = new HashMap<String, String>();
        // 登录验证票据
        paramMap.put("token", Common.gUser.token);
        // 用户ID
        paramMap.put("user_id", Common.gUser.user_id);
        // 当前选择城市
        paramMap.put("city", Common.gCurrentCity.code);
        // 艺术家ID
        paramMap.put("artisan_id", artisan_id);
        // 产品ID
        paramMap.put("product_id", product_id);
        // 1：自约 2:预约给其他人
        if (TextUtils.isEmpty(book_type)) {
            // An empty book type is sent as "1", booking for oneself.
            paramMap.put("book_type", "1");
        } else {
            paramMap.put("book_type", book_type);
        }
        // 预约者姓名
        paramMap.put("book_name", mOrderName);

        // 预约者手机号码
        paramMap.put("book_phone", mOrderPhone);
        // 预约日期
        paramMap.put("book_date", mDate);
        // 预约小时
        paramMap.put("book_hour", mTime);
        // 经度
        paramMap.put("longitude", "" + mLongitude);
        // 纬度
        paramMap.put("latitude", "" + mLatitude);
        // 预约地址
        paramMap.put("location", mLocation);
        // 详细地址
        paramMap.put("address", mOrderAddress.getText().toString());
        // 备注
        paramMap.put("remark", mOrderComment.getText().toString());

        paramMap.put("order_from", "android");

        // A chosen service type is sent with product_price "0"; a fixed product sends its price
        // and, when present, its package.
        if (!TextUtils.isEmpty(mType)) {
            paramMap.put("type", mType);
            paramMap.put("product_price", "0");
        } else {
            // 产品售价
            paramMap.put("product_price", product_price);
            if (!TextUtils.isEmpty(package_id)) {
                paramMap.put("package_id", package_id);
                paramMap.put("package_price", package_price);
            }
        }

        if (mCurrentCoupon != null) {
            paramMap.put("coupon_id", mCurrentCoupon.coupon_id);
            // The price is recomputed from the coupon and sent as a float string, e.g. 1 becomes
            // "1.0".
            float orderPrice = caculatePriceAfterCoupon();
            // 订单合计
            paramMap.put("order_price", "" + orderPrice);
        } else {
            paramMap.put("order_price", price);
        }

        HttpConnection.postData(HttpConnection.SERVER_URL
                + HttpConnection.ORDER_CREATE_URL, paramMap, this,
                new HttpConnection.OnConnectionListener() {

                    @Override
                    public void onSucceed(Object result) {
                        LoadingActivity.closeDialog();
                        if (result != null && "" != result) {
                            Util.log("Create order finish");
                            @SuppressWarnings("unchecked")
                            HashMap<String, Object> orderInfo = (HashMap<String, Object>) result;
                            afterCreateOrder(orderInfo);
                        }
                    }

                    @Override
                    public void onFail(String errorMsg, int errorCode) {
                        LoadingActivity.closeDialog();
                        // Expired sign-in errors show no toast here; every other failure shows the
                        // message and code.
                        if (errorCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED) {
                            Toast.makeText(
                                    PPOrderDirectlyActivity.this,
                                    "创建订单失败:" + errorMsg + "(" + errorCode + ")",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Checks the date first, then the location, showing a prompt for whichever is missing; only
     * then does it ask for confirmation before submitOrder.
     */
    private void createOrder() {
        if (mDate == null) {
            Util.displayDialog(null,
                    getResources().getString(R.string.appointment_date), this);
        } else if (mLocation == null) {
            Util.displayDialog(null,
                    getResources().getString(R.string.appointment_address),
                    this);
        } else {
            Util.displayDialog(null, "是否确认订单?", this,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            submitOrder();
                        }
                    }, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }
    }

    /**
     * Cached schedule for the artisan; it stays null until the first successful load and is then
     * reused by every later time selection.
     */
    private HashMap<String, Object> mNailSchedule = null;

    /**
     * After a successful load it calls selectSchedulTime again, which now opens the picker; no
     * loading dialog is shown for this request.
     */
    private void loadNailSchedule(String artisan_id) {
        HashMap<String, String> paramMap = new HashMap<String, String>();
        // 艺术家ID
        paramMap.put("artisan_id", artisan_id);
        HttpConnection.postData(HttpConnection.SERVER_URL
                + HttpConnection.NAIL_SCHEDULE_URL, paramMap, this,
                new HttpConnection.OnConnectionListener() {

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
                            Toast.makeText(
                                    getMySelf(),
                                    "请求美妆师排程信息失败:" + errorMsg + "("
                                            + errorCode + ")",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * With no cached schedule it loads one and returns; if artisan_id is null as well, the tap
     * does nothing.
     */
    private void selectSchedulTime() {
        if (mNailSchedule == null) {
            if (artisan_id != null) {
                loadNailSchedule(artisan_id);
            }
        } else {
            final PPSchedulePicker picker = new PPSchedulePicker();
            picker.displayAlert(this, mNailSchedule, new android.widget.AdapterView.OnItemClickListener() {

                @SuppressWarnings("deprecation")
                @Override
                public void onItemClick(android.widget.AdapterView<?> parent, View view,
                        int position, long id) {
                    // The picked date comes from the picker and the hour from the tapped item,
                    // e.g. "14" is shown as "14:00".
                    mDate = picker.getCurrentDate();
                    mTime = (String) parent.getItemAtPosition(position);
                    mOrderTime.setText(mDate + " " + mTime + ":00");
                    picker.dismissAlert();
                }

            });
        }
    }

    /**
     * Both address screens return the same extras; coordinates missing from the result default to
     * -1.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Common.REQUEST_CODE_GET_ADDRESS
                || requestCode == Common.REQUEST_CODE_GET_MY_ADDRESS) {
            if (resultCode == RESULT_OK) {
                mAddress = data.getStringExtra("address");
                mLocation = data.getStringExtra("location");
                mOrderLocation.setText(mLocation);
                mOrderAddress.setText(mAddress);
                mLatitude = data.getDoubleExtra("latitude", -1);
                mLongitude = data.getDoubleExtra("longitude", -1);

            }
        } else if (resultCode == RESULT_OK
                && requestCode == Common.REQUEST_CODET_MY_COUPONS) {
            String coupon_id = data.getStringExtra("coupon_id");
            boolean dataChange = data.getBooleanExtra("dataChange", false);
            // When the coupons changed on the other screen, the returned id is kept and the list
            // reloaded, so the coupon is selected once the reload finishes.
            if (dataChange) {
                mPickedCouponId = coupon_id;
                requestCoupons();
            }

            // Also selects the returned coupon in the list as it is now, through the same toggle
            // handler as a tap, and scrolls to it.
            for (int i = 0; i < mCoupons.size(); i++) {
                if (mCoupons.get(i).coupon_id.equals(coupon_id)) {
                    mHListView.performItemClick(mHListView, i, 0);
                    mHListView.smoothScrollToPosition(i);
                    break;
                }
            }

        }else if (resultCode == RESULT_CANCELED
                && requestCode == Common.REQUEST_CODET_MY_COUPONS) {
            // A cancelled coupons screen still reloads the list when it reports changes; data is
            // read without a check here, so that screen must return it on cancel.
            boolean dataChange = data.getBooleanExtra("dataChange", false);
            if (dataChange) {
                requestCoupons();
            }
        }
    }

    /**
     * No base-class adapter: the coupon list is driven by mCouponAdapter directly.
     */
    @Override
    protected PPBaseAdapter getAdapter() {
        return null;
    }

    /**
     * Left empty; this screen loads its data through requestCoupons and loadNailSchedule instead.
     */
    @Override
    protected void requestData(final int offset) {
    }
}
