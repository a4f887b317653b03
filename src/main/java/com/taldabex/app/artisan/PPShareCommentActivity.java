/*
 * Shows a share screen for one order and, when the share button is tapped, fetches share content
 * from the server and passes it to WeChat. afterViews builds the WeChat helper and reads the order
 * id from the launching intent. share() checks that WeChat is installed, shows a loading dialog
 * and posts the user's id, token and order id. On success it hands the returned url and message to
 * the helper with the app icon as thumbnail, then posts a PPReloadUserPointEvent on the shared
 * bus. onDestroy releases the helper created in afterViews.
 */
package com.taldabex.app.artisan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.ui.LoadingActivity;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.ImageUtil;
import com.taldabex.app.artisan.util.PPBusProvider;
import com.taldabex.app.artisan.util.Util;
import com.taldabex.app.artisan.util.events.PPReloadUserPointEvent;
import com.taldabex.app.artisan.wxapi.WeixinHelper;

import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.layout_activity_share_red)
public class PPShareCommentActivity extends
        PPBaseActivity {

    /**
     * Built in afterViews and released in onDestroy; onDestroy calls it without a null check, so
     * it relies on afterViews having run first.
     */
    private WeixinHelper mWeixinHelper = null;

    /**
     * Taken from the "order_id" extra; stays null when the intent has no extras and is then put
     * into the request map as null.
     */
    private String mOrderId = null;

    @AfterViews
    void afterViews() {
        mWeixinHelper = new WeixinHelper(this);

        Intent intent = getIntent();
        Bundle extra = intent.getExtras();
        if (extra != null) {
            mOrderId = extra.getString("order_id");
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the helper built in afterViews before the base class tears the activity down.
        mWeixinHelper.unregWeixin();
        super.onDestroy();
    }

    @Click({R.id.button_cancel, R.id.button_share})
    void onButtonClickListener(View v) {
        // Both buttons share this handler; any other view id falls through the switch and does
        // nothing.
        switch (v.getId()) {
            case R.id.button_cancel:
                onBackPressed();
                break;

            case R.id.button_share:
                share();
                break;
        }
    }

    private void share() {
        // Without WeChat installed, nothing is sent to the server and only the install prompt is
        // shown.
        if (mWeixinHelper.checkInstall()) {
            // The dialog stays up until one of the two listener callbacks closes it.
            LoadingActivity.displayDialog(PPShareCommentActivity.this);

            HashMap<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("user_id", Common.gUser.user_id);
            paramMap.put("token", Common.gUser.token);
            // Credentials come from the global user set at sign-in or sign-up, so this screen
            // needs a signed-in user.
            paramMap.put("order_id", mOrderId);
            paramMap.put("share_type", "weixin");

            HttpConnection.postData(
                    HttpConnection.SERVER_URL
                            + HttpConnection.SHARE_COUPON_URL,
                    paramMap, PPShareCommentActivity.this,
                    new HttpConnection.OnConnectionListener() {
                        @Override
                        public void onSucceed(Object result) {

                            // Closed before the result check so the dialog goes away even when
                            // nothing is shared.
                            LoadingActivity.closeDialog();
                            if (result != null
                                    && "" != result) {
                                Util.log("Load nail schedule finish");
                                @SuppressWarnings("unchecked")
                                HashMap<String, String> detail = (HashMap<String, String>) result;
                                String url = detail.get("url");
                                String msg = detail.get("msg");

                                // The app icon drawable is reused as the share thumbnail and
                                // turned into bytes by ImageUtil.
                                Bitmap bitmap = ((BitmapDrawable) PPShareCommentActivity.this.getResources().getDrawable(R.drawable.icon)).getBitmap();
                                byte[] bitmapdata = ImageUtil.getBitmapByte(bitmap);
                                // The same msg text fills both of the first two arguments.
                                mWeixinHelper.shareToWeiXin(msg, msg, bitmapdata, url, false);

                                // Posted only after a non-empty success, so points are reloaded
                                // only when a share was attempted.
                                PPReloadUserPointEvent event = new PPReloadUserPointEvent();
                                PPBusProvider.getInstance().post(event);
                            }

                        }

                        @Override
                        public void onFail(String errorMsg, int errorCode) {

                            LoadingActivity.closeDialog();
                            // An expired sign-in gets no toast here; every other failure shows the
                            // server message and code, e.g. "…:timeout(500)".
                            if (errorCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED) {
                                Toast.makeText(getMySelf(), "获取分享信息失败:" + errorMsg + "(" + errorCode + ")", Toast.LENGTH_LONG).show();
                            }
                        }

                    });
        } else {
            Util.displayDialog("提示", "请安装微信客户端", getMySelf());
        }
    }

    /**
     * No paged list on this screen, so the base class hooks are left empty.
     */
    @Override
    protected void requestData(int page) {

    }

    @Override
    protected PPBaseAdapter getAdapter() {
        return null;
    }
}
