/*
 * Shows the signed-in user's avatar, nickname and phone from the shared Common.gUser record, and
 * routes its buttons to the address, nickname and password screens, to an avatar change, or to
 * sign-out. A new avatar comes either from the camera followed by a separate crop step, or from a
 * picker that crops as it picks. Both write to one fixed file on external storage. The decoded
 * bitmap is posted as Base64 along with the nickname, and the profile is then fetched again and
 * written back to Common.gUser and to persistent storage. The screen listens on the event bus
 * between afterViews and onDestroy, and on back it reports a successful save to its caller.
 */
package com.taldabex.app.artisan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.ui.LoadingActivity;
import com.taldabex.app.artisan.ui.RoundImageView;
import com.taldabex.app.artisan.util.Base64;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.ImageCacheUtil;
import com.taldabex.app.artisan.util.ImageUtil;
import com.taldabex.app.artisan.util.PPBaiduPushHelper;
import com.taldabex.app.artisan.util.PPBusProvider;
import com.taldabex.app.artisan.util.Util;
import com.taldabex.app.artisan.util.events.PPReloadUserInfoEvent;
import com.taldabex.app.artisan.util.events.PPSignoutEvent;

import java.io.File;
import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.layout_activity_user_info)
public class PPUserInfoActivity extends PPBaseActivity {

    @ViewById(R.id.user_logo)
    RoundImageView mUserLogo;

    @ViewById(R.id.user_name)
    TextView mUserName;

    @ViewById(R.id.user_phone)
    TextView mUserPhone;

    /**
     * Set once a new avatar bitmap has been decoded, so that save() goes ahead even when the
     * nickname is unchanged.
     */
    boolean mDataChanged = false;

    /**
     * Becomes true only after the server accepts a save; onBackPressed reads it to decide whether
     * to return RESULT_OK.
     */
    boolean mSaved = false;

    /**
     * Last decoded avatar; while it is non-null, save() sends it as the "avatar" field.
     */
    private Bitmap mSelectedLogo = null;

    /**
     * Address of the shared avater.jpg file, set before the camera or picker is launched and read
     * back in onActivityResult.
     */
    private Uri imageUri;

    /**
     * Request codes for onActivityResult: the camera result is chained into a crop request that
     * comes back as CROP_SMALL_PICTURE, while a CHOOSE_BIG_PICTURE result is used as it stands.
     */
    private final int TAKE_SMALL_PICTURE = 2; //本地拍照

    private final int CROP_SMALL_PICTURE = 3; //裁剪返回

    private final int CHOOSE_BIG_PICTURE = 5; //返回大图

    @AfterViews
    void afterViews() {
        // Registration is what lets onEvent receive reload events; it is undone in onDestroy.
        PPBusProvider.getInstance().register(this);
        mUserLogo.setRectAdius(Util.dp2px(this, 50));
        fillContent();
    }

    @Override
    public void onDestroy() {
        PPBusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    /**
     * Called for every event posted on the bus; only PPReloadUserInfoEvent redraws the screen.
     */
    public void onEvent(Object event) {
        if (event instanceof PPReloadUserInfoEvent) {
            fillContent();
        }
    }

    private void fillContent() {
        // Every displayed value is read from Common.gUser, so this must run only while a user is
        // signed in; the default avatar is passed for all three display-config slots.
        ImageCacheUtil.getInstance().displayImage(mUserLogo, Common.gUser.avatar,
                ImageCacheUtil
                        .getInstance()
                        .getDisplayConfig(R.drawable.default_avatar, R.drawable.default_avatar, R.drawable.default_avatar));
        mUserName.setText(Common.gUser.nickname);
        mUserPhone.setText(Common.gUser.mobile);
   }

    @Click({R.id.button_address,
            R.id.button_logo,
            R.id.button_nick,
            R.id.button_change_password,
            R.id.button_signout})
    void onButtonClickListener(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.button_address:
                showIntent(PPMyAddressesActivity_.class);
                break;
            case R.id.button_logo:
                changeLogo();
                break;
            case R.id.button_nick:
                showIntent(PPChangeUserNameActivity_.class);
                break;
            case R.id.button_change_password:
                showIntent(PPChangePasswordActivity_.class);
                break;
            case R.id.button_signout:
                // Sign-out needs confirmation: only the first listener calls onSignout, and the
                // second just closes the dialog.
                Util.displayDialog("提示", "是否退出登录？", this, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onSignout();
                    }
                }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Guarded against rapid repeat taps, and refused in two cases: when nothing changed (same
     * nickname as stored and no new avatar) or when the nickname is empty. For example, after an
     * avatar is picked mDataChanged is true, so the first check passes even with an identical
     * name.
     */
    private void save() {
        if (!Util.isFastDoubleClick()) {
            String name = mUserName.getText().toString();
            if (!mDataChanged && Common.gUser.nickname.equals(name)) {
                Util.displayDialog("提示", "信息没更改", getMySelf());
                return;
            }
            String username = mUserName.getText().toString();
            if (TextUtils.isEmpty(username)) {
                Util.displayDialog("提示", "昵称不能为空", getMySelf());
                return;
            }

            // The loading dialog is closed in both callbacks, whichever one the request ends in.
            LoadingActivity.displayDialog(this);
            HashMap<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("user_id", Common.gUser.user_id);
            paramMap.put("token", Common.gUser.token);
            paramMap.put("nickname", username);
            if (mSelectedLogo != null) {
                // Bitmap bytes from ImageUtil are Base64-encoded so the image can travel as a
                // plain string field in the form map.
                byte[] binary = ImageUtil.getBitmapByte(mSelectedLogo);
                String base64Str = Base64.encode(binary);
                paramMap.put("avatar", base64Str);
            }
            HttpConnection.postData(HttpConnection.SERVER_URL
                            + HttpConnection.EDIT_USER_INFO_URL,
                    paramMap, this, new HttpConnection.OnConnectionListener() {

                        @Override
                        public void onSucceed(Object result) {
                            LoadingActivity.closeDialog();
                            Toast.makeText(getMySelf(), "保存成功", Toast.LENGTH_SHORT).show();

                            // Set before the reload request, so a failed reload still lets back
                            // report the update.
                            mSaved = true;
                            reloadUserInfo();
                        }

                        @Override
                        public void onFail(String errorMsg, int errorCode) {
                            LoadingActivity.closeDialog();
                            // A sign-in-expired code gets no toast; every other failure shows the
                            // message and code.
                            if (errorCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED) {
                                Toast.makeText(getMySelf(),
                                        "保存失败:" + errorMsg + "(" + errorCode + ")",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }
    }

    /**
     * Fetches the profile again and copies only avatar and nickname into Common.gUser, then
     * persists it through the application and redraws. A null or empty result leaves everything
     * untouched, and a failure is only logged.
     */
    private void reloadUserInfo() {
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("user_id", Common.gUser.user_id);
        paramMap.put("token", Common.gUser.token);
        HttpConnection.postData(HttpConnection.SERVER_URL
                        + HttpConnection.GET_USER_INFO_URL,
                paramMap, this, new HttpConnection.OnConnectionListener() {

                    @Override
                    public void onSucceed(Object result) {
                        if (result == null || "" == result) {
                            return;
                        } else {
                            HashMap<String, String> user = (HashMap<String, String>) result;
                            Common.gUser.avatar = user.get("avatar");
                            Common.gUser.nickname = user.get("nickname");
                            ((NailApplication) getApplication()).saveUser(Common.gUser);
                            fillContent();
                        }
                    }

                    @Override
                    public void onFail(String errorMsg, int errorCode) {
                        Util.log("保存失败:" + errorMsg + "(" + errorCode + ")");
                    }
                });
    }

    private void changeLogo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getMySelf());
        // Item index 0 opens the camera and 1 opens the picker; index 2 (cancel) only dismisses.
        builder.setItems(new CharSequence[]{"拍照", "从相片中选择", "取消"}, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == 0) {
                    takePhoto();
                } else if (which == 1) {
                    getPhoto();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onBackPressed() {
        if (mSaved) {
            Bundle extra = new Bundle();
            extra.putBoolean("update info", true);
            Intent intent = new Intent();
            intent.putExtras(extra);
            // When this activity is hosted inside a parent, the result has to be set on the parent
            // for the caller to receive it.
            if (this.getParent() == null) {
                this.setResult(RESULT_OK, intent);
            } else {
                this.getParent().setResult(RESULT_OK, intent);
            }
        }
        super.onBackPressed();
    }

    /**
     * This screen has no list, so there is no adapter and no paged data to request.
     */
    @Override
    protected PPBaseAdapter getAdapter() {
        return null;
    }

    @Override
    protected void requestData(int offset) {
    }

    /**
     *  拍照
     */
    private void takePhoto(){
        Intent cropIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(Environment.getExternalStorageDirectory(), "avater.jpg");
        // imageUri keeps the file the camera writes to, so that the crop step in onActivityResult
        // can read it.
        imageUri = Uri.fromFile(file);

        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("outputX", 240);
        cropIntent.putExtra("outputY", 240);
        cropIntent.putExtra("return-data", false);
        cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        cropIntent.putExtra("noFaceDetection", true);

        startActivityForResult(cropIntent, TAKE_SMALL_PICTURE);
    }

    private void getPhoto(){
        // The picker is asked to crop to a 240×240 square JPEG written into the same fixed file,
        // rather than returning the data inline.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        File file = new File(Environment.getExternalStorageDirectory(), "avater.jpg");
        imageUri = Uri.fromFile(file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        intent.setType("image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 240);
        intent.putExtra("outputY", 240);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, CHOOSE_BIG_PICTURE);
    }

    /**
     * Input and output share one uri, so the cropped image overwrites the photo in place; the
     * result comes back under requestCode.
     */
    private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode){
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, requestCode);
    }

    /**
     * Any failure to load returns null, which callers treat as "no new avatar".
     */
    private Bitmap decodeUriAsBitmap(Uri uri){
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

    /**
     * Deletes the temporary avatar file; called when a result is cancelled and after a decode has
     * been attempted.
     */
    private void clearCache(){
        File file = new File(Environment.getExternalStorageDirectory(), "avater.jpg");
        if(file.exists()) {
            file.delete();
        }
    }

    /**
     * Clears both the in-memory and the persisted user, then posts PPSignoutEvent so that other
     * listeners can react.
     */
    private void deleteUserData() {
        Common.gUser = null;
        ((NailApplication) getApplication()).saveUser(null);
        PPBusProvider.getInstance().post(new PPSignoutEvent());
    }

    /**
     * 退出登录
     */
    private void onSignout() {
        LoadingActivity.displayDialog(this);
        // When push is bound, the device is unregistered using the channel_id and user_id stored
        // in default preferences, and the push service is stopped before the server sign-out.
        if (Util.hasBind(getApplicationContext())) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String channelId = sp.getString("channel_id", "");
            String uid = sp.getString("user_id", "");
            PPBaiduPushHelper.deletePush(getApplicationContext(), uid, channelId);
            PushManager.stopWork(getApplicationContext());
        }
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("user_id", Common.gUser.user_id);
        paramMap.put("token", Common.gUser.token);
        HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.SIGNOUT_URL, paramMap, this,
                new HttpConnection.OnConnectionListener() {

                    @Override
                    public void onSucceed(Object result) {
                        LoadingActivity.closeDialog();
                        Util.log("退出登录成功");
                        // Local user data is removed whether the server call succeeds or fails, so
                        // sign-out always completes on the device.
                        deleteUserData();
                    }

                    @Override
                    public void onFail(String errorMsg, int errorCode) {
                        LoadingActivity.closeDialog();
                        Util.log("退出登录失败:" + errorMsg + "(" + errorCode + ")");
                        deleteUserData();
                    }
                });
        // Runs right after the request is queued, without waiting for either callback.
        onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Any non-OK result, such as a cancel, removes the temporary file and ignores the request
        // code.
        if(resultCode != RESULT_OK) {
            clearCache();
            return;
        }
        switch(requestCode){
            case TAKE_SMALL_PICTURE:
                if(imageUri != null) {
                    // The camera photo goes through a separate 240×240 crop whose result returns
                    // as CROP_SMALL_PICTURE.
                    cropImageUri(imageUri, 240, 240, CROP_SMALL_PICTURE);
                }
                break;
            case CROP_SMALL_PICTURE:
                if(imageUri != null){
                    // The cropped image is shown and saved straight away; the temporary file is
                    // then removed whether or not decoding succeeded.
                    mSelectedLogo = decodeUriAsBitmap(imageUri);
                    mDataChanged = true;
                    if(mSelectedLogo != null){
                        mUserLogo.setImageBitmap(mSelectedLogo);
                        save();
                    }
                    clearCache();
                }
                break;
            case CHOOSE_BIG_PICTURE:
                if(imageUri != null){
                    // The picked image is already cropped, so it is decoded, shown and saved
                    // straight away; one that fails to decode keeps the current avatar.
                    mSelectedLogo = decodeUriAsBitmap(imageUri);
                    // A picker that ignores the crop and output extras hands back the picked image's address.
                    if(mSelectedLogo == null && data != null && data.getData() != null)
                        mSelectedLogo = decodeUriAsBitmap(data.getData());
                    // Decoding has already been attempted from both sources, so the file is no
                    // longer needed.
                    clearCache();
                    if(mSelectedLogo != null){
                        mUserLogo.setImageBitmap(mSelectedLogo);
                        mDataChanged = true;
                        save();
                    }
                }
                break;
            default:
                break;
        }
    }
}
