/*
 * Drives screens that no other screen starts by launching them with their intents through the
 * AppTestBase helpers (start, awaitStart, click, waitFor, dialog, toast), then checks what they
 * show and what they send to the test server. The on-call tests pick a place by long-pressing the
 * map, then follow the waiting screen's countdown and its polls of the server. The order-form
 * tests walk from product to confirmation to payment and read the stored order back from the
 * server. A last test reads every activity declared in the manifest and opens each one with the
 * extras that extrasFor builds. The signed-in user, the Gazetteer place table and the server clock
 * are shared, and each test sets up the part it needs.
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
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.Gazetteer;
import com.taldabex.app.artisan.bean.PPNail;
import com.taldabex.app.artisan.bean.PPProduct;
import com.taldabex.app.artisan.bean.PPUser;
import com.taldabex.app.artisan.ui.WaitingDialogActivity;
import com.taldabex.app.artisan.util.HttpConnection;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Screens of another version that nothing starts: opened by their intents, they still do their jobs. */
public class OtherScreensTest extends AppTestBase {

    /**
     * Reads the message through the Robolectric shadow; a dialog that is not an AlertDialog fails
     * the cast.
     */
    private static String message(Dialog alert) {
        return shadowOf((AlertDialog) alert).getMessage().toString();
    }

    /**
     * Collects the display name of each adapter item in adapter order: nickname for a PPNail,
     * product_name for anything else, skipping null items. An item of any other type throws
     * ClassCastException.
     */
    private static List<String> names(AdapterView<?> list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item != null) {
                out.add(item instanceof PPNail ? ((PPNail) item).nickname : ((PPProduct) item).product_name);
            }
        }
        return out;
    }

    /** Long-presses the on-call map at a place of the gazetteer and waits for it in the fields. */
    private static void pressPlace(PPCallActivity_ call, String name, String address, double lat, double lng) {
        Gazetteer.add(name, address, "广州市", lat, lng);
        // Presses 0.0002 degrees north-east of the stored place rather than on it, so the match
        // depends on the screen's nearby lookup and not on exact coordinates.
        call.mMapView.getMap().performMapLongClick(new LatLng(lat + 0.0002, lng + 0.0002));
        // The lookup answers asynchronously, so the test waits on the location field first; the
        // address is checked only after the name has arrived.
        waitFor("place " + name, () -> name.equals(text(call, R.id.edit_location)));
        assertEquals(address, text(call, R.id.edit_address));
    }

    // ---------------------------------------------------------------- on call (PPCallActivity, PPCallNailActivity)

    @Test
    public void onCallFreeArtisansNearThePlaceAnswerAndAreListed() throws Exception {
        // This must run before start, so the screen opens with no fix.
        LocationClient.deliver(null); // no fix yet: the place is picked on the map
        signIn();
        PPCallActivity_ call = start(PPCallActivity_.class);
        // The hint toast appears on opening, before any press.
        assertEquals("长按可以选中目标地点", toast());
        click(call, R.id.button_select_nail);
        // Pressing select before a place is chosen shows the empty-address alert instead of moving
        // on.
        assertEquals("地址不能为空", message(dialog()));

        pressPlace(call, "花城汇", "花城大道88号", 23.1190, 113.3240);
        click(call, R.id.button_select_nail);
        PPCallNailActivity_ waiting = awaitStart(call, PPCallNailActivity_.class);
        assertEquals("花城汇", waiting.getIntent().getStringExtra("location"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(116, waiting.mProgressView.getProgress()); // the countdown ring: 120, then one step a second
        // request_id stays empty while no artisan has answered.
        assertEquals("", text(waiting, R.id.request_id));

        server.advanceClock(1); // a while later the artisans have answered; the next poll finds them
        PPSelectNailActivity_ list = awaitStart(waiting, PPSelectNailActivity_.class);
        // Once answers arrive, the waiting screen writes the count into request_id and finishes
        // itself as it starts the list.
        assertEquals("3位技师等待为您服务", text(waiting, R.id.request_id));
        assertTrue(waiting.isFinishing());
        // within 5 km of the place and free, nearest first; 李娜 is 6 km away
        waitFor("those who answered", () -> names(list.mListView).equals(Arrays.asList("王小美", "张婷", "陈静")));
        // The first row is the nearest artisan, with the distance shown in kilometres to one
        // decimal.
        assertEquals("距离1.1公里", text(list.mListView.getChildAt(0), R.id.nail_distance));
    }

    @Test
    public void onCallNobodyNearCountsDownToTheHotline() throws Exception {
        LocationClient.deliver(null); // no fix yet: the place is picked on the map
        signIn();
        PPCallActivity_ call = start(PPCallActivity_.class);
        pressPlace(call, "长隆", "汉溪大道", 23.0050, 113.3300);
        click(call, R.id.button_select_nail);
        PPCallNailActivity_ waiting = awaitStart(call, PPCallNailActivity_.class);
        server.advanceClock(1); // those who would answer have done so: nobody within 5 km
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(118));
        assertEquals(1, waiting.mProgressView.getProgress());
        // At progress 1 the countdown has not ended, so no dialog is up yet; the alert comes only
        // on the final step.
        assertNull(dialog());
        waitFor("end of the countdown", () -> dialog() != null && dialog().isShowing());
        assertEquals("附近美妆师比较忙，是否需要联系客服帮忙下单？", message(dialog()));
        // The loop has no body: each check of the condition removes one started intent, so the
        // next intent read is the one the button sends.
        while (shadowOf(waiting).getNextStartedActivity() != null) { // the loading spinners started so far
        }
        click(((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEGATIVE)); // 联系客服
        Intent phone = shadowOf(waiting).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, phone.getAction());
        // The number comes from Common.SERVICES_PHONE_NUMBER and is dialled directly through
        // ACTION_CALL.
        assertEquals("tel:" + Common.SERVICES_PHONE_NUMBER, phone.getDataString());
    }

    // ---------------------------------------------------------------- old order form (PPOrderDetailActivity, PPOrderConfirmActivity)

    @Test
    public void oldOrderFormBooksAProductWithACoupon() throws Exception {
        PPUser me = newUser();
        Bundle extras = new Bundle();
        extras.putString("product_id", "201");
        // Only the product id is passed; the form loads the product and its artisan from the
        // server.
        PPOrderDetailActivity_ form = start(PPOrderDetailActivity_.class, extras);
        waitFor("product and artisan", () -> "王小美".equals(text(form, R.id.nail_name)));
        assertEquals("法式美甲", text(form, R.id.product_name));
        assertEquals("￥88.00", text(form, R.id.product_price));
        click(form, R.id.button_confirm);
        // Confirming without a date shows the date prompt before anything else is checked.
        assertEquals("请选择预订日期", message(dialog()));

        // time from the artisan's schedule (tomorrow, the first free hour), place from the search screen
        click(form, R.id.button_my_2);
        // The dialog is checked for the grid so that an earlier dialog is not taken for the
        // schedule.
        waitFor("schedule", () -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.gridView) != null);
        Dialog picker = dialog();
        // date2 is the second date button, tomorrow in the schedule.
        click(picker.findViewById(R.id.date2));
        GridView hours = picker.findViewById(R.id.gridView);
        int free = 0;
        // Steps to the first enabled cell, since disabled cells cannot be picked. This assumes at
        // least one free hour; otherwise the loop runs past the end of the adapter.
        while (!hours.getAdapter().isEnabled(free)) {
            free++;
        }
        String hour = (String) hours.getItemAtPosition(free);
        hours.performItemClick(null, free, 0);
        // The time field ends with the chosen hour followed by ":00".
        assertTrue(text(form, R.id.order_time).endsWith(" " + hour + ":00"));
        // The place is added before the search opens, so typing the search text finds exactly this
        // one match.
        Gazetteer.add("天河城", "天河路208号", "广州市", 23.1375, 113.331);
        click(form, R.id.button_my_3);
        PPSearchAddressActivity_ search = awaitStart(form, PPSearchAddressActivity_.class);
        ((EditText) search.findViewById(R.id.edit_search)).setText("天河");
        AdapterView<?> places = search.findViewById(R.id.search_listview);
        waitFor("places", () -> places.getCount() == 1);
        places.performItemClick(null, 0, 0);
        // Robolectric does not hand the search screen's result back by itself, so the result is
        // delivered to the form here with the search screen's result code and intent.
        shadowOf(form).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());

        click(form, R.id.button_confirm);
        PPOrderConfirmActivity_ confirm = awaitStart(form, PPOrderConfirmActivity_.class);
        assertEquals(me.nickname, text(confirm, R.id.order_user_name));
        assertEquals(me.mobile, text(confirm, R.id.order_phone));
        assertEquals(text(form, R.id.order_time), text(confirm, R.id.order_time));
        // The confirmation screen asks for coupons when it opens; the label changes once some are
        // found.
        waitFor("coupons", () -> "有可用优惠券".equals(text(confirm, R.id.coupon)));
        click(confirm, R.id.button_coupon);
        click(dialog().findViewById(R.id.button_date_ok)); // the coupon wheel's first row
        assertEquals("美甲优惠券(20)", text(confirm, R.id.coupon));
        // 88.00 minus the coupon's 20 gives the ￥68.00 shown.
        assertEquals("￥68.00", text(confirm, R.id.product_price));
        ((EditText) confirm.findViewById(R.id.order_address)).setText("天河路208号3楼"); // the floor added by hand

        click(confirm, R.id.button_confirm);
        assertEquals("是否确认订单?", message(dialog()));
        click(((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        // After the confirm, the order is created on the server, then the ten-minute payment
        // notice appears.
        waitFor("order created", () -> message(dialog()).equals("请在十分钟内支付订单,否则会自动取消订单."));
        click(((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        String orderId = awaitStart(confirm, PPOrderPayActivity_.class).getIntent().getStringExtra("order_id");
        // The id passed to the payment screen must be the last order the server holds for this
        // user's mobile.
        assertEquals(server.lastOrderId(me.mobile), orderId);
        Map<String, Object> order = server.orderInfo(orderId);
        // The server stores the amount paid and the coupon deduction apart, together with the
        // chosen hour and the edited address.
        assertEquals("68.00", order.get("amount_rmb"));
        assertEquals("20.00", order.get("amount_coupon"));
        assertEquals(hour, order.get("book_hour"));
        assertEquals("天河路208号3楼", order.get("address"));
    }

    @Test
    public void oldOrderFormPricesACouponFromTheListLoadedOnTap() throws Exception {
        PPUser me = newUser();
        String token = me.token;
        me.token = "expired"; // so the list asked for on opening fails and stays empty
        Bundle extras = new Bundle();
        extras.putString("product_id", "201");
        // With price 88 passed in and the 20 coupon chosen, the screen shows ￥68.00.
        extras.putString("price", "88");
        PPOrderConfirmActivity_ confirm = start(PPOrderConfirmActivity_.class, extras);
        waitForReplies();
        // The token is restored before the tap, so the coupon button has to fetch the list itself;
        // this test covers the tap path, not the load on opening.
        me.token = token;
        click(confirm, R.id.button_coupon);
        waitFor("coupon wheel", () -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.button_date_ok) != null);
        click(dialog().findViewById(R.id.button_date_ok));
        assertEquals("美甲优惠券(20)", text(confirm, R.id.coupon));
        assertEquals("￥68.00", text(confirm, R.id.product_price));
    }

    // ---------------------------------------------------------------- products of a label, the rest

    @Test
    public void productsOfALabel() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("label_id", "1101");
        extras.putString("title", "法式");
        // The title shown comes from the "title" extra.
        PPSelectNailArtistByLabelActivity_ label = start(PPSelectNailArtistByLabelActivity_.class, extras);
        assertEquals("法式", text(label, R.id.title));
        waitFor("products of the label", () -> names(label.mGridView).equals(Arrays.asList("法式美甲", "基础美甲套餐")));
    }

    /** The texts a screen shows. */
    private static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<String>();
        // Walks the view tree breadth-first by appending children to the list being walked. The
        // index loop, not an iterator, lets the list grow during the walk.
        List<View> views = new ArrayList<View>(Arrays.asList(activity.getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (v instanceof TextView) {
                out.add(((TextView) v).getText().toString());
            }
            // The ViewGroup test is part of the loop condition, so views that are not groups add
            // no children.
            for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
                views.add(((ViewGroup) v).getChildAt(k));
            }
        }
        return out;
    }

    @Test
    public void servicesAreaBeanExchangeAndWaitingSpinnerOpenAsWritten() throws Exception {
        // the services area sets the sign-in layout in onCreate, and its own layout then replaces it
        PPServiecesAreaActivity_ area = start(PPServiecesAreaActivity_.class);
        // Matching the texts rather than the layout ids shows that the services area's own layout
        // is the one on screen.
        assertTrue(texts(area).containsAll(Arrays.asList("服务范围", area.getString(R.string.services_area_desc))));
        PPRebExchangeActivity_ beans = start(PPRebExchangeActivity_.class);
        assertTrue(texts(beans).containsAll(Arrays.asList("乐豆兑换", "暂时没有可兑换的乐豆")));

        // displayDialog starts WaitingDialogActivity from the given activity.
        WaitingDialogActivity.displayDialog(beans);
        WaitingDialogActivity spinner = awaitStart(beans, WaitingDialogActivity.class);
        assertNotNull(spinner.findViewById(R.id.image_loading).getAnimation());
        assertFalse(spinner.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // closeDialog is static and reaches the spinner that was started, finishing it.
        WaitingDialogActivity.closeDialog();
        assertTrue(spinner.isFinishing());
        // closed before it came up: it finishes at once
        WaitingDialogActivity.displayDialog(beans);
        // The intent is taken but no activity is built yet, so closeDialog runs before the spinner
        // exists. Building the spinner afterwards shows that it finishes as soon as it is created.
        Intent late = shadowOf(beans).getNextStartedActivity();
        WaitingDialogActivity.closeDialog();
        assertTrue(Robolectric.buildActivity(WaitingDialogActivity.class, late).create().get().isFinishing());
    }

    // ---------------------------------------------------------------- every declared screen

    /** Extras as the screens' starters give them, for the screens that read extras on opening. */
    private static Bundle extrasFor(String screen, PPUser me) {
        Bundle b = new Bundle();
        // Strips the package and every underscore, so com.taldabex.app.artisan.PPNailActivity_ and
        // PPNailActivity both reach the case "PPNailActivity".
        switch (screen.replaceAll(".*\\.", "").replace("_", "")) {
        case "PPArtistDetailActivity":
        case "PPOrderDetailActivity":
            b.putString("product_id", "201");
            break;
        case "PPNailActivity":
            b.putString("artisan_id", "101");
            break;
        case "PPNailAuthenActivity":
        case "PPSafeAuthenActivity":
            // The artisan detail is fetched from the server through the call helper and passed as
            // a Serializable.
            b.putSerializable("nail", (Serializable) call(HttpConnection.NAIL_DETAIL_URL, "artisan_id", "101"));
            break;
        case "PPCommentsActivity":
            b.putString("artisan_id", "101");
            break;
        case "PPCommentActivity":
            b.putString("order_id", "0");
            b.putString("product_id", "201");
            break;
        case "PPCallNailActivity":
            b.putInt("requestID", 0);
            break;
        case "PPNewsDetailActivity":
            b.putString("msg_id", "1");
            b.putString("title", "消息");
            break;
        case "PPOrderConfirmActivity":
            b.putString("product_id", "201");
            b.putString("artisan_id", "101");
            b.putString("ordername", me.nickname);
            b.putString("orderphone", me.mobile);
            break;
        case "PPOrderDirectlyActivity":
            b.putString("from", "PPNailActivity");
            b.putString("product_id", "0");
            b.putString("artisan_id", "101");
            b.putString("price", "50");
            b.putString("skill", "1,3");
            break;
        case "PPSelectNailArtistByLabelActivity":
            b.putString("label_id", "1101");
            b.putString("title", "法式");
            break;
        case "WXPayEntryActivity": // WeChat's answer to a payment
            b.putInt(WXAPIFactory.EXTRA_COMMAND_TYPE, ConstantsAPI.COMMAND_PAY_BY_WX);
            b.putInt(WXAPIFactory.EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
            break;
        // Screens that need no extras get null, and start is given the null as it is.
        default:
            return null;
        }
        return b;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyDeclaredScreenOpens() throws Exception {
        PPUser me = signIn();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Reads the list of activities from the manifest through the package manager.
        ActivityInfo[] screens = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // This guards that the manifest was read at all, so the loop does not pass over an empty
        // or short list.
        assertTrue(screens.length > 40);
        for (ActivityInfo screen : screens) {
            Activity opened = start((Class<Activity>) Class.forName(screen.name), extrasFor(screen.name, me));
            // Idling runs the work that onCreate posts before the check.
            shadowOf(Looper.getMainLooper()).idle();
            ViewGroup content = opened.findViewById(android.R.id.content);
            // A screen passes if it put content on screen or finished itself; the screen's class
            // name is the failure message.
            assertTrue(screen.name, opened.isFinishing() || content.getChildCount() > 0);
        }
    }
}
