/*
 * Robolectric end-to-end tests of account-service screens, checked against the backend reached
 * through the base's call helper. Each test makes a user, builds activities, taps views, and then
 * checks both the screen and the server's stored data through serverList. A screen started for a
 * result is built with openForResult, which records its request in the shared request field.
 * handBack must follow for that same screen, so only one such request can be pending at a time.
 * The ListView helpers skip header and footer rows, so indices count data rows only, and alerts
 * are read from Robolectric's record of the latest one shown.
 */
package com.taldabex.app.artisan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.Gazetteer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.taldabex.app.artisan.bean.PPUser;
import com.taldabex.app.artisan.util.HttpConnection;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zbar.lib.PPScanActivity;
import com.zbar.lib.encode.EncodingHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Account services: addresses, coupons, invite, feedback, messages, web pages, the QR scanner, route codes. */
public class ServiceJobsTest extends AppTestBase {

    /**
     * Intent of the screen last built by openForResult; handBack replies to it, and a second
     * openForResult before handBack replaces it.
     */
    private Intent request;

    /** Builds the screen the caller started for a result (remembers the request to hand the result back). */
    private <T extends Activity> T openForResult(Activity from, Class<T> cls) {
        // Drains started-for-result intents until one names cls, discarding any started earlier;
        // if the queue runs out first, the assert fails with the class name instead of a null
        // pointer.
        ShadowActivity.IntentForResult next;
        do {
            next = shadowOf(from).getNextStartedActivityForResult();
            assertNotNull("nothing started for result: " + cls.getSimpleName(), next);
        } while (!next.intent.getComponent().getClassName().equals(cls.getName()));
        request = next.intent;
        // The screen is built from the very intent the caller started, so it sees exactly the
        // extras the caller put in.
        return Robolectric.buildActivity(cls, next.intent).setup().get();
    }

    private void handBack(Activity caller, Activity done) {
        // Only a finishing screen has its final result; its code and intent are then delivered to
        // the caller paired with the recorded request.
        assertTrue(done.isFinishing());
        shadowOf(caller).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    private static int items(ListView list) {
        // Counts data rows only: an adapter of 4 with one header and one footer gives 2.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static View row(ListView list, int i) {
        // Index i is a data row, shifted past the headers; passing no recycled view makes the
        // adapter build a fresh row from its current data.
        return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
    }

    private static void tap(ListView list, int i) {
        // performItemClick takes the adapter position, so the header offset is added back and the
        // adapter's own id for that position is passed.
        int position = i + list.getHeaderViewsCount();
        list.performItemClick(row(list, i), position, list.getAdapter().getItemId(position));
        // A wait on an always-true condition is used only as a settle step after the click, before
        // the caller asserts.
        waitFor("tap", () -> true);
    }

    private static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String alertMessage() {
        // Null when no alert has been shown, so callers can compare it with a literal; the message
        // is turned into a String for that comparison.
        return alert() == null ? null : String.valueOf(shadowOf(alert()).getMessage());
    }

    private static PPMyActivity_ myTab(PPTabhostMainActivity_ tabs) {
        // Clicking the My tab makes the tab host create that tab's activity, which is then fetched
        // from the LocalActivityManager by its tag "my".
        click(tabs, R.id.main_tab_my);
        return (PPMyActivity_) tabs.getLocalActivityManager().getActivity("my");
    }

    /** The coupon screen's pages, in tab order (unused, expired). */
    @SuppressWarnings("unchecked")
    private static ListView couponPage(PPMyCouponsActivity_ coupons, int page) {
        try {
            // mViews is declared on PPMyCouponsActivity rather than on the underscore subclass, so
            // the field is looked up there; each page view holds its own list with id listview.
            Field views = PPMyCouponsActivity.class.getDeclaredField("mViews");
            views.setAccessible(true);
            return (ListView) ((List<View>) views.get(coupons)).get(page).findViewById(R.id.listview);
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field becomes an unchecked error, so the test fails at once.
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> serverList(String path, String key, PPUser user, String... more) {
        // args is the flat name/value list handed to call: user_id and token first, then the
        // caller's pairs; for example, more = {"stat", "12"} gives six entries.
        String[] args = new String[4 + more.length];
        args[0] = "user_id";
        args[1] = user.user_id;
        args[2] = "token";
        args[3] = user.token;
        System.arraycopy(more, 0, args, 4, more.length);
        // The reply is cast to a map and the list under key is returned; a key missing from the
        // reply gives null.
        return (List<Map<String, Object>>) ((HashMap<String, Object>) call(path, args)).get(key);
    }

    private static String decodeQr(Bitmap qr) throws Exception {
        // Copies the ARGB pixels row by row with stride w so ZXing can binarize and decode them;
        // decode throws when no code is found, which fails the test.
        int w = qr.getWidth(), h = qr.getHeight();
        int[] pixels = new int[w * h];
        qr.getPixels(pixels, 0, w, 0, 0, w, h);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))))
                .getText();
    }

    // ---------------------------------------------------------------- saved addresses

    @Test
    public void savedAddressesAddSetDefaultDelete() throws Exception {
        PPUser user = newUser();
        // Seeds one address directly on the server so the list screen starts with a row.
        call(HttpConnection.ADD_ADDRESSES_URL, "user_id", user.user_id, "token", user.token, "location", "天河城",
                "address", "天河路208号", "longitude", "113.3310", "latitude", "23.1375");
        // asked for twice at once (a sign-in's and a list's request): the list handed on holds the address once
        NailApplication app = (NailApplication) RuntimeEnvironment.getApplication();
        // This first request has no listener and is still pending when the second is made, so the
        // two requests overlap.
        app.requestFaverAddress(true, null);
        List<Object> handed = new ArrayList<>();
        app.requestFaverAddress(true, new NailApplication.OnRequestListener() {
            public void onFinish(Object obj) {
                handed.add(obj);
            }

            public void onFinish(Object obj, boolean nullResult) {
            }

            public void onFail(Object obj, int errorCode) {
            }
        });
        // Lets both replies arrive before reading what the listener received.
        waitForReplies();
        // handed.get(0) throws if the listener was never called, so this also checks that the
        // callback ran.
        assertEquals(1, ((List<?>) handed.get(0)).size());
        PPMyAddressesActivity_ list = start(PPMyAddressesActivity_.class);
        ListView rows = (ListView) list.findViewById(R.id.listview);
        waitFor("addresses", () -> items(rows) == 1);
        // Only the default address carries the bracketed prefix in its title.
        assertEquals("[默认地址] 天河城", text(row(rows, 0), R.id.title));

        // "+" opens the map; the first location fix is reverse-geocoded into the fields, OK saves it
        Gazetteer.add("花城汇", "花城大道88号", "广州市", 23.1190, 113.3240);
        // The place registered just above sits next to the fix delivered below, so reverse
        // geocoding finds it.
        click(list, R.id.add);
        PPAddAddressActivity_ add = openForResult(list, PPAddAddressActivity_.class);
        // the base's stand-in reset (after the app was made) stopped the app's location client: start it as onCreate did
        ((NailApplication) add.getApplication()).startLocation();
        // The fix is 0.0002 in latitude and 0.0003 in longitude from the registered place, with a
        // 30 m radius.
        BDLocation fix = new BDLocation();
        fix.setLatitude(23.1192);
        fix.setLongitude(113.3243);
        fix.setRadius(30f);
        LocationClient.deliver(fix);
        waitFor("geocoded fix", () -> "花城汇".equals(text(add, R.id.edit_location)));
        assertEquals("花城大道88号", text(add, R.id.edit_address));
        click(add, R.id.button_ok);
        waitFor("address added", () -> add.isFinishing());
        assertEquals("添加地址成功", toast());
        // Handing back the add screen's result makes the list screen reload; the new address comes
        // second because the first is still the default.
        handBack(list, add);
        waitFor("list reloaded", () -> items(rows) == 2);
        assertEquals("花城汇", text(row(rows, 1), R.id.title));

        // tap -> menu: make the new one the default
        tap(rows, 1);
        // In the row menu, item 0 makes the address the default and item 1 deletes it, as this
        // step and the next show.
        shadowOf(alert()).clickOnItem(0);
        // The wait requires both the count and the prefix moving to row 0, since the list reloads
        // after the change.
        waitFor("default moved", () -> items(rows) == 2 && text(row(rows, 0), R.id.title).equals("[默认地址] 花城汇"));
        assertEquals("设置默认地址成功", toast());
        // tap -> menu: delete the old one
        tap(rows, 1);
        shadowOf(alert()).clickOnItem(1);
        waitFor("deleted", () -> "删除地址成功".equals(toast()) && items(rows) == 1);
        // The server's copy must agree with the screen: one address, now default.
        List<Map<String, Object>> saved = serverList(HttpConnection.GET_MY_ADDRESSES_URL, "address", user);
        assertEquals(1, saved.size());
        assertEquals("花城汇", saved.get(0).get("location"));
        assertEquals("1", saved.get(0).get("is_default"));
        // The fix gave longitude 113.3243 but the stored value is 113.324, the registered place's
        // longitude; the saved point is the geocoded place, not the raw fix.
        assertEquals("113.324", saved.get(0).get("longitude"));
    }

    @Test
    public void addAddressNeedsAPointAndTakesLongPressOrSearch() throws Exception {
        PPUser user = newUser();
        PPAddAddressActivity_ add = start(PPAddAddressActivity_.class);
        click(add, R.id.button_ok);
        // With no point chosen, OK shows an alert instead of saving.
        assertEquals("地址不能为空", alertMessage());

        // a long press where nothing is known, then where a place is known
        MapView map = (MapView) add.findViewById(R.id.mapview);
        // No place is registered yet, so this long press geocodes to nothing and a toast says so.
        map.getMap().performMapLongClick(new LatLng(23.13, 113.32));
        waitFor("no place", () -> "抱歉，未能找到结果".equals(toast()));
        Gazetteer.add("体育西路站", "体育西路B出口", "广州市", 23.1380, 113.3210);
        Gazetteer.add("花城汇", "花城大道88号", "广州市", 23.1190, 113.3240);
        // This point is 0.0001 from the 体育西路站 entry and about 0.019 in latitude from 花城汇, so the
        // nearer entry fills the fields.
        map.getMap().performMapLongClick(new LatLng(23.1381, 113.3211));
        waitFor("long press geocoded", () -> "体育西路站".equals(text(add, R.id.edit_location)));

        // the location field opens the POI search; a picked place comes back into the fields
        click(add, R.id.edit_location);
        PPSearchAddressActivity_ search = openForResult(add, PPSearchAddressActivity_.class);
        EditText keyword = (EditText) search.findViewById(R.id.edit_search);
        keyword.setText("机场");
        // A keyword that matches no registered place gives the empty-result toast; 花城 then matches
        // exactly one place.
        waitFor("nothing found", () -> "检索结果为空".equals(toast()));
        keyword.setText("花城");
        ListView found = (ListView) search.findViewById(R.id.search_listview);
        waitFor("search result", () -> items(found) == 1);
        assertEquals("花城大道88号", text(row(found, 0), R.id.address));
        tap(found, 0);
        // handBack asserts that the search screen finished when its row was tapped.
        handBack(add, search);
        assertEquals("花城汇", text(add, R.id.edit_location));
        // the address as edited is what is saved, at the picked place
        ((EditText) add.findViewById(R.id.edit_address)).setText("花城大道88号2栋1201");
        click(add, R.id.button_ok);
        waitFor("added", () -> add.isFinishing());
        Map<String, Object> saved = serverList(HttpConnection.GET_MY_ADDRESSES_URL, "address", user).get(0);
        assertEquals("花城大道88号2栋1201", saved.get("address"));
        // The stored latitude 23.119 is the searched place's 23.1190, not the earlier long press
        // at 23.1381, so the pick replaced the long-press point.
        assertEquals("23.119", saved.get("latitude"));
    }

    // ---------------------------------------------------------------- coupons

    @Test
    public void myCouponsAndRedeemACode() throws Exception {
        PPUser user = newUser();
        PPMyCouponsActivity_ coupons = start(PPMyCouponsActivity_.class);
        // The page's list exists before its data loads, so it is fetched once and then polled.
        ListView unused = couponPage(coupons, 0);
        // A new user starts with two unused coupons.
        waitFor("unused coupons", () -> items(unused) == 2);
        assertEquals("美甲优惠券", text(row(unused, 0), R.id.title));
        assertEquals("[美甲]", text(row(unused, 0), R.id.type));
        assertEquals("[通用]", text(row(unused, 1), R.id.type));

        ((EditText) coupons.findViewById(R.id.edit_coupon)).setText("WELCOME50");
        click(coupons, R.id.exchange);
        waitFor("redeemed", () -> "兑换成功".equals(toast()) && items(unused) == 3);
        // The redeemed coupon is listed first, ahead of the two the user already had.
        assertEquals("全场通用券", text(row(unused, 0), R.id.title));
        // Whitespace is removed before comparing, so only the currency sign and the digits are
        // checked.
        assertEquals("￥50", text(row(unused, 0), R.id.price).replaceAll("\\s", ""));
        // The code field is cleared after a successful redemption.
        assertEquals("", text(coupons, R.id.edit_coupon));
        // The server also returns three coupons for this user after the redemption.
        assertEquals(3, serverList(HttpConnection.GET_COUPON_URL, "coupon", user, "stat", "12").size());

        // the expired page loads when shown: a new user has none
        ListView expired = couponPage(coupons, 1);
        // button_call_other shows the second page, whose list loads only when that page is shown.
        click(coupons, R.id.button_call_other);
        // The load counts as finished once the pull-to-refresh parent has an empty view set.
        waitFor("expired page", () -> ((in.srain.cube.views.ptr.PtrFrameLayout) expired.getParent()).getEmptyView() != null);
        assertEquals(0, items(expired));

        // the scan button asks the scanner for a result
        click(coupons, R.id.button_scan);
        // The scanner is started for a result with the scan request code and a from extra naming
        // the coupon screen.
        ShadowActivity.IntentForResult scan = shadowOf(coupons).getNextStartedActivityForResult();
        assertEquals(PPScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(Common.REQUEST_CODE_GET_SCAN_RESULT, scan.requestCode);
        assertEquals("PPMyCouponsActivity", scan.intent.getStringExtra("from"));
    }

    @Test
    public void couponCodeRulesAndCouponStates() throws Exception {
        newUser();
        PPMyCouponsActivity_ coupons = start(PPMyCouponsActivity_.class);
        waitFor("coupons", () -> items(couponPage(coupons, 0)) == 2);
        click(coupons, R.id.exchange);
        // An empty code is rejected on the screen with an alert title, and no toast appears.
        assertEquals("请输入合法兑换码", String.valueOf(shadowOf(alert()).getTitle()));
        assertNull(toast());
        ((EditText) coupons.findViewById(R.id.edit_coupon)).setText("NOSUCHCODE");
        // An unknown code goes to the server, is refused with a toast, and the list keeps its two
        // rows.
        click(coupons, R.id.exchange);
        waitFor("refused", () -> "兑换失败:兑换码无效".equals(toast()));
        assertEquals(2, items(couponPage(coupons, 0)));

        // the seeded user's expired coupon: failed-state image, price floor of the amount, category names
        signIn();
        // After signIn the coupon screen shows the seeded account's coupons.
        PPMyCouponsActivity_ seeded = start(PPMyCouponsActivity_.class);
        click(seeded, R.id.button_call_other);
        ListView expired = couponPage(seeded, 1);
        waitFor("expired coupons", () -> items(expired) > 0);
        View old = row(expired, 0);
        assertEquals("五月美甲券", text(old, R.id.title));
        assertEquals("[美甲,美足]", text(old, R.id.type));
        // The drawable is identified by the resource id it was created from.
        assertEquals(R.drawable.my_coupons_fail,
                shadowOf(((ImageView) old.findViewById(R.id.coupon_image)).getDrawable()).getCreatedFromResId());
    }

    // ---------------------------------------------------------------- invite

    @Test
    public void inviteShowsQrAndSharesToWeChat() throws Exception {
        PPUser user = newUser();
        PPInviteActivity_ invite = start(PPInviteActivity_.class);
        assertEquals("优惠码：" + user.invite_code, text(invite, R.id.textview_invite_code));
        // The QR image is read back as a bitmap and decoded, so the test checks its content rather
        // than its pixels.
        Bitmap qr = ((BitmapDrawable) ((ImageView) invite.findViewById(R.id.imageview_qrcode)).getDrawable()).getBitmap();
        assertEquals("http://jump.invite-app.example?scene_id=105&code=" + user.invite_code, decodeQr(qr));

        // Without this, sharing shows the install prompt instead, as the next test shows.
        WXAPIFactory.setWXAppInstalled(true);
        click(invite, R.id.button_share);
        click(dialog().findViewById(R.id.button_share_weixin_friend));
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
        // The friend button sends to a chat session; the other button, below, sends to the
        // timeline.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals(PPMyQRCodeActivity.SHARE_URL + user.invite_code, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        click(invite, R.id.button_share);
        click(dialog().findViewById(R.id.button_share_weixin_cycle));
        req = (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals(PPMyQRCodeActivity.SHARE_URL + user.invite_code, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
    }

    @Test
    public void shareWithoutWeChatAsksToInstallIt() throws Exception {
        newUser();
        PPInviteActivity_ invite = start(PPInviteActivity_.class);
        click(invite, R.id.button_share);
        click(dialog().findViewById(R.id.button_share_weixin_friend));
        // The alert message is the install prompt.
        assertEquals("请安装微信客户端", alertMessage());

        android.os.Bundle page = new android.os.Bundle();
        page.putString("url", "http://www.beautyapp.example/addOnService/index.html");
        page.putString("title", "增值服务");
        PPWebviewActivity_ web = start(PPWebviewActivity_.class, page);
        // The alert from the invite screen is kept so the check below can tell that the web page
        // raised a new one.
        AlertDialog before = alert();
        click(web, R.id.button_share);
        click(dialog().findViewById(R.id.button_share_weixin_cycle));
        assertTrue(alert() != before);
        assertEquals("请安装微信客户端", alertMessage());
        // Neither screen sent any share request.
        assertNull(WXAPIFactory.getLastRequest());
    }

    // ---------------------------------------------------------------- feedback

    @Test
    public void feedbackWithPhotoReloadsPoints() throws Exception {
        newUser();
        PPTabhostMainActivity_ tabs = start(PPTabhostMainActivity_.class);
        PPMyActivity_ my = myTab(tabs);
        // A new user has 0 points, and a successful feedback is expected to raise them to 5.
        waitFor("points shown", () -> "积分：0".equals(text(my, R.id.user_score)));
        click(my, R.id.button_feedback);
        PPFeedbackActivity_ feedback = startNext(tabs, PPFeedbackActivity_.class);
        click(feedback, R.id.button_submit);
        // Empty content is refused with a toast.
        assertEquals("亲，反馈内容不能为空喔～", toast());

        // a photo from the gallery fills the slot and a new empty slot appears
        click(feedback, R.id.feedback_img);
        // Item 1 of the photo menu picks from the gallery, started for a result.
        shadowOf(alert()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(feedback).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The screen names the file it expects through EXTRA_OUTPUT, and the test writes an image
        // there itself.
        File photo = new File(((Uri) pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Any valid bitmap will do; a 120 px QR code from the app's encoder is used as the
            // photo.
            EncodingHandler.createQRCode("photo", 120).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The returned intent carries no data, so the photo can only come from the file written
        // above.
        shadowOf(feedback).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        LinearLayout slots = (LinearLayout) feedback.findViewById(R.id.photo_container);
        assertNotNull(slots.getChildAt(0).getTag());
        // The filled slot gets a tag and a new empty slot is appended, making two children.
        assertEquals(2, slots.getChildCount());

        ((EditText) feedback.findViewById(R.id.feedback_content)).setText("希望增加周末夜间时段");
        click(feedback, R.id.button_submit);
        waitFor("feedback sent", () -> feedback.isFinishing());
        assertEquals("提交反馈成功", toast());
        // The My tab shows the new points without being reopened.
        waitFor("points reloaded", () -> "积分：5".equals(text(my, R.id.user_score)));
    }

    // ---------------------------------------------------------------- messages

    @Test
    public void readAMessageAndFollowItsLink() throws Exception {
        PPUser user = newUser();
        PPTabhostMainActivity_ tabs = start(PPTabhostMainActivity_.class);
        click(myTab(tabs), R.id.button_my_news);
        PPMyNewsActivity_ news = startNext(tabs, PPMyNewsActivity_.class);
        ListView rows = (ListView) news.findViewById(R.id.listview);
        // A new user has two messages: the welcome one is second and unread, with its red dot
        // visible.
        waitFor("messages", () -> items(rows) == 2);
        View welcome = row(rows, 1);
        assertEquals("欢迎加入", text(welcome, R.id.title));
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.red_dot).getVisibility());

        // Opening the message shows its detail, marks it read on the server and reloads the list.
        tap(rows, 1);
        PPNewsDetailActivity_ detail = startNext(news, PPNewsDetailActivity_.class);
        assertEquals("欢迎加入", text(detail, R.id.title));
        assertEquals("欢迎使用上门美妆服务，新人红包已放入您的账户。", text(detail, R.id.content));
        waitFor("marked read and list reloaded",
                () -> items(rows) == 2 && row(rows, 1).findViewById(R.id.red_dot).getVisibility() == View.INVISIBLE);
        // The other message stays unread.
        assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.red_dot).getVisibility());
        // The server now stores is_read as "1" for the second message.
        assertEquals("1", serverList(HttpConnection.GET_MESSAGE_URL, "message", user).get(1).get("is_read"));

        click(detail, R.id.button_show_detail);
        // The detail's button opens the coupon screen.
        assertEquals(PPMyCouponsActivity_.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    // ---------------------------------------------------------------- web pages

    @Test
    public void webPageRoutesAppLinksDialsAndShares() throws Exception {
        android.os.Bundle page = new android.os.Bundle();
        page.putString("url", "http://www.beautyapp.example/addOnService/index.html");
        page.putString("title", "增值服务");
        page.putString("description", "套餐说明");
        PPWebviewActivity_ web = start(PPWebviewActivity_.class, page);
        WebView view = (WebView) web.findViewById(R.id.webview);
        // The page loads the url from the bundle when the screen is created.
        assertEquals(page.getString("url"), shadowOf(view).getLastLoadedUrl());
        // The client is called directly, so routing is tested without real page loads.
        WebViewClient client = shadowOf(view).getWebViewClient();

        // A jump link with a scene id is handled in the app: it returns true and opens the
        // matching screen with its product_id extra.
        assertTrue(client.shouldOverrideUrlLoading(view, "http://jump.app-host.example?scene_id=104&product_id=201"));
        Intent next = shadowOf(web).getNextStartedActivity();
        assertEquals(PPArtistDetailActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals("201", next.getStringExtra("product_id"));
        client.shouldOverrideUrlLoading(view, "tel:4000000000");
        // A tel link opens the dialer with the number unchanged.
        next = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, next.getAction());
        assertEquals("tel:4000000000", next.getDataString());
        client.shouldOverrideUrlLoading(view, "http://www.beautyapp.example/more.html");
        // Any other link loads in the same view and starts nothing.
        assertEquals("http://www.beautyapp.example/more.html", shadowOf(view).getLastLoadedUrl());
        assertNull(shadowOf(web).getNextStartedActivity());

        WXAPIFactory.setWXAppInstalled(true);
        click(web, R.id.button_share);
        click(dialog().findViewById(R.id.button_share_weixin_friend));
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
        // The share takes its title and url from the bundle the page was opened with.
        assertEquals("增值服务", req.message.title);
        assertEquals(page.getString("url"), ((WXWebpageObject) req.message.mediaObject).webpageUrl);

        assertTrue(client.shouldOverrideUrlLoading(view, "http://jump.app-host.example?scene_id=next")); // no scene: ignored
        assertNull(shadowOf(web).getNextStartedActivity());
        client.shouldOverrideUrlLoading(view, "http://jump.app-host.example?scene_id=0");
        // Scene id 0 closes the page.
        assertTrue(web.isFinishing());
    }

    // ---------------------------------------------------------------- QR scanner

    @Test
    public void scanRedeemsACodeAndAnInviteLink() throws Exception {
        PPUser inviter = newUser();
        // The second user redeems the inviter's code, and it is the second user's coupons that are
        // checked at the end.
        PPUser user = newUser();
        PPMyCouponsActivity_ coupons = start(PPMyCouponsActivity_.class);
        ListView unused = couponPage(coupons, 0);
        waitFor("coupons", () -> items(unused) == 2);
        click(coupons, R.id.button_scan);
        // The code the camera should see is set before openForResult builds the scanner.
        cameraSees("LASH30");
        PPScanActivity scan = openForResult(coupons, PPScanActivity.class);
        waitFor("scanned", () -> scan.isFinishing());
        // The scanner finishes by itself and returns the raw text under "result".
        assertEquals("LASH30", shadowOf(scan).getResultIntent().getStringExtra("result"));
        handBack(coupons, scan);
        waitFor("redeemed", () -> "兑换成功".equals(toast()) && items(unused) == 3);
        assertEquals("美睫专享券", text(row(unused, 0), R.id.title));

        // from the My tab an invite link asks before redeeming
        PPTabhostMainActivity_ tabs = start(PPTabhostMainActivity_.class);
        // Scanning from the My tab goes through the tab host, and the scanned text is the share
        // url followed by the inviter's code.
        click(myTab(tabs), R.id.button_scan);
        cameraSees(PPMyQRCodeActivity.SHARE_URL + inviter.invite_code);
        startNext(tabs, PPScanActivity.class);
        // Before redeeming, a confirmation naming just the code is shown.
        waitFor("confirm", () -> ("是否兑换优惠码 " + inviter.invite_code + "？").equals(alertMessage()));
        // Clears earlier toasts so the wait below sees only this redemption's toast.
        ShadowToast.reset();
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("invite redeemed", () -> "兑换成功".equals(toast()));
        List<Map<String, Object>> mine = serverList(HttpConnection.GET_COUPON_URL, "coupon", user, "stat", "1");
        assertEquals("邀请好友现金券", mine.get(0).get("title"));
        // The first coupon returned for the user is the invite coupon, worth 100.
        assertEquals("100", mine.get(0).get("amount"));
    }

    // ---------------------------------------------------------------- route codes

    @Test
    public void redirectCodesOpenTheirScreens() throws Exception {
        PPAboutActivity_ host = start(PPAboutActivity_.class);
        // One link carries every parameter any route reads, and each route picks out only its own.
        Uri link = Uri.parse("http://jump.app-host.example?tag_id=7&label_id=8&title=秋冬&artisan_id=101"
                + "&product_id=201&order_id=O9&code=WELCOME50");
        // Each row holds a route code, the expected screen, and name/value pairs of string extras
        // to check.
        Object[][] routes = {
            {100, PPSigninActivity.class, new String[0]},
            {101, PPSelectNailActivity_.class, new String[] {"from", "tag_id", "tag_id", "7", "title_name", "秋冬"}},
            {102, PPSelectNailArtistActivity_.class, new String[] {"from", "label_id", "label_id", "8", "title_name", "秋冬"}},
            {103, PPNailActivity_.class, new String[] {"artisan_id", "101"}},
            {104, PPArtistDetailActivity_.class, new String[] {"product_id", "201"}},
            {106, PPOrderPayActivity_.class, new String[] {"from", "order", "order_id", "O9"}},
            {107, PPMyCouponsActivity_.class, new String[0]},
        };
        for (Object[] route : routes) {
            PPActivityManager.redirectTo(host, (Integer) route[0], link);
            // Each started intent is taken off the queue, so every route's check sees only its
            // own.
            Intent next = shadowOf(host).getNextStartedActivity();
            assertEquals("route " + route[0], ((Class<?>) route[1]).getName(), next.getComponent().getClassName());
            String[] extras = (String[]) route[2];
            // Extras are read in pairs; for example, {"artisan_id", "101"} checks that
            // getStringExtra("artisan_id") is "101".
            for (int i = 0; i < extras.length; i += 2) {
                assertEquals("route " + route[0], extras[i + 1], next.getStringExtra(extras[i]));
            }
        }
        // unknown or negative codes do nothing; 105 asks first and "取消" redeems nothing
        PPActivityManager.redirectTo(host, 108, link);
        PPActivityManager.redirectTo(host, -1, link);
        // Neither call started anything.
        assertNull(shadowOf(host).getNextStartedActivity());
        PPActivityManager.redirectTo(host, 105, link);
        assertEquals("是否兑换优惠码 WELCOME50？", alertMessage());
        // The negative button closes the confirmation without redeeming.
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("idle", () -> true);
        assertFalse(alert().isShowing());
        assertNull(shadowOf(host).getNextStartedActivity());
        // No redemption toast follows.
        assertNull(toast());
    }
}
