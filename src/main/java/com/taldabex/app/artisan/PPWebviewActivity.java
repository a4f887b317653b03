/*
 * Loads the "url" extra into a JavaScript-enabled WebView and intercepts every navigation: tel
 * links open the dialer, links on the jump host become in-app navigation driven by their scene_id,
 * and everything else loads in the same view. The share button sends that url, with the "title"
 * and "description" extras and the app icon, through WeixinHelper. Back walks web history first,
 * while close leaves at once. The helper exists only when a url extra was given, and it is
 * unregistered in onDestroy.
 */
package com.taldabex.app.artisan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.ui.PPsharePicker;
import com.taldabex.app.artisan.util.ImageUtil;
import com.taldabex.app.artisan.util.Util;
import com.taldabex.app.artisan.wxapi.WeixinHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.layout_activity_webview)
public class PPWebviewActivity extends PPBaseActivity {

    @ViewById(R.id.webview)
    WebView mWebView;

    /**
     * Created only alongside a loaded url; its registration is released in onDestroy.
     */
    private WeixinHelper mWeixinHelper = null;

    /**
     * Kept so the share handler can read title, description and url after loading.
     */
    private Bundle mExtra = null;

    @AfterViews
    void afterViews() {
        mWebView.getSettings().setJavaScriptEnabled(true);
        mExtra = getIntent().getExtras();
        if (mExtra != null) {
            String url = mExtra.getString("url");
            if (url != null) {
                mWeixinHelper = new WeixinHelper(this);
                mWebView.getSettings().setJavaScriptEnabled(true);
                // A wide viewport with overview mode zooms the page out to fit the screen width,
                // and single-column layout reflows text to that width.
                mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                mWebView.getSettings().setUseWideViewPort(true);
                mWebView.getSettings().setLoadWithOverviewMode(true);
                mWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        Toast.makeText(PPWebviewActivity.this, description, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                        // Returning false leaves every key event to the WebView.
                        return false;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning true below means the WebView never navigates on its own;
                        // ordinary links are loaded explicitly with loadUrl.
                        if (url.startsWith("tel:")) {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(intent);
                        } else if (url.startsWith("http://jump.app-host.example")) {
                            Util.log(url);
                            Uri uri = Uri.parse(url);
                            // scene_id chooses the app destination. A missing, empty or
                            // non-integer value ignores the link.
                            String scene_id = uri.getQueryParameter("scene_id");
                            if (!TextUtils.isEmpty(scene_id)) {
                                int sceneId;
                                try {
                                    sceneId = Integer.parseInt(scene_id);
                                } catch (NumberFormatException e) {
                                    // A non-numeric scene_id is consumed without any navigation.
                                    return true;
                                }
                                redirectTo(sceneId, uri);
                            }
                        } else {
                            view.loadUrl(url);
                        }
                        return true;
                    }
                });
                mWebView.loadUrl(url);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (mWeixinHelper != null) {
            mWeixinHelper.unregWeixin();
        }
        super.onDestroy();
    }

    /**
     * A negative type is ignored. Type 0 leaves this screen without stepping through web history,
     * and any positive type goes to PPActivityManager with the full uri. For example, scene_id=0
     * closes the page and scene_id=3 is handed on as 3.
     */
    private void redirectTo(int type, Uri uri) {
        if (type >= 0) {
            if (type == 0) {
                super.onBackPressed();
            } else {
                PPActivityManager.redirectTo(this, type, uri);
            }
        }
    }

    @Click({R.id.button_share, R.id.button_gaback,
            R.id.button_close, R.id.button_refresh})
    void onButtonClickListener(View view) {
        switch (view.getId()) {
            case R.id.button_share:
                PPsharePicker picker = new PPsharePicker();
                picker.displayAlert(getMySelf(), new PPsharePicker.OnSelectedListener() {

                    @Override
                    public void onSelected(String type) {
                        // The app icon's bitmap bytes serve as the share thumbnail.
                        Bitmap bitmap = ((BitmapDrawable) getResources()
                                .getDrawable(R.drawable.icon)).getBitmap();
                        byte[] bitmapdata = ImageUtil.getBitmapByte(bitmap);
                        String desc = mExtra.getString("description");
                        String title = mExtra.getString("title");
                        // The two share targets differ only in the final boolean passed to
                        // shareToWeiXin; both first check that the client is installed.
                        if ("weixin_friend".equals(type)) {
                            if (mWeixinHelper.checkInstall()) {
                                mWeixinHelper.shareToWeiXin(title, desc, bitmapdata, mExtra.getString("url"), true);
                            } else {
                                Util.displayDialog("提示", "请安装微信客户端", getMySelf());
                            }

                        } else if ("weixin_cycle".equals(type)) {
                            if (mWeixinHelper.checkInstall()) {
                                mWeixinHelper.shareToWeiXin(title, desc, bitmapdata, mExtra.getString("url"), false);
                            } else {
                                Util.displayDialog("提示", "请安装微信客户端", getMySelf());
                            }
                        } else if ("sina".equals(type)) {
                        }
                    }
                });
                break;
            case R.id.button_gaback:
                onBackPressed();
                break;
            case R.id.button_close:
                // Calls the superclass directly, closing the page while skipping the web-history
                // walk in onBackPressed.
                super.onBackPressed();
                break;
            case R.id.button_refresh:
                mWebView.reload();
                break;
            default:
                break;
        }
    }

    @Override
    protected PPBaseAdapter getAdapter() {
        return null;
    }

    @Override
    protected void requestData(int offset) {

    }

    @Override
    public void onBackPressed() {
        // Back steps through the page's own history before it leaves the activity.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
