/*
 * Checks the rules that the paging list and grid, the price and colour filter dialog, the date
 * picker, the adapters, the loading screen, the scroll view and the tab button keep. Views are
 * built in a bare Activity under Robolectric. The fake main looper is advanced through settle, so
 * that posted work, layout and scroll callbacks run in between the steps of each check. Paging is
 * driven by scrollToEnd and filled through an ArrayAdapter with rows, while the filter checks find
 * options by their label through option and selected and feed in the label data from the server.
 */
package com.taldabex.app.artisan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.taldabex.app.artisan.adapter.PPCommentAdapter;
import com.taldabex.app.artisan.adapter.PPCouponAdapter;
import com.taldabex.app.artisan.adapter.PPCouponItemAdapter;
import com.taldabex.app.artisan.adapter.PPNailAdapter;
import com.taldabex.app.artisan.adapter.PPRecyclingPageAdapter;
import com.taldabex.app.artisan.bean.PPComment;
import com.taldabex.app.artisan.bean.PPNail;
import com.taldabex.app.artisan.bean.PPUserCoupon;
import com.taldabex.app.artisan.ui.LoadMoreGridView;
import com.taldabex.app.artisan.ui.LoadingActivity;
import com.taldabex.app.artisan.ui.LoadMoreListView;
import com.taldabex.app.artisan.ui.PPDatePicker;
import com.taldabex.app.artisan.ui.PPFilterDialog;
import com.taldabex.app.artisan.ui.PPLoadingContainer;
import com.taldabex.app.artisan.ui.PPScrollView;
import com.taldabex.app.artisan.ui.PPSelectableButton;
import com.taldabex.app.artisan.ui.wheel.widget.WheelView;
import com.taldabex.app.artisan.util.HttpConnection;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Rules the list, grid, rows, dialogs and widgets carry for the jobs: paging, the filter's result, the date picker's choice, empty data. */
public class WidgetRulesTest extends AppTestBase {

    /**
     * Advances the fake main-looper clock by 100 ms, so that posted runnables, layout and scroll
     * listeners run before the next assertion.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Starts from the top and scrolls in half-height steps until the list cannot scroll further
     * down, stopping after 100 steps so that a list that never ends cannot loop forever.
     */
    private static void scrollToEnd(AbsListView view) {
        view.setSelection(0);
        settle();
        for (int i = 0; i < 100 && view.canScrollList(1); i++) {
            view.scrollListBy(view.getHeight() / 2); // as a finger does, a stretch at a time
            settle();
        }
    }

    /**
     * For example, rows(3, 2) gives "row 3" and "row 4".
     */
    private static List<String> rows(int from, int count) {
        List<String> rows = new ArrayList<>();
        for (int i = from; i < from + count; i++) {
            rows.add("row " + i);
        }
        return rows;
    }

    /** List and grid alike: an empty or short list asks for nothing; one load at the end until complete. */
    @Test
    public void loadMoreIsAskedOnceAtTheEndAndNotAfterTheLastPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (boolean grid : new boolean[] { false, true }) {
            // A one-element array, so that the listener lambda can increment it.
            int[] loads = { 0 };
            AbsListView view;
            Runnable complete;
            Consumer<Boolean> hasMore;
            if (grid) {
                LoadMoreGridView g = new LoadMoreGridView(activity);
                g.setNumColumns(2);
                g.setOnLoadMoreListener(() -> loads[0]++);
                view = g;
                complete = g::onLoadMoreComplete;
                hasMore = g::setHasMore;
            } else {
                LoadMoreListView l = new LoadMoreListView(activity);
                l.setOnLoadMoreListener(() -> loads[0]++);
                view = l;
                complete = l::onLoadMoreComplete;
                hasMore = l::setHasMore;
            }
            activity.setContentView(view);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                    new ArrayList<String>());
            view.setAdapter(adapter);
            // First with no rows and then with three, which all fit on screen; reaching the end of
            // a list that cannot scroll must not ask for more.
            scrollToEnd(view);
            adapter.addAll(rows(0, 3));
            scrollToEnd(view);
            assertEquals("empty or short, grid " + grid, 0, loads[0]);

            // Sixty rows now overflow the view, so only scrolling to the bottom may trigger a
            // load.
            adapter.addAll(rows(3, 57));
            settle();
            assertEquals("at the top, grid " + grid, 0, loads[0]);
            scrollToEnd(view);
            assertEquals("at the end, grid " + grid, 1, loads[0]);
            // Further scrolls before onLoadMoreComplete must not ask again while the first load is
            // open.
            scrollToEnd(view);
            scrollToEnd(view);
            assertEquals("while loading, grid " + grid, 1, loads[0]);

            // The next page is appended before completing, which reopens loading for the new end.
            adapter.addAll(rows(60, 20));
            complete.run();
            scrollToEnd(view);
            assertEquals("next page, grid " + grid, 2, loads[0]);

            // With hasMore false, completing ends paging for good, and the footer label shows the
            // no-more text.
            hasMore.accept(false);
            complete.run();
            scrollToEnd(view);
            assertEquals("after the last page, grid " + grid, 2, loads[0]);
            assertEquals(activity.getString(R.string.load_more_no_more), text(view, R.id.load_more_lab_view));
        }
    }

    /**
     * Searches both containers by visible text and requires exactly one match, so each label must
     * be unique across prices and colours.
     */
    private static TextView option(Dialog dialog, String label) {
        ArrayList<View> found = new ArrayList<View>();
        dialog.findViewById(R.id.filter_price_container).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        dialog.findViewById(R.id.filter_color_container).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(label, 1, found.size());
        return (TextView) found.get(0);
    }

    /**
     * Returns the given labels that are currently selected, in the order they were passed.
     */
    private static List<String> selected(Dialog dialog, String... labels) {
        List<String> on = new ArrayList<>();
        for (String label : labels) {
            if (option(dialog, label).isSelected()) {
                on.add(label);
            }
        }
        return on;
    }

    /**
     * One price and one colour at most, a second tap clears; OK reports the server's own maps (null for any);
     * a choice left without OK is forgotten and the confirmed one shows again.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void filterDialogReportsTheConfirmedPriceAndColour() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HashMap<String, Object> labels = (HashMap<String, Object>) ((HashMap<String, Object>) call(
                HttpConnection.PRODUCT_LABEL_2_URL)).get("label");
        HashMap<String, Object> nails = (HashMap<String, Object>) labels.get("1");
        ArrayList<HashMap<String, Object>> costs = (ArrayList<HashMap<String, Object>>) nails.get("price");
        ArrayList<HashMap<String, Object>> colors = (ArrayList<HashMap<String, Object>>) nails.get("color");
        // The dialog is built from the price and colour lists out of the server's label reply.
        PPFilterDialog filter = new PPFilterDialog(activity, costs, colors);
        List<Object[]> results = new ArrayList<>();
        PPFilterDialog.OnSelectedListener listener = (cost, color) -> results.add(new Object[] { cost, color });
        String[] all = { "100元以下", "100-200元", "200元以上", "红色系", "粉色系", "裸色系" };

        filter.display(listener);
        Dialog shown = dialog();
        assertEquals(Collections.emptyList(), selected(shown, all));
        // Trace: 100-200 is selected, then 200以上 replaces it since only one price is allowed; 粉色系
        // is tapped twice and so ends up cleared.
        click(option(shown, "100-200元"));
        click(option(shown, "200元以上"));
        click(option(shown, "粉色系"));
        click(option(shown, "粉色系"));
        assertEquals(Arrays.asList("200元以上"), selected(shown, all));
        click(option(shown, "红色系"));
        assertEquals(Arrays.asList("200元以上", "红色系"), selected(shown, all));
        click(shown.findViewById(R.id.button_ok));
        assertFalse(shown.isShowing());
        assertEquals(1, results.size());
        // assertSame: the listener gets the very map from costs, not a copy.
        assertSame(costs.get(2), results.get(0)[0]);
        assertEquals(Integer.valueOf(200), (Integer) costs.get(2).get("price_start"));
        assertSame(colors.get(0), results.get(0)[1]);

        // The same Dialog instance is shown again, so shown still refers to it. It opens with the
        // confirmed price and colour.
        filter.display(listener);
        assertEquals(Arrays.asList("200元以上", "红色系"), selected(shown, all));
        // Tapping the chosen price clears it, and 裸色系 replaces 红色系.
        click(option(shown, "200元以上"));
        click(option(shown, "裸色系"));
        assertEquals(Arrays.asList("裸色系"), selected(shown, all));
        // Dismissing without OK throws away the pending choice, and the next display restores the
        // confirmed one.
        filter.dismiss();
        filter.display(listener);
        assertEquals(Arrays.asList("200元以上", "红色系"), selected(shown, all));

        // Reset clears every option; OK then reports null for both, meaning any price and any
        // colour.
        click(shown.findViewById(R.id.button_reset));
        assertEquals(Collections.emptyList(), selected(shown, all));
        click(shown.findViewById(R.id.button_ok));
        assertEquals(2, results.size());
        assertNull(results.get(1)[0]);
        assertNull(results.get(1)[1]);
    }

    /** The wheels offer the seven days from tomorrow and the hours 9 to 21; OK gives yyyy-MM-dd and the hour. */
    @Test
    public void datePickerGivesTheChosenDayAndHour() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> chosen = new ArrayList<>();
        new PPDatePicker().displayAlert(activity, (date, hour) -> chosen.add(date + " " + hour));
        Dialog shown = dialog();
        WheelView days = (WheelView) shown.findViewById(R.id.datePicker);
        WheelView hours = (WheelView) shown.findViewById(R.id.timePicker);
        // Both wheels are set to an index far past their range; the expected result below shows
        // that the choice lands on the last day and the last hour.
        days.setCurrentItem(99);
        hours.setCurrentItem(99);
        // The seventh day counted from tomorrow is today plus seven.
        LocalDate last = LocalDate.now().plusDays(7);
        String week = "周" + last.getDayOfWeek().getDisplayName(TextStyle.NARROW, Locale.CHINA);
        List<String> labels = new ArrayList<>();
        // Reads the labels of the first, second and seventh day items straight from the wheel
        // adapter.
        for (int i : new int[] { 0, 1, 6 }) {
            View item = days.getViewAdapter().getItem(i, null, new FrameLayout(activity));
            labels.add(((TextView) item).getText().toString());
        }
        DateTimeFormatter label = DateTimeFormatter.ofPattern("MM月dd日");
        assertEquals(Arrays.asList(LocalDate.now().plusDays(1).format(label) + " 明天",
                LocalDate.now().plusDays(2).format(label) + " 后天", last.format(label) + " " + week), labels);
        click(shown.findViewById(R.id.button_date_ok));
        // LocalDate's toString gives the yyyy-MM-dd form, followed by the hour 21.
        assertEquals(Arrays.asList(last + " 21"), chosen);
        assertFalse(shown.isShowing());
    }

    /** Rows and widgets bound to empty data: a comment without photos, an artisan without skills, a coupon without category. */
    @Test
    public void rowsAndWidgetsTakeEmptyData() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        PPCommentAdapter comments = new PPCommentAdapter(activity);
        ArrayList<PPComment> said = new ArrayList<>();
        // Two comments: one with one photo and one with an empty photo list.
        for (List<String> photos : Arrays.asList(Arrays.asList("/static/red.png"), new ArrayList<String>())) {
            PPComment comment = new PPComment();
            comment.avatar = "";
            comment.score = "1";
            comment.photos = photos;
            said.add(comment);
        }
        comments.setItems(said);
        View row = comments.getView(0, null, parent);
        assertEquals(View.VISIBLE, row.findViewById(R.id.images_container).getVisibility());
        // The row built for the first comment is passed back as convertView for the second, so
        // binding has to hide the photo container that the earlier binding showed.
        assertEquals(View.GONE, comments.getView(1, row, parent).findViewById(R.id.images_container).getVisibility());

        PPNailAdapter nails = new PPNailAdapter(activity, 0);
        PPNail nail = new PPNail();
        nail.avatar = "";
        nail.skill = "";
        nails.setItems(new ArrayList<>(Arrays.asList(nail)));
        // An empty skill string produces no tag views.
        assertEquals(0, ((ViewGroup) nails.getView(0, null, parent).findViewById(R.id.nail_tag_container)).getChildCount());

        PPCouponItemAdapter coupons = new PPCouponItemAdapter(activity);
        PPUserCoupon coupon = new PPUserCoupon();
        coupon.stat = "1";
        coupon.amount = "10";
        coupon.category = "";
        coupons.setItems(new ArrayList<>(Arrays.asList(coupon)));
        // An empty category is shown as "[]".
        assertEquals("[]", ((TextView) coupons.getView(0, null, parent).findViewById(R.id.type)).getText().toString());

        // A null coupon list still gives a placeholder text for position 0.
        assertEquals("暂无可用优惠券", new PPCouponAdapter<PPUserCoupon>(activity, null).getItemText(0));
        assertEquals(0, new PPRecyclingPageAdapter(activity, new ArrayList<String>()).getCount());
        new PPLoadingContainer(activity).startLoading();
    }

    /** A loading screen that replaced another stays closable when the other one ends after it started. */
    @Test
    public void closeDialogFinishesTheLoadingScreenThatReplacedAnother() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Order: the first screen starts, a second display starts another, and only then is the
        // first destroyed; closeDialog must still finish the second.
        LoadingActivity.displayDialog(activity);
        ActivityController<LoadingActivity> first = Robolectric.buildActivity(LoadingActivity.class).setup();
        LoadingActivity.displayDialog(activity);
        LoadingActivity second = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        first.pause().stop().destroy();
        LoadingActivity.closeDialog();
        assertTrue(second.isFinishing());
    }

    /** With scrolling off, a drag over a child that takes no touches scrolls nothing. */
    @Test
    public void scrollViewWithScrollingOffStaysPut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PPScrollView scroll = new PPScrollView(activity);
        View tall = new View(activity);
        tall.setMinimumHeight(2000);
        scroll.addView(tall);
        // A 300×300 viewport over a 2000-pixel child leaves room to scroll, so a scroll position
        // of zero proves the scrolling was switched off.
        scroll.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 300, 300);
        scroll.setScrollEnabled(false);
        long down = android.os.SystemClock.uptimeMillis();
        // The finger goes down at y 250 and moves up to 50 in 20-pixel steps, a 200-pixel drag
        // that would otherwise scroll the content.
        scroll.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 150, 250, 0));
        for (int y = 230; y >= 50; y -= 20) {
            scroll.dispatchTouchEvent(MotionEvent.obtain(down, down + 250 - y, MotionEvent.ACTION_MOVE, 150, y, 0));
        }
        scroll.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, 150, 50, 0));
        assertEquals(0, scroll.getScrollY());
    }

    /** A tab's icon is 25dp on any screen. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void tabIconIs25dp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // At xhdpi one dp is two pixels, so 25dp is 50 pixels.
        assertEquals(50, new PPSelectableButton(activity).getChildAt(0).getLayoutParams().width);
    }
}
