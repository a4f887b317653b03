/*
 * Drives the real account screens under Robolectric and checks each outcome in three places. These
 * are Common.gUser in memory, the serialized user in shared preferences, and the server's own
 * record read through GET_USER_INFO_URL. Users come from newUser, and Common.gUser is cleared when
 * a test needs a signed-out device. Replies arrive asynchronously, so results are awaited with
 * waitFor and toasts rather than read right after a click. Tab tests go through
 * PPTabhostMainActivity_ and read the my tab's child activity.
 */
package com.taldabex.app.artisan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.taldabex.app.artisan.bean.PPUser;
import com.taldabex.app.artisan.util.Base64;
import com.taldabex.app.artisan.util.HttpConnection;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.time.Duration;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/** The account: sign in, register, reset password, sign out (and forced sign-out), edit avatar and nickname, my summary. */
public class AccountJobsTest extends AppTestBase {

    /**
     * This counter is added to the clock, so two calls in the same microsecond still give
     * different numbers.
     */
    private static int sMobiles = 0;

    private static String freshMobile() {
        // The result is 135 followed by eight digits: clock plus counter, taken modulo 10^8 and
        // zero-padded. For example, a remainder of 4217 gives 13500004217, which has the 11 digits
        // the mobile check needs.
        return String.format("135%08d", (System.nanoTime() / 1000 + ++sMobiles) % 100000000L);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The message of the latest alert, which is then closed. */
    private static String alert() {
        // Each alert is dismissed here, so when a click shows no new dialog the latest one is
        // stale and the isShowing check fails.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * This drains the started-intents queue until an intent targets cls, consuming the ones it
     * inspects, so later calls see only intents started after the match.
     */
    private static boolean started(Activity from, Class<?> cls) {
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null;) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                return true;
            }
        }
        return false;
    }

    /** The user the next launch reads back (as NailApplication.loadPreference does). */
    private static PPUser storedUser() throws Exception {
        // Reads the Base64 string under PREFERENCE_KEY_USRR and deserializes it; a missing or
        // empty entry means no stored user and gives null.
        String saved = ((NailApplication) RuntimeEnvironment.getApplication()).getSharedPreferences()
                .getString(Common.PREFERENCE_KEY_USRR, "");
        return saved.isEmpty() ? null
                : (PPUser) new ObjectInputStream(new ByteArrayInputStream(Base64.decode(saved))).readObject();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> serverUser(PPUser user) {
        // Looks the user up by id and token, so a returned record shows the token is live.
        return (Map<String, String>) call(HttpConnection.GET_USER_INFO_URL, "user_id", user.user_id, "token", user.token);
    }

    /** A registered user who is not signed in on this device. */
    private static PPUser signedOutUser() {
        // Clearing Common.gUser after newUser leaves the account on the server but no user on this
        // device.
        PPUser user = newUser();
        Common.gUser = null;
        return user;
    }

    private static PPTabhostMainActivity_ myTab() {
        // What clicking the my tab does depends on Common.gUser: it shows the tab when signed in,
        // and starts sign-up while signed out.
        PPTabhostMainActivity_ tabs = start(PPTabhostMainActivity_.class);
        click(tabs, R.id.main_tab_my);
        return tabs;
    }

    private static Activity my(PPTabhostMainActivity_ tabs) {
        // The my tab's child activity, looked up by its tab tag.
        return tabs.getLocalActivityManager().getActivity("my");
    }

    // ---------------------------------------------------------------- sign in

    @Test
    public void signInFromMyTabStoresUserClosesAndOpensTab() throws Exception {
        PPUser known = signedOutUser();
        PPTabhostMainActivity_ tabs = myTab();
        // While signed out, the click leaves the home tab current and opens sign-up instead.
        assertEquals("home", tabs.mTabHost.getCurrentTabTag());
        PPSignupActivity signup = startNext(tabs, PPSignupActivity.class); // first time: sign up
        click(signup, R.id.button_signin); // "I have an account"
        // Sign-up finishes itself when switching to sign-in, so only the sign-in screen is left.
        assertTrue(signup.isFinishing());
        PPSigninActivity signin = startNext(signup, PPSigninActivity.class);
        type(signin, R.id.edit_username, known.mobile);
        type(signin, R.id.edit_password, PASSWORD);
        click(signin, R.id.button_signin);
        waitFor("signed in", signin::isFinishing);
        assertEquals("登录成功", toast());
        assertEquals(known.user_id, Common.gUser.user_id);
        // This shows the stored token is accepted by the server, not just copied.
        assertEquals(known.mobile, serverUser(Common.gUser).get("mobile")); // its token works
        assertEquals(known.user_id, storedUser().user_id);
        // After sign-in, the tab host switches to the my tab that was originally asked for.
        assertEquals("my", tabs.mTabHost.getCurrentTabTag());
        assertEquals(known.nickname, text(my(tabs), R.id.user_name));
    }

    @Test
    public void signInChecksFieldsAndPassword() {
        PPSigninActivity signin = start(PPSigninActivity.class);
        click(signin, R.id.button_signin);
        assertEquals("帐号和密码不能为空", alert());
        // A 10-digit number with a password gets past the empty check and fails the 11-digit
        // check.
        type(signin, R.id.edit_username, "1380013800");
        type(signin, R.id.edit_password, PASSWORD);
        click(signin, R.id.button_signin);
        assertEquals("请输入11位有效手机号码", alert());
        type(signin, R.id.edit_username, MOBILE);
        type(signin, R.id.edit_password, "654321");
        click(signin, R.id.button_signin);
        // The refusal arrives later as a toast with the server's code in parentheses, and the
        // screen stays open.
        waitFor("refusal", () -> "登录失败:手机号或密码错误(8)".equals(toast()));
        assertNull(Common.gUser);
        assertFalse(signin.isFinishing());
    }

    // ---------------------------------------------------------------- register

    @Test
    public void registerWithSmsCodeSignsIn() throws Exception {
        PPSignupActivity signup = start(PPSignupActivity.class);
        String mobile = freshMobile();
        type(signup, R.id.edit_username, mobile);
        click(signup, R.id.button_mobile_code);
        Button code = (Button) signup.findViewById(R.id.button_mobile_code);
        // The button is disabled and shows a countdown as soon as it is clicked, before the server
        // answers.
        assertFalse(code.isEnabled());
        assertTrue(code.getText().toString(), code.getText().toString().endsWith("秒后重新发送"));
        waitFor("code sent", () -> "获取验证码成功".equals(toast()));
        // The code the server sent to this mobile, read back through the server helper.
        type(signup, R.id.edit_mobile_code, server.lastSmsCode(mobile));
        type(signup, R.id.edit_password, PASSWORD);
        click(signup, R.id.button_siginup);
        waitFor("registered", signup::isFinishing);
        assertEquals("注册成功", toast());
        assertEquals(mobile, Common.gUser.mobile);
        assertEquals(mobile, storedUser().mobile);
        assertEquals(mobile, serverUser(Common.gUser).get("mobile"));
        // Signing in with the chosen password shows the server stored it.
        assertEquals(mobile, signIn(mobile, PASSWORD).mobile); // the password was taken
    }

    @Test
    public void registerChecksFieldsAndCode() throws Exception {
        PPSignupActivity signup = start(PPSignupActivity.class);
        // Sign-up checks run in a fixed order: mobile present, then password length, then mobile
        // length, then code length. For example, "12345" with no password fails the password check
        // before the mobile length check.
        click(signup, R.id.button_mobile_code);
        assertEquals("手机号不能为空", alert());
        click(signup, R.id.button_siginup);
        assertEquals("手机号不能为空", alert());
        type(signup, R.id.edit_username, "12345");
        click(signup, R.id.button_siginup);
        assertEquals("请输入6位以上的密码", alert());
        type(signup, R.id.edit_password, PASSWORD);
        click(signup, R.id.button_siginup);
        assertEquals("请输入11位有效手机号码", alert());
        type(signup, R.id.edit_username, freshMobile());
        click(signup, R.id.button_siginup);
        assertEquals("请输入4位手机验证码", alert());
        type(signup, R.id.edit_mobile_code, "0000"); // no code was sent to it
        click(signup, R.id.button_siginup);
        waitFor("wrong code", () -> "注册失败验证码错误或已过期(6)".equals(toast()));
        type(signup, R.id.edit_username, MOBILE); // already registered
        click(signup, R.id.button_mobile_code);
        waitFor("refused code", () -> "获取验证码失败:该手机号已注册(7)".equals(toast()));
        Button code = (Button) signup.findViewById(R.id.button_mobile_code);
        // After a refusal the button is enabled again with its first label, so the countdown was
        // cancelled.
        assertTrue(code.isEnabled());
        assertEquals("获取验证码", code.getText().toString());
        assertNull(Common.gUser);
        // asked again, and the screen is left before the refusal arrives
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        code.performClick();
        // The screen is destroyed while the request is pending, and the toast still appears, so
        // the reply is handled without the activity.
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(signup);
        waitForReplies();
        assertEquals("获取验证码失败:该手机号已注册(7)", toast());
    }

    // ---------------------------------------------------------------- forgotten / changed password

    @Test
    public void forgottenPasswordIsResetBySmsCode() throws Exception {
        PPUser user = signedOutUser();
        PPSigninActivity signin = start(PPSigninActivity.class);
        click(signin, R.id.button_forgot_password);
        PPChangePasswordActivity_ reset = startNext(signin, PPChangePasswordActivity_.class);
        assertEquals("忘记密码", text(reset, R.id.title));
        assertEquals(View.VISIBLE, reset.findViewById(R.id.edit_mobile).getVisibility());
        type(reset, R.id.edit_mobile, user.mobile);
        click(reset, R.id.button_mobile_code);
        waitFor("code sent", () -> "获取验证码成功".equals(toast()));
        type(reset, R.id.edit_mobile_code, server.lastSmsCode(user.mobile));
        type(reset, R.id.edit_password, "654321");
        click(reset, R.id.button_ok);
        waitFor("reset", reset::isFinishing);
        assertEquals("修改成功", toast());
        // The sign-in screen is still open underneath, so it is used again with the new password.
        type(signin, R.id.edit_username, user.mobile);
        type(signin, R.id.edit_password, "654321");
        click(signin, R.id.button_signin);
        waitFor("signed in with the new password", signin::isFinishing);
        assertEquals(user.user_id, Common.gUser.user_id);
    }

    @Test
    public void passwordChangeRulesAndSignedInChange() throws Exception {
        // With the "from" extra set to PPSigninActivity the screen runs in forgotten-password
        // mode, where the mobile field has to be filled.
        Bundle fromSignin = new Bundle();
        fromSignin.putString("from", "PPSigninActivity");
        PPChangePasswordActivity_ forgot = start(PPChangePasswordActivity_.class, fromSignin);
        click(forgot, R.id.button_mobile_code);
        assertEquals("手机号不能为空", alert());
        // With no mobile entered, OK checks the password length, while the code button checks the
        // mobile.
        click(forgot, R.id.button_ok);
        assertEquals("请输入6位以上的密码", alert());
        // Signed in, from the profile: the code goes to the account's own mobile.
        PPUser user = newUser();
        PPUserInfoActivity_ info = start(PPUserInfoActivity_.class);
        click(info, R.id.button_change_password);
        PPChangePasswordActivity_ change = startNext(info, PPChangePasswordActivity_.class);
        // The mobile field is hidden here because the code goes to the signed-in account's own
        // mobile.
        assertEquals(View.GONE, change.findViewById(R.id.edit_mobile).getVisibility());
        click(change, R.id.button_mobile_code);
        waitFor("code sent", () -> "获取验证码成功".equals(toast()));
        String code = server.lastSmsCode(user.mobile);
        // Picks a code that is sure to differ from the real one.
        type(change, R.id.edit_mobile_code, code.equals("0000") ? "1111" : "0000");
        type(change, R.id.edit_password, "654321");
        click(change, R.id.button_ok);
        waitFor("wrong code", () -> "修改失败:验证码错误或已过期(6)".equals(toast()));
        type(change, R.id.edit_mobile_code, code);
        click(change, R.id.button_ok);
        waitFor("changed", change::isFinishing);
        assertEquals("修改成功", toast());
        assertEquals(user.user_id, signIn(user.mobile, "654321").user_id);
    }

    // ---------------------------------------------------------------- sign out

    @Test
    public void signOutClearsUserAndReturnsHome() throws Exception {
        PPUser user = newUser();
        PPTabhostMainActivity_ tabs = myTab();
        assertEquals("my", tabs.mTabHost.getCurrentTabTag());
        click(my(tabs), R.id.button_userinfo);
        PPUserInfoActivity_ info = startNext(tabs, PPUserInfoActivity_.class);
        click(info, R.id.button_signout);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否退出登录？", shadowOf(confirm).getMessage().toString());
        // Confirming finishes the profile at once, but the user is cleared and the tab switched
        // later, so the test waits for them.
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(info.isFinishing());
        waitFor("signed out", () -> Common.gUser == null);
        assertEquals("home", tabs.mTabHost.getCurrentTabTag());
        assertNull(storedUser());
        assertEquals("", text(my(tabs), R.id.user_name));
        // The server no longer takes the token.
        int[] code = { -2 };
        HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.GET_USER_INFO_URL,
                new java.util.HashMap<String, String>(Map.of("user_id", user.user_id, "token", user.token)), info,
                new HttpConnection.OnConnectionListener() {
                    public void onSucceed(Object result) {
                        code[0] = 0;
                    }

                    public void onFail(String errorMsg, int errorCode) {
                        code[0] = errorCode;
                    }
                });
        waitFor("token check", () -> code[0] != -2);
        // A signed-out token is refused with code 99.
        assertEquals(99, code[0]);
    }

    @Test
    public void expiredTokenSignsOutAndAsksToSignIn() throws Exception {
        PPUser user = newUser();
        PPTabhostMainActivity_ tabs = myTab();
        waitForReplies(); // the tabs' own requests are answered while the token still lives
        call(HttpConnection.SIGNOUT_URL, "user_id", user.user_id, "token", user.token); // the token dies
        // Opening any new screen now sends a request with the dead token, which makes the app sign
        // out, show a toast and start sign-in from the tab host.
        PPCheckinActivity_ checkin = start(PPCheckinActivity_.class);
        waitFor("notice", () -> "登录已失效，请重新登录".equals(toast()));
        assertNull(Common.gUser);
        assertNull(storedUser());
        assertEquals("home", tabs.mTabHost.getCurrentTabTag());
        assertTrue(started(tabs, PPSigninActivity.class));
        assertEquals(checkin.getString(R.string.checkin_doing), text(checkin, R.id.textview_desc)); // no error shown
    }

    // ---------------------------------------------------------------- edit profile

    @Test
    public void nicknameChangeIsSavedOnServer() throws Exception {
        PPUser user = newUser();
        PPUserInfoActivity_ info = start(PPUserInfoActivity_.class);
        assertEquals(user.nickname, text(info, R.id.user_name));
        assertEquals(user.mobile, text(info, R.id.user_phone));
        click(info, R.id.button_nick);
        PPChangeUserNameActivity_ nick = startNext(info, PPChangeUserNameActivity_.class);
        type(nick, R.id.user_name, "小美");
        click(nick, R.id.button_save);
        waitFor("saved", nick::isFinishing);
        assertEquals("保存成功", toast());
        // The profile screen shows the new name after the editor saves, without being recreated.
        assertEquals("小美", text(info, R.id.user_name));
        assertEquals("小美", serverUser(user).get("nickname"));
    }

    /** The device's media store as far as a camera hand-off needs it: a scanned photo file keeps its path. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Every call is answered by wrapping the given path as a file Uri under EXTRA_STREAM; the
         * other operations return empty values.
         */
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void avatarFromCameraIsCroppedAndSaved() throws Exception {
        // Registers the provider under the media store authority, so the screen's calls to that
        // authority reach MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        PPUser user = newUser();
        PPUserInfoActivity_ info = start(PPUserInfoActivity_.class);
        click(info, R.id.button_logo);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 拍照
        ShadowActivity.IntentForResult camera = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The path comes from the camera intent's EXTRA_OUTPUT, so the test writes the file
        // exactly where the screen will read it.
        File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        ImageIO.write(new BufferedImage(480, 480, BufferedImage.TYPE_INT_RGB), "jpg", photo); // what the camera took
        shadowOf(info).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // Returning the crop result starts the upload.
        shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        waitFor("saved", () -> "保存成功".equals(toast()));
        // The photo file is deleted once the upload succeeds.
        assertFalse(photo.exists());
        String avatar = serverUser(user).get("avatar");
        assertTrue(avatar, avatar.contains("/static/u/"));
        // Common.gUser gets the server's avatar only after a reload, so the test waits for it.
        waitFor("reloaded", () -> avatar.equals(Common.gUser.avatar));
    }

    @Test
    public void nicknameMustChangeAndNotBeEmpty() {
        PPUser user = newUser();
        PPChangeUserNameActivity_ nick = start(PPChangeUserNameActivity_.class);
        type(nick, R.id.user_name, user.nickname);
        click(nick, R.id.button_save);
        // An unchanged name is rejected before the empty check is reached.
        assertEquals("信息没更改", alert());
        type(nick, R.id.user_name, "");
        click(nick, R.id.button_save);
        assertEquals("昵称不能为空", alert());
        assertFalse(nick.isFinishing());
        // Neither rejected save reached the server.
        assertEquals(user.nickname, serverUser(user).get("nickname"));
    }

    // ---------------------------------------------------------------- my summary

    @Test
    public void myTabShowsNameAndPointsFromServer() {
        PPUser user = newUser();
        call(HttpConnection.CHECKIN_URL, "user_id", user.user_id, "token", user.token); // 5 points on the server
        // The local copy still holds 0 until the tab fetches the points.
        assertEquals("0", user.user_point);
        Activity my = my(myTab());
        // The tab reloads from the server and updates both its label and Common.gUser.
        waitFor("points", () -> "积分：5".equals(text(my, R.id.user_score)));
        assertEquals(user.nickname, text(my, R.id.user_name));
        assertEquals("5", Common.gUser.user_point);
    }
}
