/*
 * Drives the booking screens end to end: the appointment tab, artisan and product pages, the order
 * form, the coupon list and the pay screen. Each test checks both what the screens show and what
 * the in-process server recorded, read back through server.orderInfo. Booking hours come from the
 * server's schedule through freeHour or from the schedule dialog through pickSlot, so tests avoid
 * hours an artisan is already booked; every booking date is tomorrow. The private helpers build
 * extras, pick places and saved addresses, hand a picker's result back with returnTo, get through
 * the two order dialogs and pay dialogs, and find pager pages, list rows and views by text without
 * relying on child order.
 */
package com.taldabex.app.artisan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.baidu.mapapi.search.core.Gazetteer;
import com.taldabex.app.artisan.bean.PPUser;
import com.taldabex.app.artisan.ui.wheel.widget.WheelView;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Booking: start a booking, book an artisan or a product, use a coupon, pay. */
public class BookingJobsTest extends AppTestBase {

    // ---- the appointment tab

    @Test
    public void appointmentTabListsArtisansFreeAtTheChosenTimeAndPlace() throws Exception {
        PPUser me = newUser();
        // An hour when both artisans are free; the order created next books the first of them
        // then, so only the second can appear in the list.
        int hour = freeHour("101", "104");
        newOrder(me, "101", "3", hour); // 王小美 (美甲, 美睫) is busy then; 张婷 (美睫) is free
        // Page 0 of the tab's pager is the booking for oneself; page 1, used in the next test, is
        // the booking for someone else.
        PPPreOrderActivity_ pre = start(PPPreOrderActivity_.class);
        View self = page(pre, 0);
        click(self.findViewById(R.id.button_eye));
        click(self.findViewById(R.id.edit_select_time));
        ((WheelView) dialog().findViewById(R.id.timePicker)).setCurrentItem(hour - 9);
        // Before OK, the wheel was set to item hour minus 9, since its first item is 9 o'clock;
        // for example, hour 14 is item 5.
        click(dialog().findViewById(R.id.button_date_ok));
        assertEquals(tomorrow() + " " + hour + ":00", text(self, R.id.edit_select_time));
        pickPlace(pre, self.findViewById(R.id.edit_location));
        assertEquals("天河城", text(self, R.id.edit_location));
        click(self.findViewById(R.id.button_select_nail));

        PPSelectNailActivity_ list = awaitStart(pre, PPSelectNailActivity_.class);
        Bundle sent = list.getIntent().getExtras();
        // Everything the tab chose reaches the artisan list as string extras; book_type "1" marks
        // a booking for oneself.
        assertEquals(Arrays.asList("1", tomorrow(), "" + hour, "3", me.mobile, "天河路208号", "PPPreOrderActivity"),
                Arrays.asList(sent.getString("book_type"), sent.getString("date"), sent.getString("time"),
                        sent.getString("type"), sent.getString("orderphone"), sent.getString("address"), sent.getString("from")));
        // The coordinates travel as doubles and carry the picked place's latitude.
        assertEquals(23.1375, sent.getDouble("latitude"), 1e-9);
        ViewGroup rows = list.findViewById(R.id.listview);
        // Rows are found by their name view so the list's header and footer are left out; the wait
        // lasts until the list has loaded.
        waitFor("artisans free then", () -> rows(rows, R.id.nail_name).size() > 0);
        assertEquals(Arrays.asList("张婷"), texts(rows, R.id.nail_name));

        // The row's 预约 opens the order form with the chosen time, place and service.
        click(rows(rows, R.id.nail_name).get(0).findViewById(R.id.button_order));
        PPOrderDirectlyActivity_ form = awaitStart(list, PPOrderDirectlyActivity_.class);
        assertEquals(tomorrow() + " " + hour + ":00", text(form, R.id.order_time));
        assertEquals("天河城", text(form, R.id.order_location));
        assertEquals("预约美睫", text(form, R.id.product_name));
        // The service chosen on the tab arrives already selected on the order form.
        assertTrue(form.findViewById(R.id.button_eye).isSelected());
    }

    @Test
    public void appointmentTabChecksSignInDateAddressAndTheOtherPersonsPhone() throws Exception {
        // resetAppState has cleared the user, so the tap leads to sign-in without any check
        // message.
        PPPreOrderActivity_ signedOut = start(PPPreOrderActivity_.class);
        click(page(signedOut, 0).findViewById(R.id.button_select_nail));
        awaitStart(signedOut, PPSigninActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        PPUser me = newUser();
        // A saved address is created through the API so pickSaved has a row to pick later.
        call(HttpConnection.ADD_ADDRESSES_URL, "user_id", me.user_id, "token", me.token, "location", "白云山",
                "address", "广园中路801号", "latitude", "23.1800", "longitude", "113.3000");
        PPPreOrderActivity_ pre = start(PPPreOrderActivity_.class);
        View self = page(pre, 0);
        click(self.findViewById(R.id.button_select_nail));
        // The date is checked before the address; message() reads the latest alert dialog.
        assertEquals(pre.getString(R.string.appointment_date), message());
        click(self.findViewById(R.id.edit_select_time));
        // OK without moving the wheels keeps the first hour, which is why "9" is sent at the end.
        click(dialog().findViewById(R.id.button_date_ok));
        click(self.findViewById(R.id.button_select_nail));
        assertEquals(pre.getString(R.string.appointment_address), message());

        // For someone else: the phone first, then date, then address.
        click(pre.findViewById(R.id.button_call_other));
        // Switching to someone else moves the pager to page 1, which has its own fields and
        // buttons.
        View other = page(pre, 1);
        click(other.findViewById(R.id.button_select_nail));
        assertEquals(pre.getString(R.string.appointment_other_mobile), message());
        ((EditText) other.findViewById(R.id.edit_phone)).setText("13912345678");
        // On this page the other person's phone is checked first, before the date and address.
        click(other.findViewById(R.id.button_select_nail));
        assertEquals("请选择预订日期", message());
        click(other.findViewById(R.id.edit_select_time));
        click(dialog().findViewById(R.id.button_date_ok));
        click(other.findViewById(R.id.button_select_nail));
        assertEquals("请选择预订地址", message());
        click(other.findViewById(R.id.button_address));
        // The saved-address list is started by the activity, not the page, so it is awaited from
        // the activity.
        pickSaved(pre);
        assertEquals("白云山", text(other, R.id.edit_location));
        ((EditText) other.findViewById(R.id.edit_username)).setText("阿芳");
        click(other.findViewById(R.id.button_select_nail));
        Bundle sent = awaitStart(pre, PPSelectNailActivity_.class).getIntent().getExtras();
        // book_type "2" marks a booking for someone else, whose name and phone are sent instead of
        // the user's own.
        assertEquals(Arrays.asList("2", "阿芳", "13912345678", tomorrow(), "9", "白云山"),
                Arrays.asList(sent.getString("book_type"), sent.getString("ordername"), sent.getString("orderphone"),
                        sent.getString("date"), sent.getString("time"), sent.getString("location")));
        assertEquals(113.3, sent.getDouble("longitude"), 1e-9);
    }

    // ---- booking an artisan

    @Test
    public void bookingAnArtisanDirectlyCreatesTheOrderAndOpensPayment() throws Exception {
        PPUser me = newUser();
        // A saved address lets the form be filled through pickSaved instead of a place search.
        call(HttpConnection.ADD_ADDRESSES_URL, "user_id", me.user_id, "token", me.token, "location", "天河城",
                "address", "天河路208号3楼", "latitude", "23.1375", "longitude", "113.3310");
        PPNailActivity_ nail = start(PPNailActivity_.class, extras("artisan_id", "102"));
        // The page loads from the server, so the test waits until the artisan's name is shown.
        waitFor("artisan page", () -> "李娜".equals(text(nail, R.id.nail_name)));
        click(nail, R.id.button_order);
        PPOrderDirectlyActivity_ form = awaitStart(nail, PPOrderDirectlyActivity_.class);
        // 李娜 does 美甲 and 美足 only.
        assertEquals(Arrays.asList(true, true, false, false), Arrays.asList(form.findViewById(R.id.button_nail).isEnabled(),
                form.findViewById(R.id.button_foot).isEnabled(), form.findViewById(R.id.button_eye).isEnabled(),
                form.findViewById(R.id.button_nursing).isEnabled()));
        // Only services the artisan offers are enabled, so the foot service can be chosen here.
        click(form, R.id.button_foot);
        assertEquals("预约美足", text(form, R.id.product_name));
        assertEquals("￥50.00", text(form, R.id.product_price));
        // pickSlot returns the hour text of the grid cell it tapped, so the form's time can be
        // compared with it.
        String hour = pickSlot(form, 1);
        assertEquals(tomorrow() + " " + hour + ":00", text(form, R.id.order_time));
        click(form, R.id.button_address);
        pickSaved(form);
        assertEquals("天河路208号3楼", text(form, R.id.order_address));
        ((EditText) form.findViewById(R.id.order_address)).setText("天河路208号5楼"); // corrected by hand
        ((EditText) form.findViewById(R.id.order_comment)).setText("请带足浴盆");

        // The order id comes from the pay screen's intent, which confirmOrder opens.
        String orderId = confirmOrder(form, "请在十分钟内支付订单,否则会自动取消订单.");
        Map<String, Object> order = server.orderInfo(orderId);
        // product_id "0" marks an artisan booking with no product; the edited address, not the
        // picked one, is what reaches the server, and order_stat is still 0 because nothing is
        // paid.
        assertEquals(Arrays.asList("102", "0", "2", tomorrow(), hour, "天河城", "天河路208号5楼", "请带足浴盆", "50.00", "0", me.mobile),
                Arrays.asList(order.get("artisan_id"), order.get("product_id"), order.get("product_category_id"), order.get("book_date"),
                        order.get("book_hour"), order.get("location"), order.get("address"), order.get("remark"),
                        order.get("amount_rmb"), order.get("order_stat"), order.get("book_phone")));
    }

    @Test
    public void orderFormAsksForTimeThenAddressAndProductsNeedSignIn() throws Exception {
        // With no user signed in, confirming a product goes to sign-in.
        PPArtistDetailActivity_ product = start(PPArtistDetailActivity_.class, extras("product_id", "201"));
        waitFor("product", () -> product.findViewById(R.id.button_confirm).isEnabled());
        click(product, R.id.button_confirm);
        awaitStart(product, PPSigninActivity.class);

        newUser();
        // The form is started directly with the extras an artisan page sends; skill "1,5" lists
        // the services offered.
        PPOrderDirectlyActivity_ form = start(PPOrderDirectlyActivity_.class, extras("from", "PPNailActivity",
                "product_id", "0", "artisan_id", "103", "img_cover", "/static/red.png", "price", "50", "skill", "1,5"));
        click(form, R.id.button_confirm);
        // As on the appointment tab, the time is asked for first and the address second.
        assertEquals(form.getString(R.string.appointment_date), message());
        pickSlot(form, 1);
        click(form, R.id.button_confirm);
        assertEquals(form.getString(R.string.appointment_address), message());
    }

    // ---- booking a product

    @Test
    public void bookingAProductWithAPackageSendsPackageAndPrice() throws Exception {
        newUser();
        PPArtistDetailActivity_ product = start(PPArtistDetailActivity_.class, extras("product_id", "201"));
        // Both the product and its artisan load from the server, so the wait covers both.
        waitFor("product and artisan", () -> product.findViewById(R.id.button_confirm).isEnabled()
                && "王小美".equals(text(product, R.id.nail_name)));
        click(viewWithText(product.findViewById(R.id.package_container1), "加固护甲"));
        // Choosing the package raises the price: 88.00 for the product plus 30.00 for the package
        // gives 118.00.
        assertEquals("￥118.00", text(product, R.id.product_price));
        click(product, R.id.button_confirm);
        PPOrderDirectlyActivity_ form = awaitStart(product, PPOrderDirectlyActivity_.class);
        // A product order has no service category to choose, so that row is hidden.
        assertEquals(View.GONE, form.findViewById(R.id.catogray_container).getVisibility());
        assertEquals(Arrays.asList("法式美甲", "加固护甲", "￥118.00"), Arrays.asList(text(form, R.id.product_name),
                text(form, R.id.product_desc), text(form, R.id.product_price)));
        // Two hours, so pickSlot needs a run of two free grid cells.
        String hour = pickSlot(form, 2); // 60 + 20 minutes
        pickPlace(form, form.findViewById(R.id.order_location_container));

        String orderId = confirmOrder(form, "请在十分钟内支付订单,否则会自动取消订单.");
        Map<String, Object> order = server.orderInfo(orderId);
        // The server keeps the parts of the price apart: amount 88.00, package 30.00, and
        // amount_rmb their sum of 118.00.
        assertEquals(Arrays.asList("201", "101", "加固护甲", "88.00", "30.00", "118.00", hour, "天河城"),
                Arrays.asList(order.get("product_id"), order.get("artisan_id"), order.get("package_name"), order.get("amount"),
                        order.get("amount_package"), order.get("amount_rmb"), order.get("book_hour"), order.get("location")));
    }

    // ---- coupons

    @Test
    public void couponIsChosenFromTheStripOrRedeemedInMyCoupons() throws Exception {
        PPUser me = newUser();
        // The form is started as the artisan list's row would start it, at an hour the artisan is
        // free.
        PPOrderDirectlyActivity_ form = start(PPOrderDirectlyActivity_.class, formFromArtisanRow(me, "101", "1,3", freeHour("101")));
        ViewGroup strip = form.findViewById(R.id.hlistview);
        // A new user starts with exactly two usable coupons, shown in the horizontal strip.
        waitFor("usable coupons", () -> rows(strip, R.id.title).size() == 2);
        assertEquals("有可用优惠券", text(form, R.id.coupon));
        View nailCoupon = viewWithText(strip, "美甲优惠券");
        click(nailCoupon);
        // A coupon worth 20 on a 50.00 order: the total falls to 30.00, while the order price
        // stays at 50.00.
        assertEquals(Arrays.asList("￥30.00", "￥50.00", "美甲优惠券(20)"),
                Arrays.asList(total(form), text(form, R.id.order_price), text(form, R.id.coupon)));
        // Tapping the chosen coupon again clears the choice, and the total returns to 50.00.
        click(nailCoupon);
        assertEquals(Arrays.asList("￥50.00", "有可用优惠券"), Arrays.asList(total(form), text(form, R.id.coupon)));

        click(form, R.id.button_coupon);
        PPMyCouponsActivity_ mine = awaitStart(form, PPMyCouponsActivity_.class);
        // type "1" opens the coupon list for choosing rather than only viewing.
        assertEquals("1", mine.getIntent().getStringExtra("type"));
        ViewGroup list = (ViewGroup) page(mine, 0).findViewById(R.id.listview);
        waitFor("my usable coupons", () -> rows(list, R.id.title).size() == 2);
        ((EditText) mine.findViewById(R.id.edit_coupon)).setText("WELCOME50");
        click(mine, R.id.exchange);
        // Redeeming a code adds a third usable coupon to the list.
        waitFor("redeemed coupon listed", () -> rows(list, R.id.title).size() == 3);
        assertTrue(ShadowToast.showedToast("兑换成功"));
        // These rows act on touch events rather than clicks, so a down and up are sent instead of
        // performClick.
        tap(viewWithText(list, "全场通用券"));
        returnTo(form, mine);
        // The redeemed coupon is worth 50 on a 50.00 order, so nothing is left to pay.
        waitFor("redeemed coupon chosen", () -> "￥0.00".equals(text(form, R.id.product_price)));
        assertEquals("全场通用券(50)", text(form, R.id.coupon));
    }

    @Test
    public void couponFloorsAreOneForTypeOneAndZeroOtherwise() throws Exception {
        PPUser inviter = newUser();
        PPUser me = newUser();
        // An invite code built from the inviter's user id and the welcome code each add a coupon,
        // for four in all.
        call(HttpConnection.GET_EXCHANGE_URL, "user_id", me.user_id, "token", me.token, "cdkey", "YQ" + inviter.user_id);
        call(HttpConnection.GET_EXCHANGE_URL, "user_id", me.user_id, "token", me.token, "cdkey", "WELCOME50");
        PPOrderDirectlyActivity_ form = start(PPOrderDirectlyActivity_.class, formFromArtisanRow(me, "103", "1,5", freeHour("103")));
        ViewGroup strip = form.findViewById(R.id.hlistview);
        waitFor("usable coupons", () -> rows(strip, R.id.title).size() == 4);
        click(viewWithText(strip, "邀请好友现金券")); // 100, type 1
        // A type-1 coupon worth 100 on a 50.00 order leaves 1.00, not less.
        assertEquals("￥1.00", text(form, R.id.product_price));
        click(viewWithText(strip, "全场通用券")); // 50, type 2
        // Choosing the type-2 coupon replaces the first one: 50 off 50.00 leaves 0.00, so only one
        // coupon counts at a time.
        assertEquals("￥0.00", text(form, R.id.product_price));

        // Nothing left to pay: the order is paid when created.
        String orderId = confirmOrder(form, "订单付款成功");
        Map<String, Object> order = server.orderInfo(orderId);
        // amount_coupon is 50.00, the type-2 coupon's value, confirming that the earlier choice
        // was dropped.
        assertEquals(Arrays.asList("0.00", "50.00", "10", "1"), Arrays.asList(order.get("amount_rmb"), order.get("amount_coupon"),
                order.get("order_stat"), order.get("pay_stat")));
    }

    // ---- paying

    @Test
    public void orderIsPaidWithAlipayOnlyWhenAlipaySaysSo() throws Exception {
        PPUser me = newUser();
        // The order is created through the API, so the pay screen starts from an unpaid order.
        String orderId = newOrder(me, "104", "3", freeHour("104"));
        PPOrderPayActivity_ pay = start(PPOrderPayActivity_.class, extras("from", "order", "order_id", orderId));
        waitFor("unpaid order", () -> "已下单，待付款".equals(text(pay, R.id.order_state)));
        pay(pay, R.id.order_pay_ali);
        waitFor("unpaid answer", () -> ShadowToast.showedToast("支付结果通知：支付失败"));
        assertEquals("0", server.orderInfo(orderId).get("pay_stat"));

        PayTask.setNextResultStatus("9000");
        pay(pay, R.id.order_pay_ali);
        waitFor("paid order", () -> "已预约".equals(text(pay, R.id.order_state)));
        assertTrue(ShadowToast.showedToast("支付结果通知：支付成功"));
        assertEquals(Arrays.asList("10", "1"), Arrays.asList(server.orderInfo(orderId).get("order_stat"), server.orderInfo(orderId).get("pay_stat")));
    }

    @Test
    public void weChatPayNeedsWeChatAndConfirmsOnlyAPaidAnswer() throws Exception {
        PPUser me = newUser();
        String orderId = newOrder(me, "104", "4", freeHour("104"));
        PPOrderPayActivity_ pay = start(PPOrderPayActivity_.class, extras("from", "order", "order_id", orderId));
        waitFor("unpaid order", () -> "已下单，待付款".equals(text(pay, R.id.order_state)));
        pay(pay, R.id.order_pay_weixin);
        // Without an installed client, a message is shown and no payment request is sent.
        assertEquals("请安装微信客户端", message());
        assertNull(WXAPIFactory.getLastRequest());

        WXAPIFactory.setWXAppInstalled(true);
        pay(pay, R.id.order_pay_weixin);
        awaitStart(pay, WXPayEntryActivity.class);
        waitFor("cancel answer", () -> ShadowToast.showedToast("支付结果通知：支付已取消"));
        assertEquals("0", server.orderInfo(orderId).get("order_stat"));

        // A result of 0 is the one that makes the pay screen confirm the payment.
        WXAPIFactory.setPayResult(0);
        pay(pay, R.id.order_pay_weixin);
        awaitStart(pay, WXPayEntryActivity.class);
        waitFor("paid order", () -> "已预约".equals(text(pay, R.id.order_state)));
        assertEquals("10", server.orderInfo(orderId).get("order_stat"));
    }

    @Test
    public void extraChargeIsPaidWithUnionPay() throws Exception {
        PPUser me = newUser();
        String orderId = newOrder(me, "104", "3", freeHour("104"));
        // The order is paid through the API (pay info, then the paid callback), so only the extra
        // charge is left to pay.
        call(HttpConnection.ORDER_GET_PAY_INFO_URL, "user_id", me.user_id, "token", me.token, "order_id", orderId, "pay_type_id", "1");
        call(HttpConnection.PAYED_CALLBACK_URL, "user_id", me.user_id, "token", me.token, "order_id", orderId);
        server.addAdditional(orderId, "1", "加长睫毛", "20");
        PPOrderPayActivity_ pay = start(PPOrderPayActivity_.class, extras("from", "order", "order_id", orderId));
        waitFor("extra charge", () -> "附加款：加长睫毛".equals(text(pay, R.id.order_total_title)));
        // With the order booked, the pay screen shows only the extra charge of 20.00 as the total.
        assertEquals(Arrays.asList("已预约", "去付款", "￥20.00"), Arrays.asList(text(pay, R.id.order_state), text(pay, R.id.button_pay),
                text(pay, R.id.order_total)));

        pay(pay, R.id.order_pay_bank);
        waitFor("UnionPay started", () -> UPPayAssistEx.getPendingActivity() == pay);
        // Without a set result, the delivered answer is a cancel, and the extra charge stays
        // unpaid.
        UPPayAssistEx.deliverResult();
        assertEquals("支付结果通知：支付已取消", toast());
        assertEquals("0", additional(orderId).get("stat"));

        pay(pay, R.id.order_pay_bank);
        waitFor("UnionPay started", () -> UPPayAssistEx.getPendingActivity() == pay);
        UPPayAssistEx.setNextPayResult("success");
        UPPayAssistEx.deliverResult();
        waitFor("extra charge paid", () -> "附加额：加长睫毛".equals(text(pay, R.id.order_additional_title)));
        assertEquals("1", additional(orderId).get("stat"));
        // The order total now includes the extra: 50.00 plus 20.00 is 70.00.
        assertEquals("70.00", server.orderInfo(orderId).get("amount_total"));
    }

    // ---- helpers

    private static Bundle extras(String... keyValues) {
        // Pairs become string extras; an odd count throws at the last key.
        Bundle bundle = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        return bundle;
    }

    /** What an artisan row of the appointment tab's list hands to the order form. */
    private static Bundle formFromArtisanRow(PPUser me, String artisan, String skill, int hour) {
        // All values are strings except the coordinates, which are added as doubles because the
        // form reads them with getDouble.
        Bundle bundle = extras("from", "PPSelectNailActivity", "ordername", me.nickname, "orderphone", me.mobile, "book_type", "1",
                "date", tomorrow(), "time", "" + hour, "location", "天河城", "address", "天河路208号", "type", "1",
                "product_id", "0", "artisan_id", artisan, "img_cover", "/static/red.png", "price", "50", "skill", skill);
        bundle.putDouble("latitude", 23.1375);
        bundle.putDouble("longitude", 113.331);
        return bundle;
    }

    private static String tomorrow() {
        // Tomorrow by the default time zone, formatted as four-digit year, month and day joined by
        // dashes, the form the schedule uses as its key.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(calendar.getTime());
    }

    /** Tomorrow's first hour at which all the given artisans are free, by the server's schedule. */
    @SuppressWarnings("unchecked")
    private static int freeHour(String... artisans) {
        // Hours 9 to 21 inclusive; the schedule is fetched again for every hour and artisan.
        for (int hour = 9; hour <= 21; hour++) {
            boolean free = true;
            for (String artisan : artisans) {
                Map<String, Object> days = (Map<String, Object>) call(HttpConnection.NAIL_SCHEDULE_URL, "artisan_id", artisan);
                // The schedule maps date to two-digit hour ("09") to a flag; String.valueOf makes
                // a numeric 1 and a string "1" compare the same.
                free &= "1".equals(String.valueOf(((Map<String, Object>) days.get(tomorrow())).get(String.format("%02d", hour))));
            }
            if (free) {
                return hour;
            }
        }
        // Fails the test when no hour tomorrow suits every artisan given.
        throw new AssertionError("no free hour tomorrow for " + Arrays.toString(artisans));
    }

    @SuppressWarnings("unchecked")
    private static String newOrder(PPUser me, String artisan, String type, int hour) {
        // Books directly through the API at the given hour with a 50 price, returning the server's
        // order_id.
        Map<String, Object> order = (Map<String, Object>) call(HttpConnection.ORDER_CREATE_URL, "user_id", me.user_id, "token", me.token,
                "city", "510000", "artisan_id", artisan, "product_id", "0", "type", type, "product_price", "0", "book_type", "1",
                "book_date", tomorrow(), "book_hour", "" + hour, "location", "天河城", "address", "天河路208号",
                "latitude", "23.1375", "longitude", "113.331", "order_from", "android", "order_price", "50");
        return (String) order.get("order_id");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> additional(String orderId) {
        // The first extra charge recorded on the order.
        return ((List<Map<String, Object>>) server.orderInfo(orderId).get("order_additional_list")).get(0);
    }

    /** Hands a finished picker's result back to the activity that started it for result. */
    private static void returnTo(Activity caller, Activity picker) {
        // The picker must have called finish() before its result is handed back.
        assertTrue(picker.isFinishing());
        // receiveResult finds the request code from the picker's intent and calls the caller's
        // onActivityResult with the picker's result.
        shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Searches a place on the search screen opened by tapping the given view, and picks it. */
    private static void pickPlace(Activity caller, View opener) throws Exception {
        Gazetteer.add("天河城", "天河路208号", "广州市", 23.1375, 113.331);
        click(opener);
        PPSearchAddressActivity_ search = awaitStart(caller, PPSearchAddressActivity_.class);
        ((EditText) search.findViewById(R.id.edit_search)).setText("天河");
        AdapterView<?> results = search.findViewById(R.id.search_listview);
        waitFor("places", () -> results.getCount() == 1);
        // A null view is enough: the list's item handler gets position 0.
        results.performItemClick(null, 0, 0);
        returnTo(caller, search);
    }

    /** Picks the first saved address on the list opened for picking. */
    private static void pickSaved(Activity caller) throws Exception {
        PPMyAddressesActivity_ saved = awaitStart(caller, PPMyAddressesActivity_.class);
        // justSelect true means the list was opened for picking an address, not managing them.
        assertTrue(saved.getIntent().getBooleanExtra("justSelect", false));
        AdapterView<?> rows = saved.findViewById(R.id.listview);
        waitFor("saved addresses", () -> rows.getCount() > 0);
        rows.performItemClick(null, 0, 0);
        returnTo(caller, saved);
    }

    /** Opens the schedule, goes to tomorrow and taps the first hour starting a free run of the given length. */
    private static String pickSlot(Activity form, int hours) {
        click(form, R.id.order_time_container);
        waitFor("schedule", () -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.gridView) != null);
        Dialog picker = dialog();
        // The second date tab must be tomorrow; substring(5) drops the year and dash from the
        // date, leaving month and day.
        click(picker.findViewById(R.id.date2));
        assertTrue(((TextView) picker.findViewById(R.id.date2)).getText().toString().startsWith(tomorrow().substring(5)));
        android.widget.GridView grid = picker.findViewById(R.id.gridView);
        // Slides a window of the given length over the grid and takes the first one whose cells
        // are all enabled; for example, for two hours with cells 0, 1 and 3 busy, it picks cell 4.
        for (int i = 0; i + hours <= grid.getCount(); i++) {
            boolean free = true;
            for (int k = i; k < i + hours; k++) {
                free &= grid.getAdapter().isEnabled(k);
            }
            if (free) {
                String hour = (String) grid.getItemAtPosition(i);
                grid.performItemClick(null, i, 0);
                // Picking a cell closes the schedule dialog.
                assertFalse(picker.isShowing());
                return hour;
            }
        }
        throw new AssertionError("no free slot tomorrow");
    }

    /** Confirms the form, answers the confirmation, checks the created-order dialog and opens payment. */
    private static String confirmOrder(PPOrderDirectlyActivity_ form, String createdMessage) throws Exception {
        click(form, R.id.button_confirm);
        // Two dialogs in turn: this question, then, once the server replies, the message that the
        // order was created.
        assertEquals("是否确认订单?", message());
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor("order created", () -> createdMessage.equals(message()));
        assertTrue(ShadowToast.showedToast("创建订单成功:"));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        PPOrderPayActivity_ pay = awaitStart(form, PPOrderPayActivity_.class);
        // Opening payment finishes the form, and the pay screen is told it came from confirmation.
        assertTrue(form.isFinishing());
        assertEquals("confirm", pay.getIntent().getStringExtra("from"));
        return pay.getIntent().getStringExtra("order_id");
    }

    /** Taps the pay button, chooses the method's row in the pay dialog and taps OK. */
    private static void pay(Activity order, int methodRow) {
        // The method's row is tapped first, then OK, in the dialog the pay button opened.
        click(order, R.id.button_pay);
        Dialog dialog = dialog();
        click(dialog.findViewById(methodRow));
        click(dialog.findViewById(R.id.button_ok));
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null only when no alert has been shown; a dialog without a message gives the string
        // "null".
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The page at the given position of an activity's ViewPager (pages are not kept in child order). */
    private static View page(Activity activity, int position) throws Exception {
        ViewGroup pager = activity.findViewById(R.id.pager);
        // ViewPager keeps each page's adapter position in a private field of its LayoutParams;
        // this is read through reflection because children are not added in position order.
        java.lang.reflect.Field field = android.support.v4.view.ViewPager.LayoutParams.class.getDeclaredField("position");
        field.setAccessible(true);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (field.getInt(pager.getChildAt(i).getLayoutParams()) == position) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page " + position);
    }

    /** The rows of a list that hold a view with the given id (not its header or footer). */
    private static List<View> rows(ViewGroup list, int id) {
        List<View> out = new ArrayList<View>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Header and footer rows lack the given id, so they are left out.
            if (list.getChildAt(i).findViewById(id) != null) {
                out.add(list.getChildAt(i));
            }
        }
        return out;
    }

    private static List<String> texts(ViewGroup list, int id) {
        List<String> out = new ArrayList<String>();
        for (View row : rows(list, id)) {
            out.add(text(row, id));
        }
        return out;
    }

    /** What the order form shows after 合计: the price to pay. */
    private static String total(Activity form) {
        ArrayList<View> found = new ArrayList<View>();
        // Text search matches views containing the total label; the first match is taken and its
        // next sibling in the same parent is the price shown.
        form.getWindow().getDecorView().findViewsWithText(found, form.getString(R.string.total), View.FIND_VIEWS_WITH_TEXT);
        ViewGroup bar = (ViewGroup) found.get(0).getParent();
        return ((TextView) bar.getChildAt(bar.indexOfChild(found.get(0)) + 1)).getText().toString();
    }

    /** The tappable view inside the group (a button, or the row it sits in) that shows the given text. */
    private static View viewWithText(View group, String text) {
        ArrayList<View> found = new ArrayList<View>();
        group.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertFalse("no view shows " + text, found.isEmpty());
        View view = found.get(0);
        // Climbs to the nearest clickable parent, but stops at a direct child of the group, which
        // is returned even if it is not clickable.
        while (!view.isClickable() && view.getParent() != group) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** A finger's tap (down, up) for rows that act on touch. */
    private static void tap(View view) {
        // Down and up share one time and point (1, 1), enough for a row that acts on the touch
        // sequence; idle() then runs what the touch posted.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
