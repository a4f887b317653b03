/*
 * Shows the user's avatar, nickname and points at the top of a menu and opens the screen for each
 * menu button. fillcontent draws either the signed-out or signed-in header; when signed in,
 * reloadUserPoint fetches the profile from the server, writes it into Common.gUser, saves it and
 * redraws the name and points. Sign-in, sign-out and user-info reload events from the bus, and an
 * OK return from the user-info screen, all refresh the header. Two dialogs offer to call the
 * service phone number.
 */
package com.taldabex.app.artisan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.ui.RoundImageView;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.ImageCacheUtil;
import com.taldabex.app.artisan.util.PPBusProvider;
import com.taldabex.app.artisan.util.Util;
import com.taldabex.app.artisan.util.events.PPReloadUserInfoEvent;
import com.taldabex.app.artisan.util.events.PPSigninEvent;
import com.taldabex.app.artisan.util.events.PPSignoutEvent;
import com.zbar.lib.PPScanActivity;

import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * This class displays the user's profile and account options.
 *
 */
@EActivity(R.layout.layout_activity_my)
public class PPMyActivity extends PPBaseActivity {
    @ViewById(R.id.user_logo)
    RoundImageView mUserLogo;

    @ViewById(R.id.user_name)
    TextView mUserName;

    @ViewById(R.id.user_score)
    TextView mUserScore;

    /**
     * Call when a menu button on this page is clicked.
     */
    @Click({R.id.button_userinfo, R.id.button_setting, R.id.button_call_nail, R.id.button_my_orders, R.id.button_my_news,
            R.id.button_my_collection, R.id.button_my_coupon, R.id.button_iam_nail, R.id.button_invite,
            R.id.button_feedback,R.id.button_scan})
    void onButtonClickListener(View v) {
        // Profile editing is opened for a result so the header refreshes on return; the other
        // buttons open their screens with no extras.
        switch (v.getId()) {
            case R.id.button_userinfo:
                showIntentForResult(PPUserInfoActivity_.class, Common.REQUEST_CODE_UPDATE_USERINFO);
                break;
            case R.id.button_setting:
                showSetting();
                break;
            case R.id.button_call_nail:
                callServices();
                break;
            case R.id.button_my_orders:
                showIntent(PPOrderActivity_.class);
                break;
            case R.id.button_my_news:
                showIntent(PPMyNewsActivity_.class);
                break;
            case R.id.button_my_collection:
                showIntent(PPMyCollectionActivity_.class);
                break;
            case R.id.button_my_coupon:
                showIntent(PPMyCouponsActivity_.class);
                break;
            case R.id.button_iam_nail:
                showIAmNail();
                break;
            case R.id.button_invite:
                showIntent(PPInviteActivity_.class);
                break;
            case R.id.button_feedback:
                showIntent(PPFeedbackActivity_.class);
                break;
            case R.id.button_scan:
                showIntent(PPScanActivity.class);
                break;
        }
    }

    /**
     * After prepare finished.
     */
    @AfterViews
    void afterViews() {
        // Corner radius of 60 dp, converted to pixels for this screen.
        mUserLogo.setRectAdius(Util.dp2px(this, 60.0F));
        // The header is drawn before bus registration; onDestroy unregisters.
        fillcontent();
        PPBusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        PPBusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    protected PPBaseAdapter getAdapter() {
        // This screen has no list, so there is no adapter and requestData does nothing.
        return null;
    }

    @Override
    protected void requestData(int start) {
    }

    private void fillcontent() {
        // Signed out shows the default avatar, an empty name and no points. Points are fetched only
        // when a user exists, since reloadUserPoint reads Common.gUser.
        if (Common.gUser == null) {
            mUserLogo.setImageResource(R.drawable.default_avatar);
            mUserName.setText("");
            mUserScore.setText("");
        } else {
            ImageCacheUtil.getInstance().displayImage(mUserLogo, Common.gUser.avatar,
                    ImageCacheUtil.getInstance().getDisplayConfig(R.drawable.default_avatar,
                            R.drawable.default_avatar, R.drawable.default_avatar));
            mUserName.setText(Common.gUser.nickname);
            reloadUserPoint();
        }
    }

    /**
     * Get new usr's point from server.
     */
    public void reloadUserPoint() {
        // Common.gUser must be non-null, since user_id and token are read before the request.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", Common.gUser.user_id);
        params.put("token", Common.gUser.token);
        HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.GET_USER_INFO_URL, params, this,
                new HttpConnection.OnConnectionListener() {
                    @Override
                    public void onSucceed(Object data) {
                        // Six profile fields are overwritten from the response, and keys it lacks
                        // become null; the user is saved, then name and points redrawn. The avatar
                        // image is redrawn only by the next fillcontent. A failure changes
                        // nothing.
                        if (data != null && data != "") {
                            HashMap<String, String> user = (HashMap<String, String>) data;
                            Common.gUser.user_point = user.get("user_point");
                            Common.gUser.invite_code = user.get("invite_code");
                            Common.gUser.avatar = user.get("avatar");
                            Common.gUser.mobile = user.get("mobile");
                            Common.gUser.is_exp = user.get("is_exp");
                            Common.gUser.nickname = user.get("nickname");
                            ((NailApplication) getApplication()).saveUser(Common.gUser);
                            mUserName.setText(Common.gUser.nickname);
                            mUserScore.setText("积分：" + Common.gUser.user_point);
                        }
                    }

                    @Override
                    public void onFail(String msg, int errorCode) {

                    }
                });
    }

    /**
     * Cancel only dismisses; OK dismisses and then places a direct call to the service number, and
     * any exception from starting the call shows a toast instead.
     */
    private void showIAmNail() {
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.layout_activity_iam_nail, null);
        Button buttonCancel = (Button) view.findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        Button buttonOk = (Button) view.findViewById(R.id.button_ok);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                try {
                    String uri = Common.SERVICES_PHONE_NUMBER;
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + uri));
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getMySelf(), "电话服务不存在", Toast.LENGTH_LONG).show();
                }
            }
        });
        dlg.show();
        // The content is set after show, because an AlertDialog installs its own layout when first
        // shown and would replace a view set earlier.
        dlg.setContentView(view);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // The window's current attributes are copied so that only the gravity changes, to center.
        lp.copyFrom(dlg.getWindow().getAttributes());
        lp.gravity = Gravity.CENTER;
        dlg.getWindow().setAttributes(lp);
    }

    private void callServices() {
        // The first listener places the call with the same toast fallback as showIAmNail; the
        // second only dismisses.
        Util.displayDialog(null, "咨询投诉，美妆师应聘可拨打客服电话", this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    String uri = Common.SERVICES_PHONE_NUMBER;
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + uri));
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getMySelf(), "电话服务不存在", Toast.LENGTH_LONG).show();
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    private void showSetting() {
        showIntent(PPSettingActivity_.class);
    }

    public void onEvent(Object event) {
        if (event instanceof PPSignoutEvent) {
            ((PPTabhostMainActivity_) getParent()).onEvent(event);
            fillcontent();
        } else if (event instanceof PPSigninEvent) {
            fillcontent();
        } else if (event instanceof PPReloadUserInfoEvent) {
            fillcontent();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refreshes only when the user-info screen returned OK.
        if (resultCode == RESULT_OK && requestCode == Common.REQUEST_CODE_UPDATE_USERINFO) {
            fillcontent();
        }
    }
}
