/*
 * Drives the customer's order screens under Robolectric against the test server, after each test
 * signs up a fresh user with newUser(). Orders are built the way the app builds them: book posts
 * the create request through as, pay runs pay info then the callback, paidAt and finished push the
 * order on with server.advanceOrder and a confirm. The tests then open the list or detail screen,
 * wait with waitFor until the view shows the expected text, press buttons, accept the latest
 * AlertDialog and check both the screen and the order state the server reports.
 */
package com.taldabex.app.artisan;

import static com.taldabex.app.artisan.util.HttpConnection.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;

import com.taldabex.app.artisan.bean.PPOrder;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The customer's orders after booking (list, detail, cancel, confirm, delete, time, call, again, comment, share). */
public class OrderJobsTest extends AppTestBase {

    // ------------------------------------------------------------------ orders made as the app makes them

    /** Posts as the signed-in user (user_id + token), as the order screens do. */
    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> as(String path, String... keyValues) {
        // Copies the caller's pairs and appends user_id and token from Common.gUser, so
        // Common.gUser must already be set by newUser() when this runs.
        List<String> kv = new ArrayList<>(Arrays.asList(keyValues));
        kv.addAll(Arrays.asList("user_id", Common.gUser.user_id, "token", Common.gUser.token));
        // The cast assumes every response used here is a key/value map.
        return (HashMap<String, Object>) call(path, kv.toArray(new String[0]));
    }

    /** A free hour of artisan 101 from the schedule, tomorrow first (later days only if tomorrow is booked up). */
    @SuppressWarnings("unchecked")
    private static String[] freeSlot() {
        // A TreeMap sorts the day keys as strings, so days are scanned in sorted order whatever
        // order the schedule map came in.
        Map<String, Object> days = new TreeMap<>((Map<String, Object>) call(NAIL_SCHEDULE_URL, "artisan_id", "101"));
        // subList(1, size) skips the first sorted day and searches the rest in order, taking the
        // first day that has any free hour.
        for (String day : new ArrayList<>(days.keySet()).subList(1, days.size())) {
            for (Map.Entry<String, Object> hour : new TreeMap<>((Map<String, Object>) days.get(day)).entrySet()) {
                // An hour counts as free only when its value prints as "1"; String.valueOf accepts
                // both a string and a number value. For example, hours {"09":"0","10":"1"} give {
                // day, "10" }.
                if ("1".equals(String.valueOf(hour.getValue()))) {
                    return new String[] { day, hour.getKey() };
                }
            }
        }
        // fail throws, so the null return is never reached; it is there only so the method
        // compiles.
        fail("artisan 101 has no free hour");
        return null;
    }

    /** Creates an order with the fields PPOrderDirectlyActivity.submitOrder sends; a direct booking of artisan 101 unless changed. */
    private static String book(String... changes) {
        String[] slot = freeSlot();
        // A LinkedHashMap keeps the base field order, and replacing a key keeps its position, so
        // the request is sent in the same field order whatever is changed.
        Map<String, String> p = new LinkedHashMap<>();
        String[] base = { "city", "510000", "artisan_id", "101", "product_id", "0", "book_type", "1", "book_name", "张三",
                "book_phone", "13512345678", "book_date", slot[0], "book_hour", slot[1], "longitude", "113.3245",
                "latitude", "23.1291", "location", "天河城", "address", "3楼301", "remark", "", "order_from", "android",
                "type", "1", "product_price", "0", "order_price", "50" };
        for (int i = 0; i < base.length; i += 2) {
            p.put(base[i], base[i + 1]);
        }
        // changes must come in key/value pairs; an odd count runs past the array.
        for (int i = 0; i < changes.length; i += 2) {
            // A null value drops the field entirely, as booksAgainFromAFinishedOrder does with
            // "type" for a product booking.
            if (changes[i + 1] == null) {
                p.remove(changes[i]);
            } else {
                p.put(changes[i], changes[i + 1]);
            }
        }
        List<String> kv = new ArrayList<>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            kv.add(e.getKey());
            kv.add(e.getValue());
        }
        // Only order_id is read from the create response; every other helper keys on this id.
        return (String) as(ORDER_CREATE_URL, kv.toArray(new String[0])).get("order_id");
    }

    /** Pays an order as the pay screens do: pay/info, then pay/callback. */
    private static void pay(String orderId) {
        // The pay info request comes first and the callback second; the callback is what marks the
        // order paid.
        as(ORDER_GET_PAY_INFO_URL, "order_id", orderId, "pay_type_id", "1");
        as(PAYED_CALLBACK_URL, "order_id", orderId);
    }

    /** A paid direct booking moved on by the artisan to the given state (10..60). */
    private static String paidAt(int state, String... changes) {
        String id = book(changes);
        pay(id);
        // A paid order already sits at state 10, so only later states need the server to advance
        // it; paidAt(10) is just book plus pay.
        if (state > 10) {
            server.advanceOrder(id, state);
        }
        return id;
    }

    /** A paid order the customer has confirmed (state 70). */
    private static String finished(String... changes) {
        String id = paidAt(60, changes);
        // Confirming the order at state 60 moves it to 70, as
        // confirmsFinishedServiceOrRequestsRefundOfAReduction asserts.
        as(ORDER_CONFIRM_URL, "order_id", id);
        return id;
    }

    private static String state(String orderId) {
        // Reads the state straight from the server, not from the screen, so assertions on it do
        // not depend on the view having refreshed.
        return (String) server.orderInfo(orderId).get("order_stat");
    }

    // ------------------------------------------------------------------ screens

    /** The detail screen as the order list opens it. */
    private static PPOrderPayActivity_ detail(String orderId) {
        Bundle b = new Bundle();
        // "from" = "order" mirrors how the order list opens the detail screen.
        b.putString("from", "order");
        b.putString("order_id", orderId);
        PPOrderPayActivity_ a = start(PPOrderPayActivity_.class, b);
        // The state text stays empty until the order has loaded, so a non-empty state text means
        // the first load is done.
        waitFor("order " + orderId, () -> !text(a, R.id.order_state).isEmpty());
        return a;
    }

    /** Pulls to refresh and waits until the view reads the text. */
    private static void refresh(Activity a, int id, String expected) {
        PtrFrameLayout pull = (PtrFrameLayout) a.findViewById(R.id.pulltorefresh);
        pull.autoRefresh();
        // Waiting for the refresh to end as well as for the text keeps a stale value from before
        // the pull from passing the check.
        waitFor(expected, () -> !pull.isRefreshing() && text(a, id).equals(expected));
    }

    private static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null rather than failing when no dialog has been shown yet, so it can be polled
        // inside waitFor.
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    private static List<String> ids(PPOrderActivity_ list) {
        List<String> ids = new ArrayList<>();
        // The adapter's items are null before the first load and are treated as an empty list.
        for (Object o : list.mAdapter.getItems() == null ? Collections.emptyList() : list.mAdapter.getItems()) {
            ids.add(((PPOrder) o).order_id);
        }
        return ids;
    }

    /** The row the list's adapter shows for an order. */
    private static View row(PPOrderActivity_ list, String orderId) {
        int position = ids(list).indexOf(orderId);
        assertTrue("order " + orderId + " listed", position >= 0);
        // getView with a null convertView builds a new row, so rows beyond the visible part of the
        // list can be checked too.
        return list.mAdapter.getView(position, null, (ListView) list.findViewById(R.id.listview));
    }

    private static void tab(PPOrderActivity_ list, int button, String... expected) {
        click(list, button);
        // The ids must match in count and order, not just in membership.
        waitFor("tab shows " + Arrays.toString(expected), () -> ids(list).equals(Arrays.asList(expected)));
    }

    private static boolean shown(View v, int id) {
        return v.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean shown(Activity a, int id) {
        return shown(a.getWindow().getDecorView(), id);
    }

    /** The signed-in user's usable coupon with this title. */
    private static String coupon(String title) {
        // Asks for coupons usable on a direct booking (product 0, type 1) and takes the first
        // whose title matches.
        for (Object c : (List<?>) as(GET_USABLE_COUPON_URL, "product_id", "0", "type", "1").get("coupon")) {
            if (title.equals(((Map<?, ?>) c).get("title"))) {
                return (String) ((Map<?, ?>) c).get("coupon_id");
            }
        }
        fail("no coupon " + title);
        return null;
    }

    private static AlertDialog alert(String message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Fails when no dialog has appeared, before the message is compared.
        assertNotNull(d);
        assertEquals(message, shadowOf(d).getMessage().toString());
        return d;
    }

    /** Checks the latest dialog's message and presses its positive button. */
    private static void accept(String message) {
        alert(message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the positive button's handler posted, such as the
        // request it starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next intent the activity started, passing over the loading spinner. */
    private static Intent started(Activity from) {
        Intent i;
        // Keeps taking started intents until one is not LoadingActivity; the assertion fails the
        // test when the intents run out, so the loop cannot spin.
        do {
            i = shadowOf(from).getNextStartedActivity();
            assertNotNull("nothing started from " + from.getClass().getSimpleName(), i);
        } while (i.getComponent() != null && i.getComponent().getClassName().endsWith(".LoadingActivity"));
        return i;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void listsMyOrdersByTabWithPaging() throws Exception {
        newUser();
        PPOrderActivity_ list = start(PPOrderActivity_.class);
        PtrFrameLayout ptr = list.findViewById(R.id.pulltorefresh);
        // A new user has no orders, so the list shows its empty view with the no-order image.
        waitFor("no-order image", () -> ptr.getEmptyView() != null && ptr.getEmptyView().getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.no_order_information, shadowOf(ptr.getEmptyView().getDrawable()).getCreatedFromResId());

        List<String> cancelled = new ArrayList<>();
        // Each new order is put first, so after the loop cancelled is in newest-first order with
        // 19 entries.
        for (int i = 0; i < 19; i++) {
            cancelled.add(0, book());
            as(ORDER_CANCEL_URL, "order_id", cancelled.get(0));
        }
        // The coupon order is priced 40 against the 50 base, which the row shows as 40 to pay, a
        // 10 coupon and a 50 price.
        String done = finished(), unpaid = book("coupon_id", coupon("新人红包"), "order_price", "40.0");

        // Only the unpaid order belongs in this tab; the finished one shows under both the
        // uncomment and finish tabs.
        tab(list, R.id.button_unfinish, unpaid);
        assertEquals(View.GONE, ptr.getEmptyView().getVisibility());
        View row = row(list, unpaid);
        assertEquals("待付款", text(row, R.id.order_state));
        assertEquals("待付：", text(row, R.id.order_amount_title));
        assertEquals("￥40.00", text(row, R.id.order_amount));
        assertEquals("￥10.00", text(row, R.id.order_coupon));
        assertEquals("￥50.00", text(row, R.id.product_price));
        assertEquals("取消订单", text(row, R.id.button_cancel));
        assertTrue(shown(row, R.id.button_pay));
        assertFalse(shown(row, R.id.button_delete));

        tab(list, R.id.button_uncomment, done);
        row = row(list, done);
        assertEquals("交易完成", text(row, R.id.order_state));
        assertEquals("实付：", text(row, R.id.order_amount_title));
        assertEquals("￥50.00", text(row, R.id.order_amount));
        assertEquals("去评论", text(row, R.id.button_cancel));
        assertTrue(shown(row, R.id.button_delete));
        tab(list, R.id.button_finish, done);

        // The expected full list is newest first: unpaid, done, then the 19 cancelled orders, 21
        // in all.
        List<String> all = new ArrayList<>(Arrays.asList(unpaid, done));
        all.addAll(cancelled);
        // The first page holds 20 orders, so the all tab first shows only the first 20 ids.
        tab(list, R.id.button_all, all.subList(0, 20).toArray(new String[0]));
        row = row(list, cancelled.get(0));
        assertEquals("已取消", text(row, R.id.order_state));
        assertFalse(shown(row, R.id.button_cancel));
        ListView lv = list.findViewById(R.id.listview);
        // Scrolling to the last row loads the second page, after which all 21 ids are listed.
        lv.setSelection(lv.getCount() - 1);
        waitFor("second page", () -> ids(list).equals(all));

        // The first row is the newest, the unpaid order, and clicking it opens the detail screen
        // with that order_id.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        Intent open = started(list);
        assertEquals(PPOrderPayActivity_.class.getName(), open.getComponent().getClassName());
        assertEquals(unpaid, open.getStringExtra("order_id"));
    }

    @Test
    public void viewsOneOrdersStateAndDetails() throws Exception {
        newUser();
        // Paid at state 20 with the coupon, so the detail shows the 10 coupon and a total of 40.
        String id = paidAt(20, "coupon_id", coupon("新人红包"), "order_price", "40.0");
        PPOrderPayActivity_ a = detail(id);
        assertEquals("美妆师已确认", text(a, R.id.order_state));
        assertEquals(a.getString(R.string.order_state_desc_paid), text(a, R.id.order_state_desc));
        assertEquals("订单编号：" + id, text(a, R.id.order_number));
        assertEquals("预约人：张三", text(a, R.id.order_name));
        assertEquals("13512345678", text(a, R.id.order_phone));
        assertEquals("服务地址：天河城3楼301", text(a, R.id.order_address));
        assertEquals("王小美", text(a, R.id.nail_name));
        assertEquals(a.getString(R.string.order_direct_pay_desc), text(a, R.id.product_desc));
        assertEquals("新人红包10.00元", text(a, R.id.order_coupon));
        assertEquals("￥40.00", text(a, R.id.order_total));
        assertFalse(shown(a, R.id.additional_container));
        assertEquals("取消订单", text(a, R.id.button_pay));

        // An additional of type "1" is a charge the customer must pay, so the button switches to
        // pay and the total shows only the 20 extra.
        server.addAdditional(id, "1", "加钻", "20");
        refresh(a, R.id.button_pay, "去付款");
        assertEquals("附加款：加钻", text(a, R.id.order_total_title));
        assertEquals("￥20.00", text(a, R.id.order_total));
        // The extra is paid by its own order_additional_id at pay info, but the callback takes the
        // parent order id.
        String extra = (String) ((Map<?, ?>) ((List<?>) server.orderInfo(id).get("order_additional_list")).get(0)).get("order_additional_id");
        as(ORDER_GET_PAY_INFO_URL, "order_id", extra, "pay_type_id", "1");
        as(PAYED_CALLBACK_URL, "order_id", id);
        refresh(a, R.id.button_pay, "取消订单");
        assertEquals("附加额：加钻", text(a, R.id.order_additional_title));
        assertEquals("￥20.00", text(a, R.id.order_additional));
        // Once the extra is paid the total adds it to the paid amount: 40 + 20 = 60.
        assertEquals("￥60.00", text(a, R.id.order_total));

        click(a, R.id.product_info);
        // Clicking the product area opens the artisan screen for artisan 101.
        Intent artisan = started(a);
        assertEquals(PPNailActivity_.class.getName(), artisan.getComponent().getClassName());
        assertEquals("101", artisan.getStringExtra("artisan_id"));
    }

    @Test
    public void detailStateTextsAndTheOneActionFromPaidToDone() throws Exception {
        newUser();
        String id = paidAt(10);
        PPOrderPayActivity_ a = detail(id);
        // state, text, description, button, button enabled, time changeable, call button
        Object[][] steps = { { 10, "已预约", R.string.order_state_desc_wait_comfirm, "取消订单", true, true, true },
                { 20, "美妆师已确认", R.string.order_state_desc_paid, "取消订单", true, true, false },
                { 30, "美妆师已出发", R.string.order_state_desc_paid, "取消订单", true, false, true },
                { 40, "美妆师已到达～", R.string.order_state_desc_arrive, "确认完成", false, false, false },
                { 50, "服务中", R.string.order_state_desc_onservices, "确认完成", false, false, false },
                { 60, "服务已完成", R.string.order_state_desc_finish, "确认完成", true, false, false } };
        // Each step advances the same order on the server, then pulls to refresh until the state
        // text matches, and checks the description, the single action button, whether it is
        // enabled, whether the time can still be changed and whether the call button shows.
        for (Object[] step : steps) {
            if ((Integer) step[0] > 10) {
                server.advanceOrder(id, (Integer) step[0]);
            }
            refresh(a, R.id.order_state, (String) step[1]);
            assertEquals(a.getString((Integer) step[2]), text(a, R.id.order_state_desc));
            assertEquals(step[3], text(a, R.id.button_pay));
            assertEquals(step[4], a.findViewById(R.id.button_pay).isEnabled());
            assertEquals(step[5], a.findViewById(R.id.preorder_time).isEnabled());
            assertEquals(step[6], shown(a, R.id.button_call_nail));
            // The separate cancel button stays hidden in every paid state; cancelling goes through
            // the main button.
            assertFalse(shown(a, R.id.button_cancel));
        }
        as(ORDER_CONFIRM_URL, "order_id", id);
        refresh(a, R.id.order_state, "交易完成");
        assertEquals(a.getString(R.string.order_state_desc_comfirm), text(a, R.id.order_state_desc));
        assertEquals("再次预约", text(a, R.id.button_pay));
        assertEquals("评论", text(a, R.id.button_comment_text));
        // The completed order shows the full 50 because no coupon was used.
        assertEquals("￥50.00", text(a, R.id.order_total));
    }

    @Test
    public void detailUnpaidCancelledAndRefundedStates() throws Exception {
        newUser();
        String unpaid = book();
        PPOrderPayActivity_ a = detail(unpaid);
        assertEquals("已下单，待付款", text(a, R.id.order_state));
        assertEquals(a.getString(R.string.order_state_desc_unpaid), text(a, R.id.order_state_desc));
        assertEquals("去付款", text(a, R.id.button_pay));
        // An unpaid order has its own cancel button with a confirmation dialog; after accepting,
        // the server reports state 81.
        click(a, R.id.button_cancel);
        accept("是否取消订单?");
        waitFor("cancelled", () -> text(a, R.id.order_state).equals("订单已取消"));
        assertEquals("81", state(unpaid));
        assertEquals(a.getString(R.string.order_state_desc_cancel), text(a, R.id.order_state_desc));
        assertEquals("再次预约", text(a, R.id.button_pay));

        String paid = paidAt(10);
        // Cancelling a paid order only requests it, leaving the order waiting until the server
        // approves the cancel.
        as(ORDER_CANCEL_URL, "order_id", paid);
        PPOrderPayActivity_ b = detail(paid);
        assertEquals("订单已申请取消", text(b, R.id.order_state));
        assertEquals(b.getString(R.string.order_state_desc_canceling), text(b, R.id.order_state_desc));
        server.approveCancel(paid);
        refresh(b, R.id.order_state, "订单已取消");
        // After approval the refund of the whole 50 is shown as a reduction line.
        assertEquals("减免额：退款", text(b, R.id.order_additional_title));
        assertEquals("￥50.00", text(b, R.id.order_additional));
        server.completeRefund(paid);
        // Completing the refund changes only the description text, so that view is what the
        // refresh waits on.
        refresh(b, R.id.order_state_desc, "退款已完成，退款金额50.00元。");
    }

    @Test
    public void cancelsAnOrderFromDetailAndList() throws Exception {
        newUser();
        // At state 30 cancelling warns of a travel fee first, then shows a refund notice, and the
        // server reports state 80, a requested cancel, not 81.
        String started = paidAt(30);
        PPOrderPayActivity_ a = detail(started);
        click(a, R.id.button_pay);
        accept("美妆师已出发，若取消订单，将扣取50元交通费！");
        waitFor("refund notice", () -> "客服将在48小时内为您办理退款，请注意查询余额！".equals(message()));
        waitFor("cancel requested", () -> text(a, R.id.order_state).equals("订单已申请取消"));
        assertEquals("80", state(started));

        String unpaid = book();
        PPOrderActivity_ list = start(PPOrderActivity_.class);
        waitFor("list", () -> ids(list).contains(unpaid));
        // Cancelling from the list uses the row's own button and the same confirmation as the
        // detail screen.
        click(row(list, unpaid).findViewById(R.id.button_cancel));
        accept("是否取消订单?");
        waitFor("row cancelled", () -> ids(list).contains(unpaid) && text(row(list, unpaid), R.id.order_state).equals("已取消"));
        assertEquals("81", state(unpaid));
        // No later dialog replaces the confirmation, so the latest dialog still holds its message.
        assertEquals("是否取消订单?", message());
    }

    @Test
    public void confirmsFinishedServiceOrRequestsRefundOfAReduction() throws Exception {
        newUser();
        String id = paidAt(60);
        PPOrderPayActivity_ a = detail(id);
        // At state 60 the button confirms directly without a dialog, showing a toast and moving
        // the order to 70.
        assertEquals("确认完成", text(a, R.id.button_pay));
        click(a, R.id.button_pay);
        waitFor("done", () -> text(a, R.id.order_state).equals("交易完成"));
        assertEquals("确认成功", toast());
        assertEquals("70", state(id));

        String reduced = paidAt(60);
        // An additional of type "2" is a reduction, which turns the confirm button into a refund
        // request; sending it also moves the order to 70.
        server.addAdditional(reduced, "2", "迟到补偿", "10");
        PPOrderPayActivity_ b = detail(reduced);
        assertEquals("申请退款", text(b, R.id.button_pay));
        assertEquals("减免额：迟到补偿", text(b, R.id.order_additional_title));
        assertEquals("￥10.00", text(b, R.id.order_additional));
        click(b, R.id.button_pay);
        waitFor("refund requested", () -> "70".equals(state(reduced)));
    }

    @Test
    public void listRowsPerStateAndTheirActions() throws Exception {
        newUser();
        // Seven orders, one per row variant, all created before the list opens so the first load
        // shows them all.
        String arrived = paidAt(40), serving = paidAt(50), served = paidAt(60), reduced = paidAt(60), extra = paidAt(10),
                cancelling = paidAt(10), shared = finished();
        server.addAdditional(reduced, "2", "迟到补偿", "10");
        server.addAdditional(extra, "1", "加钻", "20");
        as(ORDER_CANCEL_URL, "order_id", cancelling);
        // Commenting on the finished order changes its row button to sharing.
        as(ADD_COMMENT_URL, "order_id", shared, "content", "好", "score", "1");
        PPOrderActivity_ list = start(PPOrderActivity_.class);
        waitFor("list", () -> ids(list).size() == 7);

        View row = row(list, arrived);
        assertEquals("已到达", text(row, R.id.order_state));
        assertEquals("确认完成", text(row, R.id.button_cancel));
        // At arrival and during service the confirm button shows but is disabled.
        assertFalse(row.findViewById(R.id.button_cancel).isEnabled());
        assertFalse(row(list, serving).findViewById(R.id.button_cancel).isEnabled());
        assertEquals("服务中", text(row(list, serving), R.id.order_state));
        row = row(list, extra);
        assertEquals("附加款：", text(row, R.id.order_amount_title));
        assertEquals("￥20.00", text(row, R.id.order_amount));
        assertTrue(shown(row, R.id.button_pay));
        row = row(list, cancelling);
        assertEquals("待取消", text(row, R.id.order_state));
        // A cancel in progress hides the whole button area of the row.
        assertFalse(shown(row, R.id.button_container));
        assertEquals("去分享", text(row(list, shared), R.id.button_cancel));

        row = row(list, reduced);
        assertEquals("申请退款", text(row, R.id.button_cancel));
        assertEquals("减免额：", text(row, R.id.order_additional_title));
        // The reduced order's delete button is disabled while the refund is still open.
        assertFalse(row.findViewById(R.id.button_delete).isEnabled());
        click(row.findViewById(R.id.button_cancel));
        accept("是否申请退款?");
        waitFor("refund requested", () -> "70".equals(state(reduced)));
        // The list reloads after the request, so the row is fetched again rather than reusing the
        // old view.
        waitFor("list reloaded", () -> ids(list).contains(reduced) && text(row(list, reduced), R.id.order_state).equals("交易完成"));

        row = row(list, served);
        assertEquals("服务完成", text(row, R.id.order_state));
        click(row.findViewById(R.id.button_cancel));
        accept("是否确认订单?");
        waitFor("confirmed", () -> "70".equals(state(served)));
        waitFor("reloaded", () -> ids(list).contains(served) && text(row(list, served), R.id.order_state).equals("交易完成"));
    }

    @Test
    public void deletesAFinishedOrderFromTheList() throws Exception {
        newUser();
        String done = finished(), live = paidAt(10);
        PPOrderActivity_ list = start(PPOrderActivity_.class);
        // Newest first: the live order was booked after the finished one.
        waitFor("list", () -> ids(list).equals(Arrays.asList(live, done)));
        assertFalse(shown(row(list, live), R.id.button_delete));
        View delete = row(list, done).findViewById(R.id.button_delete);
        // Only the finished order's delete button is shown and enabled.
        assertTrue(delete.getVisibility() == View.VISIBLE && delete.isEnabled());
        click(delete);
        accept("是否删除订单?");
        waitFor("deleted", () -> "删除订单成功".equals(toast()) && ids(list).equals(Arrays.asList(live)));
        // The server confirms the deletion: the user's full order list has one order left.
        assertTrue(((List<?>) as(USER_ORDER_URL, "tab", "all").get("order")).size() == 1);
    }

    @Test
    public void changesTheBookedTime() throws Exception {
        newUser();
        String id = paidAt(10);
        PPOrderPayActivity_ a = detail(id);
        assertTrue(a.findViewById(R.id.preorder_time).isEnabled());
        click(a, R.id.preorder_time);
        waitFor("schedule picker", () -> dialog() != null && dialog().findViewById(R.id.gridView) != null);
        android.app.Dialog picker = dialog();
        GridView grid = picker.findViewById(R.id.gridView);
        ListAdapter hours = grid.getAdapter();
        int position = -1;
        // Tries the later date tabs in turn; the inner loop stops at the first enabled hour, and
        // the outer loop stops at the first date that has one.
        for (int date : new int[] { R.id.date2, R.id.date3, R.id.date4 }) {
            click(picker.findViewById(date));
            for (int i = 0; i < hours.getCount() && position < 0; i++) {
                position = hours.isEnabled(i) ? i : -1;
            }
            if (position >= 0) {
                break;
            }
        }
        assertTrue("a free hour", position >= 0);
        String hour = (String) hours.getItem(position);
        grid.performItemClick(hours.getView(position, null, grid), position, 0);
        String message = message();
        // The confirmation message names the new date and the chosen hour followed by ":00".
        assertTrue(message, message.matches("是否确认将时间修改为:\\d{4}-\\d\\d-\\d\\d " + hour + ":00"));
        // The date is cut from the message, between its fixed prefix and the first space.
        String date = message.substring("是否确认将时间修改为:".length(), message.indexOf(' '));
        accept(message);
        waitFor("time changed", () -> "修改订单时间成功".equals(toast()));
        // Both the detail screen and the server must show the new date and hour.
        assertEquals("预约时间：" + date + " " + hour + ":00", text(a, R.id.preorder_time));
        Map<String, Object> info = server.orderInfo(id);
        assertEquals(date, info.get("book_date"));
        assertEquals(hour, info.get("book_hour"));
    }

    @Test
    public void phonesTheArtisanAndCustomerService() throws Exception {
        newUser();
        String id = paidAt(10);
        PPOrderPayActivity_ a = detail(id);
        click(a, R.id.button_call_nail);
        // The call button asks first, then starts an ACTION_CALL intent with a tel: URI.
        accept("是否要拨打美妆师电话？");
        Intent call = started(a);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900000101", call.getDataString());
        // The dialled number is not the artisan_mobile field of the order info.
        assertNotEquals("13900000101", server.orderInfo(id).get("artisan_mobile"));

        click(a, R.id.order_call_container);
        // The service line has its own dialog and dials Common.SERVICES_PHONE_NUMBER.
        accept("咨询投诉，美妆师应聘可拨打客服电话");
        call = started(a);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + Common.SERVICES_PHONE_NUMBER, call.getDataString());
    }

    @Test
    public void booksAgainFromAFinishedOrder() throws Exception {
        newUser();
        // The product booking sets product 201, drops "type" and prices both fields at 88.00.
        String direct = finished(), product = finished("product_id", "201", "type", null, "product_price", "88.00", "order_price", "88.00");
        PPOrderPayActivity_ a = detail(direct);
        assertEquals("再次预约", text(a, R.id.button_pay));
        click(a, R.id.button_pay);
        // Booking a direct order again opens the artisan screen; booking a product order again
        // opens the product detail with its product_id.
        assertEquals("101", startNext(a, PPNailActivity_.class).getIntent().getStringExtra("artisan_id"));
        PPOrderPayActivity_ b = detail(product);
        assertEquals("再次预约", text(b, R.id.button_pay));
        click(b, R.id.button_pay);
        assertEquals("201", startNext(b, PPArtistDetailActivity_.class).getIntent().getStringExtra("product_id"));
    }

    @Test
    public void writesACommentOnAFinishedOrder() throws Exception {
        newUser();
        String id = finished();
        PPOrderPayActivity_ a = detail(id);
        click(a, R.id.button_comment);
        PPCommentActivity_ c = startNext(a, PPCommentActivity_.class);
        assertEquals("美甲上门预约", text(c, R.id.product_name));
        // Adding the order id makes the content unique, so it can be found among the artisan's
        // comments.
        String content = "准时到，做得很细致 " + id;
        ((EditText) c.findViewById(R.id.edit_comment)).setText(content);
        rate(c, "专业", 3);
        rate(c, "守时", 4);
        // The bad-comment choice is sent as score -1; communication is left untouched and is
        // expected as 5.
        click(c, R.id.comment_bad);
        click(c, R.id.header_right_button);
        waitFor("评论成功", () -> "评论成功".equals(toast()));
        // The server marks the order commented with "2"; commentNeedsText shows it stays "0" when
        // nothing is sent.
        assertEquals("2", server.orderInfo(id).get("is_comment"));
        assertTrue(c.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        Map<?, ?> posted = null;
        for (Object k : (List<?>) ((Map<?, ?>) call(GET_COMMENT_LIST_URL, "artisan_id", "101")).get("comment")) {
            // Keeps the last comment whose content matches.
            posted = content.equals(((Map<?, ?>) k).get("content")) ? (Map<?, ?>) k : posted;
        }
        assertNotNull(posted);
        // Professional and punctuality carry the 3 and 4 stars set by rate.
        assertEquals(Arrays.asList("3", "4", "5", "-1"), Arrays.asList(posted.get("professional"), posted.get("punctuality"),
                posted.get("communication"), posted.get("score")));
    }

    /**
     * Finds the rating row whose title matches, sets its stars and checks the description the row
     * shows; only 3 and 4 stars are used, so any count but 3 expects the second text.
     */
    private static void rate(Activity c, String title, int stars) {
        android.view.ViewGroup rows = c.findViewById(R.id.container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View r = rows.getChildAt(i);
            if (r.findViewById(R.id.title) != null && title.equals(text(r, R.id.title))) {
                ((RatingBar) r.findViewById(R.id.ratingBar)).setRating(stars);
                assertEquals(stars == 3 ? "一般哦" : "比较好", text(r, R.id.desc));
                return;
            }
        }
        // Reached only when no row has the title.
        fail("no rating " + title);
    }

    @Test
    public void commentNeedsText() throws Exception {
        newUser();
        String id = finished();
        Bundle b = new Bundle();
        b.putString("order_id", id);
        PPCommentActivity_ c = start(PPCommentActivity_.class, b);
        click(c, R.id.header_right_button);
        // An empty comment is stopped on the screen with an alert; the screen stays open and
        // nothing reaches the server.
        alert("评论内容不能为空!");
        assertFalse(c.isFinishing());
        assertEquals("0", server.orderInfo(id).get("is_comment"));
    }

    @Test
    public void sharesTheRedEnvelopeLinkAfterCommenting() throws Exception {
        newUser();
        String id = finished();
        // A comment already exists, so the detail button reads share and opens the share screen.
        as(ADD_COMMENT_URL, "order_id", id, "content", "好", "score", "1");
        PPOrderPayActivity_ a = detail(id);
        assertEquals("分享", text(a, R.id.button_comment_text));
        assertEquals(a.getString(R.string.order_state_desc_over), text(a, R.id.order_state_desc));
        click(a, R.id.button_comment);
        PPShareCommentActivity_ s = startNext(a, PPShareCommentActivity_.class);
        click(s, R.id.button_share);
        // Without the messaging app reported installed, sharing shows an alert and sends no
        // request.
        alert("请安装微信客户端");
        assertEquals(null, WXAPIFactory.getLastRequest());

        // Once the app is reported installed, the share goes to the timeline scene.
        WXAPIFactory.setWXAppInstalled(true);
        click(s, R.id.button_share);
        waitFor("share request", () -> WXAPIFactory.getLastRequest() instanceof SendMessageToWX.Req);
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        // The description and link sent must match what the server returns for sharing this order.
        HashMap<String, Object> share = as(SHARE_COUPON_URL, "order_id", id, "share_type", "weixin");
        assertEquals(share.get("msg"), req.message.description);
        assertEquals(share.get("url"), ((WXWebpageObject) req.message.mediaObject).webpageUrl);
    }
}
