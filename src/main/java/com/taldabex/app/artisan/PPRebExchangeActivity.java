/*
 * Activity with an empty view setup and a private no-argument requestData that posts a mobile,
 * code and sid form, each set to an empty string, to the share-coupon endpoint while a loading
 * dialog is shown. On failure the dialog is closed and a toast shows the message and code; on
 * success the dialog is closed and the reply is not read.
 */
package com.taldabex.app.artisan;

import android.widget.Toast;

import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.ui.LoadingActivity;
import com.taldabex.app.artisan.util.HttpConnection;

import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

/**
 * 乐豆兑换
 */
@EActivity(R.layout.layout_activity_reb_exchange)
public class PPRebExchangeActivity extends PPBaseActivity {

    @Override
    protected PPBaseAdapter getAdapter() {
        return null;
    }

    @Override
    protected void requestData(int pageIndex) {
    }

    @AfterViews
    void afterViews(){
    }

    /**
     * 兑换乐豆
     */
    private void requestData(){
        // The dialog is opened before the post and closed in both callbacks, so neither outcome
        // leaves it on screen.
        LoadingActivity.displayDialog(this);
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("mobile", "");
        paramMap.put("code", "");
        paramMap.put("sid", "");
        // This overload takes no page index, so it is separate from the overridden
        // requestData(int), which does nothing.
        HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.SHARE_COUPON_URL, paramMap, this, new HttpConnection.OnConnectionListener() {
            @Override
            public void onSucceed(Object data) {
                LoadingActivity.closeDialog();
            }

            @Override
            public void onFail(String errorMsg, int errorCode) {
                LoadingActivity.closeDialog();
                Toast.makeText(PPRebExchangeActivity.this, "请求失败:"+errorMsg + "(" + errorCode + ")", Toast.LENGTH_LONG).show();
            }
        });
    }
}
