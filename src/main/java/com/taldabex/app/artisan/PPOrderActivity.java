/*
 * Shows the signed-in user's orders in four tabs and runs the order actions and the payment flow
 * that each list row offers. requestData posts the current tab and paging offset, builds PPOrder
 * objects from the reply into itemList and hands them to the adapter from getAdapter, whose row
 * buttons lead to cancel, confirm, delete, comment, share or pay. Payment fetches pay info for the
 * chosen method, launches the matching SDK, and every success path (bus event, Handler message,
 * activity result) ends in sendPaySucceed, which reads the shared mCurrentPayOrder. Most actions
 * end in loadAgain from the base class, often after a 300 ms delay on the main thread. Bus
 * registration in afterViews is paired with unregistration in onDestroy.
 */
package com.taldabex.app.artisan;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.adapter.PPOrderAdapter;
import com.taldabex.app.artisan.bean.PPOrder;
import com.taldabex.app.artisan.ui.LoadingActivity;
import com.taldabex.app.artisan.ui.PPPayDialog;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.PPBusProvider;
import com.taldabex.app.artisan.util.ThreadUtil;
import com.taldabex.app.artisan.util.Util;
import com.taldabex.app.artisan.util.events.PPNetworkEvent;
import com.taldabex.app.artisan.util.events.PPOrderDataChangeEvent;
import com.taldabex.app.artisan.util.events.PPSigninEvent;
import com.taldabex.app.artisan.util.events.PPSignoutEvent;
import com.taldabex.app.artisan.util.events.PPWeixinPayEvent;
import com.taldabex.app.artisan.util.pay.AliPayUtil;
import com.taldabex.app.artisan.util.pay.Result;
import com.taldabex.app.artisan.util.pay.UnionpayUtils;
import com.taldabex.app.artisan.wxapi.WeixinHelper;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.util.ArrayList;
import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.layout_activity_order)
public class PPOrderActivity extends PPBaseActivity {

    /**
     * Underline bar under the tab row; afterViews sizes it to one tab's width and animationToIndex
     * slides it sideways.
     */
    @ViewById(R.id.imageview_singleline)
    ImageView mSingleLineImageView;

    @ViewById(R.id.button_all)
    TextView mButtonAll;

    private Resources res;
    /**
     * Tab whose text holds the theme color; it starts as the "all" button and is swapped in
     * animationToIndex.
     */
    private TextView mCurrentTab = null;
    /**
     * Accumulates every page loaded for the current tab; it is cleared when requestData is called
     * with offset 0 and on sign-out.
     */
    private ArrayList<PPOrder> itemList = new ArrayList<PPOrder>();
    /**
     * Server time from the last non-empty page, passed to the adapter alongside the items.
     */
    private String mResponseTime = null;

    /**
     * One quarter of the screen width, used both as the underline width and as the step of its
     * slide.
     */
    private int mButtonWidth = 0;
    /**
     * Position of the selected tab, 0 to 3 in the order all, unfinished, uncomment, finish; it is
     * the start point of the next underline slide.
     */
    private int mIndex = 0;
    /**
     * Tab value sent as "tab" in requestData; it must be set before the reload that
     * animationToIndex triggers.
     */
    private String mCurrentTabString = "all";

    /**
     * Weixin helper created in afterViews, used to check installation and send pay requests, and
     * released in onDestroy.
     */
    private WeixinHelper mWeixinHelper = null;

    /**
     * Runs once the views are injected: sizes the underline, wires row clicks, registers on the
     * bus and schedules the first page load.
     */
    @AfterViews
    void afterViews() {

        res = getResources();
        mCurrentTab = mButtonAll;
        mWeixinHelper = new WeixinHelper(this);

        ViewGroup.LayoutParams paramse = mSingleLineImageView.getLayoutParams();
        // With four tabs, a 1080 px wide screen gives 270 px per tab, so the underline covers
        // exactly one tab.
        mButtonWidth = Util.getScreenWidth(this) / 4;
        paramse.width = mButtonWidth;
        mSingleLineImageView.setLayoutParams(paramse);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long l) {
                PPOrder order = (PPOrder)(adapterView
                        .getItemAtPosition(position));
                // Rows that yield no item (a null position object) are ignored, so no detail
                // screen is opened for them.
                if(order != null) {
                    Bundle b = new Bundle();
                    b.putString("from", "order");
                    b.putString("order_id", order.order_id);
                    // onActivityResult reloads only for REQUEST_CODE_UPDATE_ORDER_STATUS, so a
                    // result under this code reaches only its payment branch, and only when it
                    // carries data.
                    showIntentForResult(PPOrderPayActivity_.class, Common.REQUEST_CODE_UPDATE_LIST, b);
                }
            }
        });

        // Registration comes before the first request so sign-in, network and data-change events
        // are received while the list is loading.
        PPBusProvider.getInstance().register(this);
        // The first request runs 300 ms later on the main thread, starting from the base class
        // offset.
        ThreadUtil.runInMainThread(getMySelf(), new Runnable() {
            @Override
            public void run() {
                requestData(mOffset);
            }
        }, 300);
    }

    @Override
    public void onDestroy() {
        // Unregisters from the bus that afterViews registered on, and releases the Weixin helper
        // before the base teardown.
        PPBusProvider.getInstance().unregister(this);
        mWeixinHelper.unregWeixin();
        super.onDestroy();
    }

    /**
     * Each of the four tabs sets the tab string and its index; the switch runs first so
     * mCurrentTabString is already current when the animation's end triggers loadAgain.
     */
    @Click({R.id.button_all,R.id.button_unfinish,R.id.button_uncomment,R.id.button_finish})
    void onButtonClickListener(View view) {
        int index = 0;
        int id = view.getId();
        switch (id) {
            case R.id.button_all:
                mCurrentTabString = "all";
                index = 0;
                break;
            case R.id.button_unfinish:
                mCurrentTabString = "todo";
                index = 1;
                break;
            case R.id.button_uncomment:
                mCurrentTabString = "comment";
                index = 2;
                break;
            case R.id.button_finish:
                mCurrentTabString = "complete";
                index = 3;
                break;
            default:
                break;
        }

        // Tapping the tab that is already selected does nothing, with no slide and no reload.
        if(mIndex != index) {
            animationToIndex(index, (TextView) view);
        }
    }

    //EventBus call back
    public void onEvent(Object event) {
        // Sign-out only empties the list and resets the no-more flag; no request is sent because
        // there is no user.
        if(event instanceof PPSignoutEvent) {
            mHasNoMore = false;
            itemList.clear();
            mAdapter.notifyDataSetChanged();
        }
        else if (event instanceof PPSigninEvent) {
            loadAgain();
        } else if (event instanceof PPNetworkEvent) {
            int status = ((PPNetworkEvent) event).mStatus;
            // A restored network reloads only when nothing has been shown yet, so a list already
            // on screen is kept.
            if (status == Common.NETWORK_OK && itemList.size()==0) {
                loadAgain();
            }
        } else if (event instanceof PPOrderDataChangeEvent) {
            loadAgain();
        } else if (event instanceof PPWeixinPayEvent) {
            // Code 0 reports the payment to the server first; then 0 maps to the success text, -2
            // to cancel and any other code to fail.
            int errcode = ((PPWeixinPayEvent) event).errCode;
            if (errcode == 0) {
                sendPaySucceed();
            }
            String msg = res.getString(errcode == 0 ? R.string.pay_success : errcode == -2 ? R.string.pay_cancel : R.string.pay_fail);
            Toast.makeText(getMySelf(), "支付结果通知：" + msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts a cancel for the order with the user's id and token; nothing happens when no user is
     * signed in.
     */
    private void cancelOrder(final PPOrder order){

        if(Common.gUser != null) {
            LoadingActivity.displayDialog(this);
            HashMap<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("user_id", Common.gUser.user_id);
            paramMap.put("order_id", order.order_id);
            paramMap.put("token", Common.gUser.token);

            HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.ORDER_CANCEL_URL, paramMap, this, new HttpConnection.OnConnectionListener() {
                @Override
                public void onSucceed(Object result) {
                    LoadingActivity.closeDialog();
                    Util.log("Cancel order finish");

                    // For example amount_rmb "60", pay_stat "1" and order_stat at least
                    // ORDER_STATE_NAIL_SETOFF show the refund notice, while "30" does not; these
                    // parses throw on null or non-numeric strings.
                    float payNumber = Float.parseFloat(order.amount_rmb);
                    int  pay_stat = Integer.parseInt(order.pay_stat);
                    int order_stat = Integer.parseInt(order.order_stat);
                    if((pay_stat > 0) && (payNumber > 0)
                            && (order_stat >= Common.ORDER_STATE_NAIL_SETOFF) && (payNumber>=50)) {
                        Util.displayDialog("提示",
                                "客服将在48小时内为您办理退款，请注意查询余额！"
                                , getMySelf());
                    }

                    // The list is reloaded 300 ms after the cancel succeeds, so the row shows its
                    // new state.
                    ThreadUtil.runInMainThread(getMySelf(), new Runnable() {
                        @Override
                        public void run() {
                            loadAgain();
                        }
                    }, 300);
                }

                @Override
                public void onFail(String errorMsg, int errorCode) {
                    LoadingActivity.closeDialog();

                    // A sign-in-expired failure shows no toast; every other error code is shown
                    // with its message.
                    if (errorCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED) {
                        Toast.makeText(PPOrderActivity.this.getMySelf(),
                                "取消订单失败:" + errorMsg + "(" + errorCode
                                        + ")", Toast.LENGTH_LONG)
                                .show();
                    }
                }
            });
        }
    }

    /**
     * Same request shape as cancelOrder but to the confirm endpoint; on success it only reloads
     * the list.
     */
    private void confirmOrder(final PPOrder order){

        if(Common.gUser != null) {
            LoadingActivity.displayDialog(this);
            HashMap<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("user_id", Common.gUser.user_id);
            paramMap.put("order_id", order.order_id);
            paramMap.put("token", Common.gUser.token);

            HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.ORDER_CONFIRM_URL, paramMap, this, new HttpConnection.OnConnectionListener() {
                @Override
                public void onSucceed(Object result) {
                    LoadingActivity.closeDialog();
                    Util.log("Confirm order finish");

                    ThreadUtil.runInMainThread(getMySelf(), new Runnable() {
                        @Override
                        public void run() {
                            loadAgain();
                        }
                    }, 300);

                }

                @Override
                public void onFail(String errorMsg, int errorCode) {
                    LoadingActivity.closeDialog();

                    if (errorCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED) {
                        Toast.makeText(PPOrderActivity.this.getMySelf(),
                                "确认订单失败:" + errorMsg + "(" + errorCode
                                        + ")", Toast.LENGTH_LONG)
                                .show();
                    }
                }
            });
        }
    }

    /**
     * Posts a delete for the order, shows a success toast and reloads the list after 300 ms.
     */
    private void deleteOrder(final PPOrder order){

        LoadingActivity.displayDialog(this);
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("user_id", Common.gUser.user_id);
        paramMap.put("order_id", order.order_id);
        paramMap.put("token", Common.gUser.token);

        HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.ORDER_DELETE_URL, paramMap, this, new HttpConnection.OnConnectionListener() {
            @Override
            public void onSucceed(Object result) {
                LoadingActivity.closeDialog();
                Util.log("Cancel order finish");
                Toast.makeText(PPOrderActivity.this.getMySelf(), "删除订单成功", Toast.LENGTH_LONG).show();

                ThreadUtil.runInMainThread(getMySelf(), new Runnable() {
                    @Override
                    public void run() {
                        loadAgain();
                    }
                }, 300);
            }

            @Override
            public void onFail(String errorMsg, int errorCode) {
                LoadingActivity.closeDialog();
                if (errorCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED) {
                    Toast.makeText(PPOrderActivity.this.getMySelf(),
                            "删除订单失败:" + errorMsg + "(" + errorCode
                                    + ")", Toast.LENGTH_LONG)
                            .show();
                }
            }
        });
    }

    /**
     * Passes the product details and order id to the comment screen;
     * REQUEST_CODE_UPDATE_ORDER_STATUS makes onActivityResult reload the list when it returns
     * RESULT_OK.
     */
    private void showComment(final PPOrder order){
        Bundle b = new Bundle();
        b.putString("product_img_cover", order.product_img_cover);
        b.putString("product_name", order.product_name);
        b.putString("product_des", order.product_des);
        b.putString("product_id", order.product_id);
        b.putString("order_id", order.order_id);
        showIntentForResult(PPCommentActivity_.class, Common.REQUEST_CODE_UPDATE_ORDER_STATUS, b);
    }

    /**
     * Opens the share screen with only the order id, and no result is awaited.
     */
    private void showShare(final PPOrder order){
        Bundle b = new Bundle();
        b.putString("order_id", order.order_id);
        showIntent(PPShareCommentActivity_.class, b);
    }

    /**
     * Builds the order adapter and routes each row button type to its action; actions that change
     * an order first ask for confirmation in a dialog.
     */
    @Override
    protected PPBaseAdapter getAdapter() {
        PPOrderAdapter adapter = new PPOrderAdapter(this);

        adapter.setOnButtonClickListener(new PPOrderAdapter.OnButtonClickListener() {
            @Override
            public void onClick(int type, final PPOrder order) {
                // The pay dialog takes a dismiss-only listener and a confirm listener; the confirm
                // listener reads the method chosen in the dialog and starts requestPayInfo for
                // this row's order.
                if(type == PPOrderAdapter.BUTTON_PAY){
                    final PPPayDialog dialog = new PPPayDialog(getMySelf());
                    dialog.display(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            requestPayInfo(dialog.mPayMethod, order);
                        }
                    });
                }else if(type == PPOrderAdapter.BUTTON_CANCEL){
                    String message = "是否取消订单?";

                    Util.displayDialog("提示", message, getMySelf(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            cancelOrder(order);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                }else if(type == PPOrderAdapter.BUTTON_ORDER_AGAIN){
                    Bundle b = new Bundle();
                    b.putString("product_id", order.product_id);
                    showIntent(PPArtistDetailActivity_.class, b);
                }else if(type == PPOrderAdapter.BUTTON_CONFIRM){
                    String message = "是否确认订单?";

                    Util.displayDialog("提示", message, getMySelf(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            confirmOrder(order);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                }else if(type == PPOrderAdapter.BUTTON_REFUND){
                    String message = "是否申请退款?";

                    Util.displayDialog("提示", message, getMySelf(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            confirmOrder(order);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                }else if(type == PPOrderAdapter.BUTTON_DELETE){
                    String message = "是否删除订单?";

                    Util.displayDialog("提示", message, getMySelf(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            deleteOrder(order);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                }else if(type == PPOrderAdapter.BUTTON_COMMENT){
                    showComment(order);
                }else if(type == PPOrderAdapter.BUTTON_SHARE){
                    showShare(order);
                }
            }
        });
        return adapter;
    }

    /**
     * Loads one page of orders for the current tab starting at offset; offset 0 starts the list
     * over, while any other offset appends to what is shown.
     */
    @Override
    protected void requestData(int offset) {
        LoadingActivity.displayDialog(this);

        // A fresh load clears the list and the no-more flag before the request, so a tab switch
        // never shows the old tab's rows.
        if(offset == 0){
            mHasNoMore = false;
            itemList.clear();
            mAdapter.notifyDataSetChanged();
        }

        HashMap<String, String> paramMap = new HashMap<String, String>();       //订单列表
        paramMap.put("user_id", Common.gUser.user_id);
        paramMap.put("token", Common.gUser.token);
        // Offset and page size are sent as strings because the parameter map holds only strings.
        paramMap.put("offset", "" + offset);
        paramMap.put("size", "" + ONE_PAGE_SIZE);
        paramMap.put("tab", mCurrentTabString); // all:所有, todo:未完成, comment:待评论, complete:已完成

        HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.USER_ORDER_URL, paramMap, this, new HttpConnection.OnConnectionListener() {
            @Override
            public void onSucceed(Object result) {
                LoadingActivity.closeDialog();

                // The reply is read as a map whose "order" entry is a list of maps, one per order.
                if(result != null && "" != result) {

                    ArrayList<HashMap<String, Object>> orders = (ArrayList) ((HashMap<String, Object>) result).get("order");

                    if ( orders != null && orders.size() > 0) {

                        PPOrder order;
                        for (HashMap<String, Object> orderInfo : orders) {
                            order = new PPOrder();
                            order.product_img_cover = (String) orderInfo.get("product_img_cover");
                            order.product_price = (String) orderInfo.get("product_price");
                            order.product_name = (String) orderInfo.get("product_name");
                            order.product_des = (String) orderInfo.get("product_des");
                            order.location = (String) orderInfo.get("location");
                            order.address = (String) orderInfo.get("address");
                            order.pay_stat = (String) orderInfo.get("pay_stat");
                            // Missing pay_stat and order_additional default to "0"; cancelOrder
                            // parses pay_stat, and requestPayInfo tests order_additional for null.
                            if(order.pay_stat == null){
                                order.pay_stat = "0";
                            }
                            order.order_additional = (String) orderInfo.get("order_additional");
                            if(order.order_additional == null){
                                order.order_additional = "0";
                            }
                            ArrayList<HashMap<String, Object>> additional_list = (ArrayList)orderInfo.get("order_additional_list");
                            // Only the first entry of order_additional_list is kept on the order;
                            // an empty or missing list leaves the field unset.
                            if(additional_list instanceof ArrayList && additional_list.size() >0 ) {
                                order.order_additional_list = additional_list.get(0);
                            }
                            order.is_comment = (String) orderInfo.get("is_comment");
                            order.product_id = (String) orderInfo.get("product_id");
                            // is_allow_del and is_pay_required are cast to Integer, unlike the
                            // other fields, which are read as String.
                            order.is_allow_del = (Integer) orderInfo.get("is_allow_del");
                            order.order_id = (String) orderInfo.get("order_id");
                            order.user_id = (String) orderInfo.get("user_id");
                            order.artisan_id = (String) orderInfo.get("artisan_id");
                            order.artisan_nickname = (String) orderInfo.get("artisan_nickname");
                            order.artisan_avatar = (String) orderInfo.get("artisan_avatar");

                            order.product_category_id = (String) orderInfo.get("product_category_id");
                            order.book_date = (String) orderInfo.get("book_date");
                            order.book_hour = (String) orderInfo.get("book_hour");
                            order.amount = (String) orderInfo.get("amount");
                            order.amount_rmb = (String) orderInfo.get("amount_rmb");
                            order.amount_coupon = (String) orderInfo.get("amount_coupon");
                            order.created_ts = (String) orderInfo.get("created_ts");
                            order.finished_ts = (String) orderInfo.get("finished_ts");
                            order.order_stat = (String) orderInfo.get("order_stat");
                            order.is_pay_required = (Integer) orderInfo.get("is_pay_required");
                            order.amount_total = (String) orderInfo.get("amount_total");
                            order.amount_package = (String) orderInfo.get("amount_package");

                            itemList.add(order);
                        }

                        // The response time, read from the key "reponse_time" as written, is set
                        // on the adapter before the items.
                        mResponseTime = (String) ((HashMap<String, Object>) result).get("reponse_time");
                        mAdapter.setServerResponseTime(mResponseTime);

                        // The adapter receives the whole accumulated list, not just the new page.
                        mAdapter.setItems(itemList);
                        finishLoading();
                    }
                    else if(itemList.size() == 0) {
                        finishLoadingWithEmpty(R.drawable.no_order_information);
                    }
                    else {
                        // An empty page after earlier pages marks the end of the list.
                        mHasNoMore = true;
                        finishLoading();
                    }
                }
                else {
                    // A null reply ends loading with the base class's empty state.
                    finishLoadingWithEmpty();
                }
            }

            @Override
            public void onFail(String errorMsg, int errorCode) {
                LoadingActivity.closeDialog();
                // Sign-in expiry ends loading quietly; any other failure shows the base class's
                // error state.
                if (errorCode == HttpConnection.ERROR_CODE_SIGNIN_EXPRIED) {
                    finishLoading();
                }
                else {
                    finishLoadingWithError();
                }
            }
        });
    }

    /**
     * Slides the underline from the old tab to the new one, swaps the highlighted tab and reloads
     * once the slide ends.
     */
    private void animationToIndex(int index, TextView view) {
        // Positions are multiples of the tab width: moving from index 1 to 3 with 270 px tabs
        // slides from x 270 to x 810.
        Animation translateAnimation = new TranslateAnimation(mButtonWidth * mIndex, mButtonWidth * index, 0, 0);
        // The index is updated before the slide starts, so a tap during the animation starts its
        // slide from the new tab.
        mIndex = index;

        // Keeps the underline at its end position after the animation instead of springing back.
        translateAnimation.setFillAfter(true);
        translateAnimation.setDuration(300);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The reload happens only after the slide, and uses mCurrentTabString as set by
                // the click handler.
                loadAgain();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mSingleLineImageView.startAnimation(translateAnimation);

        // The new tab gets the theme color and the previous one the normal color, so only one tab
        // is highlighted.
        view.setTextColor(getResources().getColor(R.color.theme_color));
        mCurrentTab.setTextColor(getResources().getColor(R.color.button_normal_color));

        mCurrentTab = view;
    }

    /**
     * Starts an Ali payment with the server's order string; its result comes back through
     * mHandler.
     */
    private void payByAli(String payInfo) {
        AliPayUtil aliPay = new AliPayUtil();
        aliPay.payByAli(this, payInfo, mHandler);
    }

    /**
     * Receives the Ali payment result; only messages with what equal to 1 are read, and their obj
     * is parsed into a Result.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String msgStr = "";
            switch (msg.what) {
                case 1:
                    Result resultObj = new Result((String) msg.obj);
                    String resultStatus = resultObj.resultStatus;

                    // resultStatus 为“9000”代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        msgStr = res.getString(R.string.pay_success);
                        sendPaySucceed();
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        msgStr = res.getString(R.string.pay_confirm);
                    } else if (TextUtils.equals(resultStatus, "6000")) {
                        msgStr = res.getString(R.string.pay_cancel);
                    } else {
                        msgStr = res.getString(R.string.pay_fail);
                    }
                    Toast.makeText(getMySelf(), "支付结果通知：" + msgStr, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };
    /**
     * Order being paid, set in requestPayInfo and read by sendPaySucceed from each payment result
     * path; it stays set after the payment.
     */
    private PPOrder mCurrentPayOrder = null;

    /**
     * Asks the server for payment data for the order in the chosen method, then launches Ali,
     * Weixin or Unionpay with what comes back.
     */
    private void requestPayInfo(final int paymethod, PPOrder order) {
        // Choosing Weixin without the Weixin client installed only shows a dialog; no request is
        // sent and mCurrentPayOrder is unchanged.
        if (paymethod == PPPayDialog.PAY_METHOD_WEIXIN && !mWeixinHelper.checkInstall()) {
            Util.displayDialog("提示", "请安装微信客户端", this.getMySelf());
        } else {
            mCurrentPayOrder = order;
            LoadingActivity.displayDialog(this);
            HashMap<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("user_id", Common.gUser.user_id);
            paramMap.put("token", Common.gUser.token);
            // Because requestData defaults order_additional to "0", for orders it built the choice
            // rests on whether order_additional_list was filled; the additional id is then paid
            // instead of the order id.
            if (mCurrentPayOrder.order_additional != null && mCurrentPayOrder.order_additional_list != null) {
                paramMap.put("order_id", (String) mCurrentPayOrder.order_additional_list.get("order_additional_id"));
            } else {
                paramMap.put("order_id", mCurrentPayOrder.order_id);
            }
            // The pay method constant is sent as pay_type_id, so the server reply's shape depends
            // on it.
            paramMap.put("pay_type_id", "" + paymethod);

            HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.ORDER_GET_PAY_INFO_URL, paramMap, this, new HttpConnection.OnConnectionListener() {
                @Override
                public void onSucceed(Object result) {
                    LoadingActivity.closeDialog();

                    if (result != null && "" != result) {
                        Util.log("Load pay detail finish");

                        // Ali and Weixin both read "order_string", Ali as an opaque string and
                        // Weixin as a JSON object; bank payment reads "tn" instead.
                        if (paymethod == PPPayDialog.PAY_METHOD_ALI) {
                            String order_string = (String) ((HashMap<String, Object>) result).get("order_string");
                            payByAli(order_string);
                        } else if (paymethod == PPPayDialog.PAY_METHOD_WEIXIN) {
                            String order_string = (String) ((HashMap<String, Object>) result).get("order_string");
                            try {
                                // Each getString throws JSONException when its key is missing, so
                                // a reply lacking any key sends no pay request.
                                JSONObject jsonObject = new JSONObject(order_string);
                                PayReq req = new PayReq();
                                req.appId = "YOUR_WEIXIN_APP_ID";
                                req.partnerId = jsonObject.getString("partnerid");
                                req.prepayId = jsonObject.getString("prepayid");
                                req.nonceStr = jsonObject.getString("noncestr");
                                req.timeStamp = jsonObject.getString("timestamp");
                                req.packageValue = jsonObject.getString("package");
                                req.sign = jsonObject.getString("sign");
                                mWeixinHelper.getApi().sendReq(req);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else if (paymethod == PPPayDialog.PAY_METHOD_BANK) {
                            String tn = (String) ((HashMap<String, Object>) result).get("tn");
                            // Without a "tn" value nothing is launched and nothing is shown.
                            if (tn != null) {
                                UnionpayUtils.pay(getMySelf(), tn, "00");
                            }
                        }
                    }
                }

                @Override
                public void onFail(String errorMsg, int errorCode) {
                    LoadingActivity.closeDialog();
                    if (errorCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED) {
                        Toast.makeText(PPOrderActivity.this.getMySelf(),
                                "请求支付信息失败:" + errorMsg + "(" + errorCode
                                        + ")", Toast.LENGTH_LONG)
                                .show();
                    }
                }
            });
        }
    }

    /**
     * Reports a finished payment for mCurrentPayOrder to the server and reloads the list on
     * success; it does nothing when no payment was started.
     */
    private void sendPaySucceed() {
        if(mCurrentPayOrder != null) {
            LoadingActivity.displayDialog(this);
            HashMap<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("user_id", Common.gUser.user_id);
            paramMap.put("token", Common.gUser.token);
            // The main order id is sent here even when requestPayInfo paid the additional order
            // id.
            paramMap.put("order_id", mCurrentPayOrder.order_id);

            HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.PAYED_CALLBACK_URL, paramMap, this, new HttpConnection.OnConnectionListener() {
                @Override
                public void onSucceed(Object result) {
                    Util.log(HttpConnection.PAYED_CALLBACK_URL + " finish");
                    LoadingActivity.closeDialog();

                    Toast.makeText(PPOrderActivity.this.getMySelf(), "提交支付信息成功:", Toast.LENGTH_LONG)
                            .show();

                    ThreadUtil.runInMainThread(getMySelf(), new Runnable() {
                        @Override
                        public void run() {
                            loadAgain();
                        }
                    }, 300);
                }

                // Unlike the other requests, this shows the failure toast for every error code,
                // sign-in expiry included.
                @Override
                public void onFail(String errorMsg, int errorCode) {
                    LoadingActivity.closeDialog();
                    Toast.makeText(PPOrderActivity.this.getMySelf(),
                            "提交支付信息失败:" + errorMsg + "(" + errorCode
                                    + ")", Toast.LENGTH_LONG)
                            .show();
                }
            });
        }
    }

    /**
     * A RESULT_OK from the comment screen reloads the list; any other result that carries data is
     * read as a Unionpay payment result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == RESULT_OK && requestCode == Common.REQUEST_CODE_UPDATE_ORDER_STATUS) {
            ThreadUtil.runInMainThread(getMySelf(), new Runnable() {
                @Override
                public void run() {
                    loadAgain();
                }
            }, 300);
        }
        else if(data != null){
            String msg = "";
            // "success" reports the payment to the server, while "fail" and "cancel" only pick the
            // toast text.
            String str = data.getExtras().getString("pay_result");
            if (str.equalsIgnoreCase("success")) {
                msg = res.getString(R.string.pay_success);
                sendPaySucceed();
            } else if (str.equalsIgnoreCase("fail")) {
                msg = res.getString(R.string.pay_fail);
            } else if (str.equalsIgnoreCase("cancel")) {
                msg = res.getString(R.string.pay_cancel);
            }
            // If pay_result matched none of the three values, msg stays empty and the toast shows
            // only its prefix.
            Toast.makeText(getMySelf(), "支付结果通知：" + msg, Toast.LENGTH_LONG).show();
        }
    }
}
