/*
 * Drives the app's browsing screens under Robolectric and checks each one against what the test
 * server returns for the same query. Helpers build expected lists by calling the server directly
 * (serverNames, products, artisans). Other helpers start a screen and wait until its adapter
 * matches (home, nailCategory, artisan, product), or simulate input (tap, clickText, tapBanner).
 * Some tests change shared static state, namely the page size and the current city code, and set
 * it back afterwards; locate or LocationClient.deliver(null) fixes what location the app sees.
 * finishedOrder takes an order through create, pay, a server-side advance and confirm, so tests
 * get an artisan who served the user and an order they can comment on.
 */
package com.taldabex.app.artisan;

import static com.taldabex.app.artisan.util.HttpConnection.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.taldabex.app.artisan.bean.PPBanners;
import com.taldabex.app.artisan.bean.PPComment;
import com.taldabex.app.artisan.bean.PPNail;
import com.taldabex.app.artisan.bean.PPProduct;
import com.taldabex.app.artisan.bean.PPUser;
import com.taldabex.app.artisan.ui.HListView;
import com.taldabex.app.artisan.ui.LoadMoreGridView;
import com.taldabex.app.artisan.util.PPBusProvider;
import com.taldabex.app.artisan.util.events.PPChangeCityEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Browsing: home page, product and artisan lists, search, artisan and product screens, favourites, comments. */
public class BrowseJobsTest extends AppTestBase {

    /**
     * City code sent as "city" with every expected-list query and written back into
     * Common.gCurrentCity.code after a test changes it; expected lists only equal the screens'
     * lists while the app queries this same city.
     */
    private static final String GZ = "510000";

    /** Product names / artisan nicknames / comment texts an adapter holds, in order. */
    private static List<String> names(Adapter adapter) {
        // Builds the list in adapter order, so a comparison with the server's list also checks
        // ordering, not just membership.
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Picks the shown field by runtime type; any item that is neither a PPProduct nor a
            // PPNail is cast to PPComment, so an adapter of some other type throws
            // ClassCastException.
            out.add(item instanceof PPProduct ? ((PPProduct) item).product_name
                    : item instanceof PPNail ? ((PPNail) item).nickname : ((PPComment) item).content);
        }
        return out;
    }

    /** The same for the server's answer to a query (list key "product", "artisan" or "comment"). */
    @SuppressWarnings("unchecked")
    private static List<String> serverNames(String path, String key, String... keyValues) {
        List<String> out = new ArrayList<String>();
        // Any list key other than "product" or "artisan" falls through to the comment text field
        // "content".
        String field = key.equals("product") ? "product_name" : key.equals("artisan") ? "nickname" : "content";
        // The reply is expected to hold a list under the key; if it does not, the enhanced for
        // loop below gets null and throws NullPointerException.
        HashMap<?, ?> reply = (HashMap<?, ?>) call(path, keyValues);
        for (HashMap<String, Object> item : (List<HashMap<String, Object>>) reply.get(key)) {
            out.add((String) item.get(field));
        }
        return out;
    }

    /**
     * Concatenates two key/value arrays, head first; e.g. {"city", GZ} with {"sort", "price"}
     * gives {"city", GZ, "sort", "price"}. Both parts must have even length to keep pairs aligned.
     */
    private static String[] with(String[] head, String... tail) {
        String[] all = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }

    private static List<String> products(String... kv) {
        // The city pair is always prepended, so callers pass only the screen-specific parameters
        // and still match the request the screen sends for the current city.
        return serverNames(PRODUCT_LIST_URL, "product", with(new String[] {"city", GZ}, kv));
    }

    private static List<String> artisans(String... kv) {
        return serverNames(NAIL_LIST_URL, "artisan", with(new String[] {"city", GZ}, kv));
    }

    private static Bundle extras(String key, String value) {
        Bundle extras = new Bundle();
        extras.putString(key, value);
        return extras;
    }

    /** A finger tap (down + up) on a view that handles touches itself (product grid rows). */
    private static void tap(View view) {
        // Both events share down time t; the up event is stamped 50 ms later, and (1, 1) lies
        // inside the view so the press counts as a tap.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // Idling the main looper runs the click handling the view posts, so a started activity is
        // already recorded when the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the only view showing the text inside a container (popup menu, dialog, screen). */
    private static void clickText(View root, String label) {
        ArrayList<View> found = new ArrayList<View>();
        // Text matching here is a case-insensitive containment test, so a label that is also part
        // of another view's text is found twice and the assertion below fails instead of clicking
        // the wrong view.
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(label, 1, found.size());
        click(found.get(0));
    }

    private static String skillTag(View root, int i) {
        // Returns the text of child i of the artisan's tag container; index 1 is the second tag.
        return ((TextView) ((ViewGroup) root.findViewById(R.id.nail_tag_container)).getChildAt(i)).getText().toString();
    }

    private static PopupWindow popup() {
        // Only the most recently shown popup is returned, so this must be called after the click
        // that opens the wanted popup.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static PPMainActivity_ home() {
        // Delivering null before the screen starts means the home page loads without a location
        // reading.
        LocationClient.deliver(null);
        PPMainActivity_ home = start(PPMainActivity_.class);
        ViewGroup dots = (ViewGroup) home.findViewById(R.id.dots);
        // Waits for exactly three banner dots, at least one recommended product and the inflated
        // activity blocks; homePage and tapBanner both rely on there being three banners.
        waitFor("home content", () -> dots.getChildCount() == 3 && home.mRecommendAdapter.getCount() > 0
                && home.findViewById(R.id.activity_image1) != null);
        return home;
    }

    /** Swipes the carousel to a banner and taps the page shown. */
    private static void tapBanner(PPMainActivity_ home, int banner) {
        ViewPager pager = (ViewPager) home.findViewById(R.id.carouselView);
        // The carousel repeats its three banners, so this jumps a full cycle forward and then adds
        // the banner index; e.g. current item 7 gives 7 - 1 + 3 + 0 = 9, and 9 % 3 = 0 is banner
        // 0.
        int item = pager.getCurrentItem() - pager.getCurrentItem() % 3 + 3 + banner;
        // Passing false jumps without animation, so the page is in place after one idle.
        pager.setCurrentItem(item, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The pager lays page n out at left n times its width, so this finds the child showing
            // the chosen position, whatever the child order.
            if (pager.getChildAt(i).getLeft() == item * pager.getWidth()) {
                click(pager.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("banner page not laid out");
    }

    private static PPSelectNailArtistActivity_ nailCategory(PPMainActivity_ home) throws Exception {
        click(home, R.id.button_nail);
        PPSelectNailArtistActivity_ list = startNext(home, PPSelectNailArtistActivity_.class);
        // The size matches ONE_PAGE_SIZE, so when a test shrinks the page size the expected list
        // is still one page.
        List<String> page = products("category", "1", "size", "" + PPBaseActivity.ONE_PAGE_SIZE);
        // The style header built from Common.gLabels needs those labels, so the wait covers them
        // as well as the grid.
        waitFor("category list", () -> names(list.mAdapter).equals(page) && Common.gLabels != null);
        return list;
    }

    private static PPNailActivity_ artisan(String id) {
        PPNailActivity_ nail = start(PPNailActivity_.class, extras("artisan_id", id));
        // Expected works are the artisan's products in the current city, which is what the works
        // grid should end up showing.
        List<String> works = products("artisan_id", id);
        waitFor("artisan and works", () -> text(nail, R.id.nail_name).length() > 0
                && names(nail.mAdapter).equals(works));
        return nail;
    }

    private static PPArtistDetailActivity_ product(String id) {
        PPArtistDetailActivity_ work = start(PPArtistDetailActivity_.class, extras("product_id", id));
        waitFor("product and artisan", () -> text(work, R.id.product_name).length() > 0
                && text(work, R.id.nail_name).length() > 0);
        return work;
    }

    /** Hands the app a location fix at 王小美's place (artisan 101) in 广州. */
    private static void locate() {
        BDLocation fix = new BDLocation();
        // These coordinates equal the "here" pair artisansNearby sends, so the distance shown to
        // artisan 101 comes out as 0.0 km.
        fix.setLatitude(23.1291);
        fix.setLongitude(113.3245);
        fix.setCity("广州市");
        LocationClient.deliver(fix);
        // The base's reset ran after the application had started its client and forgot it: start it again.
        NailApplication app = (NailApplication) RuntimeEnvironment.getApplication();
        app.startLocation();
        // Until the application reports a current location, screens started next would still query
        // without coordinates.
        waitFor("location fix", () -> app.getCurrentLocation() != null);
    }

    /** A direct booking of the user with the artisan, paid, served and confirmed (state 70); returns its id. */
    @SuppressWarnings("unchecked")
    private static String finishedOrder(PPUser u, String artisanId, String type) {
        // The schedule reply maps dates to maps of hour to slot state.
        HashMap<String, Object> days = (HashMap<String, Object>) call(NAIL_SCHEDULE_URL, "artisan_id", artisanId);
        // The last key in sorted order is taken as the booking date; hour is filled in by the loop
        // below.
        String date = new TreeSet<String>(days.keySet()).last(), hour = null;
        Map<String, Object> hours = new TreeMap<String, Object>((Map<String, Object>) days.get(date));
        for (Map.Entry<String, Object> slot : hours.entrySet()) {
            // Keeps the first hour key, in sorted order, whose slot value is Integer 1; e.g.
            // {"09"=0, "10"=1, "11"=1} gives "10".
            hour = hour == null && Integer.valueOf(1).equals(slot.getValue()) ? slot.getKey() : hour;
        }
        String[] me = {"user_id", u.user_id, "token", u.token};
        // product_id "0" makes this a direct booking with the artisan rather than one for a listed
        // product; type is passed through from the caller.
        String id = (String) ((HashMap<?, ?>) call(ORDER_CREATE_URL, with(me, "artisan_id", artisanId,
                "product_id", "0", "type", type, "book_date", date, "book_hour", hour, "location", "天河城",
                "address", "天河路208号", "latitude", "23.1375", "longitude", "113.331", "order_price", "50")))
                .get("order_id");
        // Payment info must be requested before the paid callback is sent for the same order.
        call(ORDER_GET_PAY_INFO_URL, with(me, "order_id", id, "pay_type_id", "3"));
        call(PAYED_CALLBACK_URL, with(me, "order_id", id));
        // Moves the order on the server to state 60 directly, so the confirm call below can bring
        // it to the finished state.
        server.advanceOrder(id, 60);
        call(ORDER_CONFIRM_URL, with(me, "order_id", id));
        return id;
    }

    /** Home page: server banners with dots (next every 3 s), activity blocks, recommended grid; taps route as coded. */
    @Test
    public void homePage() throws Exception {
        PPMainActivity_ home = home();
        ViewGroup dots = (ViewGroup) home.findViewById(R.id.dots);
        ViewPager pager = (ViewPager) home.findViewById(R.id.carouselView);
        // Position modulo 3 is the banner index; the one after the current banner, wrapping from 2
        // to 0, should show after one auto-advance.
        int next = (pager.getCurrentItem() + 1) % 3;
        // Advancing the main looper's clock by three seconds runs the carousel's scheduled advance
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(next, pager.getCurrentItem() % 3);
        for (int i = 0; i < 3; i++) {
            // Exactly one dot, the one for the new banner, is selected.
            assertEquals(i == next, dots.getChildAt(i).isSelected());
        }
        ViewGroup content = (ViewGroup) home.findViewById(R.id.main_contentview);
        // The two activity blocks are found as the two views directly after the activity title in
        // the content layout.
        int title = content.indexOfChild(home.findViewById(R.id.activity_title));
        View block1 = content.getChildAt(title + 1), block2 = content.getChildAt(title + 2);
        assertEquals("新人专享", ((PPBanners) block1.findViewById(R.id.activity_image1).getTag()).title);
        assertEquals("金牌美甲师", ((PPBanners) block2.findViewById(R.id.activity_image1).getTag()).title);
        // This reply also carries sug_date, which the recommended section title must include.
        HashMap<?, ?> rec = (HashMap<?, ?>) call(PRODUCT_BY_RECOMMEND, "global", "1", "city", GZ);
        assertEquals("本周推荐 " + rec.get("sug_date") + "更新", text(home, R.id.recommentd_title));
        assertEquals(serverNames(PRODUCT_BY_RECOMMEND, "product", "global", "1", "city", GZ), names(home.mRecommendAdapter));

        tapBanner(home, 0);
        Intent web = nextStarted(home, PPWebviewActivity_.class);
        assertEquals("春季美甲节", web.getStringExtra("title"));
        assertTrue(web.getStringExtra("url").endsWith("/web/spring"));
        click(block2.findViewById(R.id.activity_image1));
        Intent list = nextStarted(home, PPSelectNailActivity_.class);
        assertEquals("PPMainActivity", list.getStringExtra("from"));
        assertTrue(list.getStringExtra("url").endsWith("/api/artisan/list"));
        assertEquals("order", ((HashMap<?, ?>) list.getSerializableExtra("params")).get("sort"));
        // Grid rows handle touches themselves, so a real tap is sent rather than a click; the
        // started intent must carry row 1's product id.
        tap(((ViewGroup) home.findViewById(R.id.recommentd_gridView)).getChildAt(1));
        assertEquals(((PPProduct) home.mRecommendAdapter.getItem(1)).product_id,
                nextStarted(home, PPArtistDetailActivity_.class).getStringExtra("product_id"));

        // two reloads answered together (as the start's and a located city's) show one set of banners and products
        PPBusProvider.getInstance().post(new PPChangeCityEvent());
        PPBusProvider.getInstance().post(new PPChangeCityEvent());
        waitForReplies();
        assertEquals(3, dots.getChildCount());
        assertEquals(serverNames(PRODUCT_BY_RECOMMEND, "product", "global", "1", "city", GZ), names(home.mRecommendAdapter));
    }

    /** Category button -> product grid with style header; the sort popup reorders; the filter narrows. */
    @Test
    public void categoryProductsSortAndFilter() throws Exception {
        PPSelectNailArtistActivity_ list = nailCategory(home());
        assertEquals("美甲", text(list, R.id.textview_title));
        HListView styles = (HListView) list.findViewById(R.id.hlistview);
        assertTrue(styles.isShown());
        assertEquals(3, styles.getAdapter().getCount());
        assertEquals("法式", ((HashMap<?, ?>) styles.getAdapter().getItem(0)).get("label_name"));

        click(list, R.id.button_sort);
        PopupWindow sort = popup();
        assertTrue(sort.isShowing());
        // Choosing an option must also close the popup.
        clickText(sort.getContentView(), "价格从低到高");
        assertFalse(sort.isShowing());
        List<String> byPrice = products("category", "1", "sort", "price", "sort_type", "asc");
        // Checks the server data itself, so the sorted list differs from the default order and the
        // wait below proves a reload.
        assertEquals("基础美甲套餐", byPrice.get(0));
        waitFor("sorted by price", () -> names(list.mAdapter).equals(byPrice));

        click(list, R.id.button_filter);
        Dialog filter = dialog();
        clickText(filter.findViewById(R.id.filter_price_container), "100元以下");
        click(filter.findViewById(R.id.button_ok));
        // The filter request keeps the current price sort along with the new price range.
        List<String> cheap = products("category", "1", "sort", "price", "sort_type", "asc", "price_start", "0",
                "price_end", "100");
        // The filtered list must be smaller but not empty, otherwise matching the grid would prove
        // nothing.
        assertTrue(cheap.size() > 0 && cheap.size() < byPrice.size());
        waitFor("filtered by price", () -> names(list.mAdapter).equals(cheap));
    }

    /** Category list: pages load on scroll to the end; a style opens its sub-category; nothing found shows no-results. */
    @Test
    public void categoryListPagingStyleAndNoResults() throws Exception {
        PPMainActivity_ home = home();
        PPSelectNailArtistActivity_ list;
        // A page size of 3 is set before the screen starts so its first request asks for three
        // items; the static is shared across tests, hence the finally.
        PPBaseActivity.ONE_PAGE_SIZE = 3;
        try {
            // paged is a local assigned once so the lambda below can capture it.
            PPSelectNailArtistActivity_ paged = list = nailCategory(home);
            LoadMoreGridView grid = list.mGridView;
            // No background means the no-results picture is not shown while the grid has items.
            assertNull(grid.getBackground());
            // Selecting the last row reaches the end of the grid and triggers loading the next
            // page.
            grid.setSelection(grid.getCount() - 1);
            // No size parameter here, so this is the whole category; the second page should bring
            // the grid up to it.
            List<String> all = products("category", "1");
            waitFor("second page", () -> names(paged.mAdapter).equals(all));
            // Scrolling to the end again after everything has loaded should make the footer show
            // the no-more text instead of requesting another page.
            grid.setSelection(grid.getCount() - 1);
            TextView footer = (TextView) grid.findViewById(R.id.load_more_lab_view);
            String end = list.getString(R.string.load_more_no_more);
            waitFor("end of list", () -> footer.getText().toString().equals(end));
            assertEquals(all, names(list.mAdapter));
            // Scrolling back to the top keeps later child-index lookups in line with adapter
            // positions.
            grid.setSelection(0);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Restored even if an assertion above fails, so later tests see a page size of 20.
            PPBaseActivity.ONE_PAGE_SIZE = 20;
        }

        HListView styles = (HListView) list.findViewById(R.id.hlistview);
        // Clicking the first style item opens a new list screen for that style.
        styles.performItemClick(styles.getChildAt(0), 0, 0);
        PPSelectNailArtistActivity_ sub = startNext(list, PPSelectNailArtistActivity_.class);
        assertEquals("法式", text(sub, R.id.textview_title));
        List<String> french = products("category", "1", "style", "1101");
        // The style list must be non-empty and smaller than the full category, so matching it
        // proves the style parameter was applied.
        assertTrue(french.size() > 0 && french.size() < 4);
        waitFor("style list", () -> names(sub.mAdapter).equals(french));

        click(sub, R.id.button_filter);
        // dialog() is called again for the OK button below; both calls are expected to return the
        // same open filter dialog.
        clickText(dialog().findViewById(R.id.filter_color_container), "红色系");
        click(dialog().findViewById(R.id.button_ok));
        // An empty result must both clear the adapter and set the grid background.
        waitFor("no results", () -> sub.mAdapter.getCount() == 0 && sub.mGridView.getBackground() != null);
        // The background must come from the no-results drawable, not just any drawable.
        assertEquals(R.drawable.screen_no_results_bitmap,
                shadowOf(sub.mGridView.getBackground()).getCreatedFromResId());
    }

    /** A product banner opens its list (its URL and params), a label link lists that label; no sort/filter. */
    @Test
    public void promotionalAndLabelledLists() throws Exception {
        PPMainActivity_ home = home();
        tapBanner(home, 1);
        PPSelectNailArtistActivity_ list = startNext(home, PPSelectNailArtistActivity_.class);
        // The banner list is the category with global set, and its title comes from the banner.
        List<String> expected = products("category", "1", "global", "1");
        waitFor("banner list", () -> names(list.mAdapter).equals(expected));
        assertEquals("人气美甲", text(list, R.id.textview_title));
        assertEquals(View.GONE, list.findViewById(R.id.button_sort).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.button_filter).getVisibility());

        // Scene 102 with a label_id and title in the query opens the label's product list titled
        // from the URI.
        PPActivityManager.redirectTo(home, 102,
                Uri.parse("http://jump.app-host.example?scene_id=102&label_id=1101&title=法式"));
        PPSelectNailArtistActivity_ byLabel = startNext(home, PPSelectNailArtistActivity_.class);
        // Label lists come from their own endpoint, still scoped to the current city.
        List<String> labelled = serverNames(PRODUCT_LIST_BY_LABEL_URL, "product", "label_id", "1101", "city", GZ);
        waitFor("label list", () -> names(byLabel.mAdapter).equals(labelled));
        assertEquals("法式", text(byLabel, R.id.textview_title));
        assertEquals(View.GONE, byLabel.findViewById(R.id.button_filter).getVisibility());
    }

    /** Artisans tab: rows with distance, sorts reorder, the type menu filters, a row opens the artisan. */
    @Test
    public void artisansNearby() throws Exception {
        // The location is delivered before the tab starts, so its first request already carries
        // coordinates.
        locate();
        String[] here = {"latitude", "23.1291", "longitude", "113.3245"};
        PPSelectNailActivity_ tab = start(PPSelectNailActivity_.class);
        List<String> all = artisans(here);
        waitFor("artisans", () -> names(tab.mAdapter).equals(all));
        // The row's child index is taken as its position in the expected list; this holds only
        // while the list starts at its first row.
        View row = tab.mListView.getChildAt(all.indexOf("王小美"));
        assertEquals("距离0.0公里", text(row, R.id.nail_distance));
        assertEquals(View.VISIBLE, row.findViewById(R.id.authen_superstar).getVisibility());
        assertEquals("美睫", skillTag(row, 1));
        // The order count is checked by pattern, since its value depends on orders other tests may
        // have made.
        assertTrue(text(row, R.id.nail_order_numbers).matches("共接单\\d+次"));

        click(tab, R.id.sort_distance_container);
        // The sort request keeps the coordinates so the server can measure distance.
        List<String> near = artisans(with(here, "sort", "distance", "sort_type", "asc"));
        assertEquals(Arrays.asList("王小美", "张婷", "陈静", "李娜"), near);
        waitFor("by distance", () -> names(tab.mAdapter).equals(near));
        click(tab, R.id.sort_tradenumber_container);
        List<String> busy = artisans(with(here, "sort", "order", "sort_type", "desc"));
        // The order-count ranking must differ from both other orders, otherwise the wait below
        // could pass without a reload.
        assertFalse(busy.equals(near) || busy.equals(all));
        waitFor("by orders", () -> names(tab.mAdapter).equals(busy));
        click(tab, R.id.sort_type_container);
        clickText(popup().getContentView(), "美睫");
        assertEquals("美睫", text(tab, R.id.sort_type));
        // Choosing a type keeps the order-count sort already selected, and adds skill 3.
        List<String> lashes = artisans(with(here, "skill", "3", "sort", "order", "sort_type", "desc"));
        assertTrue(lashes.size() > 0 && lashes.size() < all.size());
        waitFor("lash artisans", () -> names(tab.mAdapter).equals(lashes));

        // The intent to the artisan screen must carry the id of the clicked row's item.
        tab.mListView.performItemClick(tab.mListView.getChildAt(1), 1, 0);
        assertEquals(((PPNail) tab.mAdapter.getItem(1)).artisan_id,
                nextStarted(tab, PPNailActivity_.class).getStringExtra("artisan_id"));
    }

    /** Artisans tab: no fix, no distance; "only one" opens the one served artisan; a second tap turns a sort off. */
    @Test
    public void artisanListServedArtisanAndSortToggle() throws Exception {
        // With no location reading the rows must hide their distance.
        LocationClient.deliver(null);
        // A finished order of a fresh user with artisan 103 makes that artisan the one who served
        // this user; the list is expected to put them first with the "only one" button shown.
        finishedOrder(newUser(), "103", "5");
        PPSelectNailActivity_ tab = start(PPSelectNailActivity_.class);
        List<String> all = artisans();
        waitFor("artisans", () -> names(tab.mAdapter).equals(all));
        View served = tab.mListView.getChildAt(0);
        assertEquals(View.VISIBLE, served.findViewById(R.id.only_one).getVisibility());
        assertEquals(View.GONE, tab.mListView.getChildAt(1).findViewById(R.id.nail_distance).getVisibility());
        click(served.findViewById(R.id.only_one));
        assertEquals("103", nextStarted(tab, PPNailActivity_.class).getStringExtra("artisan_id"));

        click(tab, R.id.sort_tradenumber_container);
        List<String> busy = artisans("sort", "order", "sort_type", "desc");
        waitFor("by orders", () -> names(tab.mAdapter).equals(busy));
        // Tab selection state follows the active sort.
        assertTrue(tab.findViewById(R.id.sort_tradenumber).isSelected());
        // A second tap on the active sort turns it off and the list returns to the unsorted order.
        click(tab, R.id.sort_tradenumber_container);
        waitFor("sort off", () -> names(tab.mAdapter).equals(all));
        assertFalse(tab.findViewById(R.id.sort_tradenumber).isSelected());
    }

    /** The artisans tab's search screen loads matches as the keyword changes; an emptied field clears the list. */
    @Test
    public void searchArtisans() throws Exception {
        PPSelectNailActivity_ tab = start(PPSelectNailActivity_.class);
        click(tab, R.id.button_search);
        PPSearchNailActivity_ search = startNext(tab, PPSearchNailActivity_.class);
        EditText field = (EditText) search.findViewById(R.id.edit_search);
        field.setText("王");
        // Checks the server data so the screen's list can be compared with a fixed expectation.
        assertEquals(Arrays.asList("王小美"), artisans("keyword", "王"));
        waitFor("matches for 王", () -> names(search.mAdapter).equals(Arrays.asList("王小美")));
        field.setText("李");
        waitFor("matches for 李", () -> names(search.mAdapter).equals(Arrays.asList("李娜")));
        search.mListView.performItemClick(search.mListView.getChildAt(0), 0, 0);
        // Artisan 102 is the one whose nickname matched the second keyword.
        assertEquals("102", nextStarted(search, PPNailActivity_.class).getStringExtra("artisan_id"));
        // typed fast: the reply for 王 comes after 陈 was typed, and only 陈's matches stay
        field.setText("王");
        field.setText("陈");
        // All pending replies are handled, including the older one, before the list is checked.
        waitForReplies();
        assertEquals(Arrays.asList("陈静"), names(search.mAdapter));

        field.setText("");
        // Clearing the field empties the list at once, without waiting for a reply.
        assertEquals(0, search.mAdapter.getCount());
        call(CITY_LIST_URL);
        // After 300 ms more of main-looper time the list must still be empty, so nothing pending
        // refills it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0, search.mAdapter.getCount());
    }

    /** Artisan header from the server; works under the sort and category popups; a work opens with her. */
    @Test
    public void viewArtisan() throws Exception {
        PPNailActivity_ nail = artisan("101");
        // The header is compared with a fresh detail reply rather than fixed numbers, since other
        // tests add comments and orders.
        HashMap<?, ?> detail = (HashMap<?, ?>) call(NAIL_DETAIL_URL, "artisan_id", "101");
        int total = 0;
        String[] keys = {"comment_perfect_num", "comment_medium_num", "comment_bad_num"};
        int[] ids = {R.id.nail_good, R.id.nail_general, R.id.nail_bad};
        for (int i = 0; i < 3; i++) {
            total += Integer.parseInt((String) detail.get(keys[i]));
            // Each count label has a three-character prefix before the number, which substring(3)
            // strips.
            assertEquals(detail.get(keys[i]), text(nail, ids[i]).substring(3));
        }
        assertEquals("王小美", text(nail, R.id.nail_name));
        assertEquals("总评:" + total, text(nail, R.id.nail_total));
        assertEquals("共接单" + detail.get("order_num") + "次", text(nail, R.id.nail_tradenumber));
        // skillTag needs a root view, so the activity's decor view stands in for the whole screen.
        assertEquals("美睫", skillTag(nail.getWindow().getDecorView(), 1));
        assertFalse(nail.findViewById(R.id.button_faver).isSelected());

        click(nail, R.id.sort_container);
        clickText(popup().getContentView(), "价格从高到低");
        assertEquals("价格从高到低", text(nail, R.id.sort));
        List<String> dear = products("artisan_id", "101", "sort", "price", "sort_type", "desc");
        // Checks the server data first, so matching the grid confirms the high-to-low sort.
        assertEquals(Arrays.asList("自然嫁接睫毛", "渐变美甲", "法式美甲"), dear);
        waitFor("works by price", () -> names(nail.mAdapter).equals(dear));
        click(nail, R.id.sort_type_container);
        clickText(popup().getContentView(), "美甲");
        // The type popup narrows the works, and the price sort chosen before still holds.
        waitFor("nail works", () -> names(nail.mAdapter).equals(Arrays.asList("渐变美甲", "法式美甲")));

        // getChildAt counts from the first visible child, so the first visible position is
        // subtracted to reach the wanted row.
        tap(nail.mGridView.getChildAt(2 + 1 - nail.mGridView.getFirstVisiblePosition()));
        Intent work = nextStarted(nail, PPArtistDetailActivity_.class);
        assertEquals("201", work.getStringExtra("product_id"));
        // The work screen is also handed the artisan's detail as a serialized map.
        assertEquals("王小美", ((HashMap<?, ?>) work.getSerializableExtra("nail")).get("nickname"));
    }

    /** Artisan screen: a failed detail load is reported; avatar, comments and "预约" do nothing without the detail. */
    @Test
    public void artisanWithoutDetailIgnoresHeaderTaps() throws Exception {
        // A signed-in user makes sure the booking button is blocked by the missing detail, not by
        // sign-in.
        newUser();
        // Artisan 999 does not exist, so the detail load fails and the server's message and code
        // appear in the toast.
        PPNailActivity_ nail = start(PPNailActivity_.class, extras("artisan_id", "999"));
        waitFor("error toast", () -> "加载美甲作品失败:美妆师不存在(3)".equals(toast()));
        click(nail, R.id.nail_logo);
        click(nail, R.id.container3);
        click(nail, R.id.button_order);
        // None of the three taps started an activity.
        assertNull(shadowOf(nail).getNextStartedActivity());
    }

    /** Signed out, a heart asks for sign-in; signed in it adds a favourite, listed in My tab's favourites. */
    @Test
    public void favouriteArtisanAndProduct() throws Exception {
        PPNailActivity_ nail = artisan("101");
        click(nail, R.id.button_faver);
        // Signed out, the heart opens sign-in instead of calling the server.
        nextStarted(nail, PPSigninActivity.class);
        PPUser me = newUser();
        String[] mine = {"user_id", me.user_id, "token", me.token};
        // After signing in, the same screen's heart adds the favourite.
        click(nail, R.id.button_faver);
        waitFor("artisan favoured", () -> "收藏成功".equals(toast()));
        assertTrue(nail.findViewById(R.id.button_faver).isSelected());
        assertEquals(Arrays.asList("王小美"), serverNames(GET_FAV_LIST_URL, "artisan", mine));
        PPArtistDetailActivity_ work = product("201");
        click(work, R.id.button_collect);
        waitFor("product favoured", () -> work.findViewById(R.id.button_collect).isSelected());
        assertEquals("收藏成功", toast());
        assertEquals(Arrays.asList("法式美甲"), serverNames(GET_FAV_LIST_URL, "product", mine));

        // My tab lists favourites as a product grid plus a strip of artisans.
        PPMyActivity_ my = start(PPMyActivity_.class);
        click(my, R.id.button_my_collection);
        PPMyCollectionActivity_ favs = startNext(my, PPMyCollectionActivity_.class);
        Adapter strip = ((HListView) favs.findViewById(R.id.listview_nail_serviced)).getAdapter();
        waitFor("favourites screen", () -> favs.mAdapter.getCount() == 1 && strip.getCount() == 1);
        assertEquals(Arrays.asList("王小美"), names(strip));
        assertEquals(Arrays.asList("法式美甲"), names(favs.mAdapter));

        // The artisan screen from the start of the test is still usable; a second heart tap
        // removes the favourite.
        click(nail, R.id.button_faver);
        waitFor("artisan unfavoured", () -> "取消收藏成功".equals(toast()));
        assertFalse(nail.findViewById(R.id.button_faver).isSelected());
        // The server list is empty again, so removal reached the server and not just the button
        // state.
        assertEquals(Arrays.asList(), serverNames(GET_FAV_LIST_URL, "artisan", mine));
    }

    /** The artisan's avatar opens the profile (text, photos, comments); its buttons open certificate and levels. */
    @Test
    public void artisanProfileCertificateAndRank() throws Exception {
        PPNailActivity_ nail = artisan("101");
        click(nail, R.id.nail_logo);
        PPNailAuthenActivity_ profile = startNext(nail, PPNailAuthenActivity_.class);
        assertEquals("王小美", text(profile, R.id.nail_name));
        assertEquals("从业6年，擅长法式与渐变美甲，兼做睫毛嫁接。", text(profile, R.id.nail_desc));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.nail_image3).getVisibility());
        // Comments are compared with the server list so other tests' comments do not break the
        // check.
        List<String> comments = serverNames(GET_COMMENT_LIST_URL, "comment", "artisan_id", "101");
        assertTrue(comments.contains("做得很精致，准时上门，好评！"));
        waitFor("comments", () -> names(profile.mAdapter).equals(comments));

        assertEquals("安全认证", text(profile, R.id.nail_safe));
        click(profile, R.id.nail_safe);
        PPSafeAuthenActivity_ safety = startNext(profile, PPSafeAuthenActivity_.class);
        // The certificate reply holds the ID data as a map under "i".
        Object id = ((HashMap<?, ?>) call(GET_NAIL_CETIFICATE_URL, "artisan_id", "101")).get("i");
        waitFor("certificate", () -> text(safety, R.id.id_name).equals(((HashMap<?, ?>) id).get("id_name")));
        assertEquals(((HashMap<?, ?>) id).get("id_number"), text(safety, R.id.id_number));
        assertEquals(View.VISIBLE, safety.findViewById(R.id.authen_i_pass).getVisibility());
        assertEquals("等级说明", text(profile, R.id.nail_rank));
        click(profile, R.id.nail_rank);
        ViewGroup tiers = (ViewGroup) startNext(profile, PPRankActivity_.class).findViewById(R.id.container);
        // The rank screen shows 25 tiers, from 1 point up to the last range checked below.
        assertEquals(25, tiers.getChildCount());
        assertEquals("1分", text(tiers.getChildAt(0), R.id.score));
        assertEquals("6131分-7195分", text(tiers.getChildAt(24), R.id.score));
    }

    /** Artisan profile: an empty description shows the placeholder; only the photos given are shown. */
    @Test
    public void profilePlaceholderAndPhotoSlots() throws Exception {
        @SuppressWarnings("unchecked")
        HashMap<String, Object> detail = (HashMap<String, Object>) call(NAIL_DETAIL_URL, "artisan_id", "103");
        // An empty description must bring up the placeholder text.
        detail.put("des", "");
        Bundle extras = new Bundle();
        extras.putSerializable("nail", detail);
        PPNailAuthenActivity_ profile = start(PPNailAuthenActivity_.class, extras);
        assertEquals("亲亲的来了，却什么都没留下！", text(profile, R.id.nail_desc));
        // Only the first photo slot is expected to be filled for this detail; unused slots are
        // hidden.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.nail_image1).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.nail_image2).getVisibility());
    }

    /** The comment tabs list what the server holds for all / good / medium / bad / with photos. */
    @Test
    public void commentsWithFilter() throws Exception {
        PPUser me = newUser();
        // nanoTime makes the text unique, so indexOf finds this comment and not an earlier run's.
        String mine = "迟到一小时，态度也不好" + System.nanoTime();
        // Score -1 with a photo makes this a bad comment with images, so it should appear under
        // the bad and photo tabs.
        call(ADD_COMMENT_URL, "user_id", me.user_id, "token", me.token, "order_id", finishedOrder(me, "101", "1"),
                "content", mine, "score", "-1", "professional", "2", "communication", "1", "punctuality", "0",
                "photo_1", "iVBORw0KGgo=");
        PPNailActivity_ nail = artisan("101");
        click(nail, R.id.container3);
        PPCommentsActivity_ comments = startNext(nail, PPCommentsActivity_.class);
        HashMap<?, ?> detail = (HashMap<?, ?>) call(NAIL_DETAIL_URL, "artisan_id", "101");
        // The bad-comment tab label shows the detail's bad count.
        assertEquals("差评" + detail.get("comment_bad_num"), text(comments, R.id.comment_bad));
        List<String> all = serverNames(GET_COMMENT_LIST_URL, "comment", "artisan_id", "101");
        waitFor("all comments", () -> names(comments.mAdapter).equals(all));

        // Each pair is score and format: scores 1, 2 and 3 with format 0 for good, medium and bad,
        // then no score with format 1 for comments with photos.
        String[][] tabs = {{"1", "0"}, {"2", "0"}, {"3", "0"}, {null, "1"}};
        int[] ids = {R.id.comment_good, R.id.comment_general, R.id.comment_bad, R.id.comment_pic};
        for (int i = 0; i < tabs.length; i++) {
            List<String> expected = serverNames(GET_COMMENT_LIST_URL, "comment", "artisan_id", "101", "score", tabs[i][0],
                    "format", tabs[i][1]);
            // Every tab must be a proper, non-empty subset, so the wait shows the tab reloaded.
            assertTrue(expected.size() > 0 && expected.size() < all.size());
            click(comments, ids[i]);
            assertTrue(comments.findViewById(ids[i]).isSelected());
            waitFor("tab " + i, () -> names(comments.mAdapter).equals(expected));
            // indexOf gives -1 when this comment is not in the tab, and getChildAt(-1) returns
            // null, so the row checks are skipped.
            View row = comments.mListView.getChildAt(expected.indexOf(mine));
            if (row != null) {
                assertEquals("差评", text(row, R.id.comment_rate));
                // The commenter's mobile is shown masked: first three digits, four stars, then
                // digits from index 7 on.
                assertEquals(me.mobile.substring(0, 3) + "****" + me.mobile.substring(7), text(row, R.id.user_name));
                assertEquals(View.VISIBLE, row.findViewById(R.id.images_container).getVisibility());
            }
        }
    }

    /** Product detail: photos, packages changing price and time, the artisan by product type, confirm opens the form. */
    @Test
    public void productDetail() throws Exception {
        newUser();
        PPArtistDetailActivity_ work = product("201");
        assertEquals("法式美甲", text(work, R.id.product_name));
        assertEquals("￥88.00", text(work, R.id.product_price));
        assertEquals("时长: 60分钟", text(work, R.id.product_time));
        assertEquals(3, ((ViewPager) work.findViewById(R.id.product_image)).getAdapter().getCount());
        assertEquals(3, ((ViewGroup) work.findViewById(R.id.dots)).getChildCount());
        assertEquals("王小美", text(work, R.id.nail_name));
        assertEquals(View.GONE, work.findViewById(R.id.textview_system_favar).getVisibility());
        View packages = work.findViewById(R.id.package_container1);
        // Choosing the package adds 30.00 to the 88.00 price and 20 minutes to the duration.
        clickText(packages, "加固护甲");
        assertEquals("￥118.00", text(work, R.id.product_price));
        assertEquals("时长: 80分钟", text(work, R.id.product_time));

        click(work, R.id.button_confirm);
        Intent form = nextStarted(work, PPOrderDirectlyActivity_.class);
        // The form must get the ids, both prices and their sum (88.00 + 30.00 = 118.00) and the
        // package name.
        String[][] expected = {{"from", "PPArtistDetailActivity"}, {"product_id", "201"}, {"artisan_id", "101"},
                {"package_id", "2011"}, {"package_price", "30.00"}, {"product_price", "88.00"}, {"price", "118.00"},
                {"description", "加固护甲"}};
        for (String[] extra : expected) {
            assertEquals(extra[0], extra[1], form.getStringExtra(extra[0]));
        }

        PPArtistDetailActivity_ system = product("301");
        // For product 301 the screen shows the first artisan the server lists for it, and the
        // system product mark.
        assertEquals(artisans("product_id", "301").get(0), text(system, R.id.nail_name));
        assertEquals(View.VISIBLE, system.findViewById(R.id.textview_system_favar).getVisibility());
        assertEquals(View.GONE, system.findViewById(R.id.button_comment).getVisibility());
    }

    /** Product detail: confirm waits for the detail; confirm and heart need sign-in; a package shows who served me. */
    @Test
    public void productConfirmGuardsAndServedArtisanFirst() throws Exception {
        PPArtistDetailActivity_ missing = start(PPArtistDetailActivity_.class, extras("product_id", "999"));
        waitFor("error toast", () -> "请求作品详情失败:作品不存在(3)".equals(toast()));
        // With no detail loaded the confirm button stays disabled.
        assertFalse(missing.findViewById(R.id.button_confirm).isEnabled());
        PPArtistDetailActivity_ work = product("201");
        // Signed out, confirm and the heart both lead to sign-in.
        click(work, R.id.button_confirm);
        nextStarted(work, PPSigninActivity.class);
        click(work, R.id.button_collect);
        nextStarted(work, PPSigninActivity.class);
        // a package that no artisan of the city does has no artisan to book
        Common.gCurrentCity.code = "100000";
        PPArtistDetailActivity_ far = start(PPArtistDetailActivity_.class, extras("product_id", "301"));
        waitFor("package", () -> text(far, R.id.product_name).length() > 0);
        // The artisan query for the package is answered before the empty name and disabled confirm
        // are checked.
        waitForReplies();
        assertEquals("", text(far, R.id.nail_name));
        assertFalse(far.findViewById(R.id.button_confirm).isEnabled());
        Common.gCurrentCity.code = GZ;

        finishedOrder(newUser(), "103", "1");
        // The server does not list artisan 103 first for this product, so the screen showing them
        // comes from this user's served order.
        assertFalse("陈静".equals(serverNames(NAIL_LIST_URL, "artisan", "product_id", "301", "city", GZ).get(0)));
        assertEquals("陈静", text(product("301"), R.id.nail_name));
    }

    /** A system package's artisan button opens the picker; the row tapped there comes back and is shown. */
    @Test
    public void pickArtisanForSystemPackage() throws Exception {
        PPArtistDetailActivity_ work = product("301");
        // The screen must not already show artisan 103, or the pick below would prove nothing.
        assertFalse("陈静".equals(text(work, R.id.nail_name)));
        click(work, R.id.button_nail);
        IntentForResult pick;
        // Other started activities are skipped until the picker's start-for-result is found.
        do {
            pick = shadowOf(work).getNextStartedActivityForResult();
        } while (!pick.intent.getComponent().getClassName().equals(PPSelectNailActivity_.class.getName()));
        assertEquals(Common.REQUEST_CODE_SELECTED_ARTIST, pick.requestCode);
        // The picker is built from the captured intent, so it sees the same extras and the product
        // filter.
        PPSelectNailActivity_ picker = Robolectric.buildActivity(PPSelectNailActivity_.class, pick.intent).setup()
                .get();
        List<String> able = artisans("product_id", "301");
        waitFor("artisans for the package", () -> names(picker.mAdapter).equals(able));
        assertEquals("选择美妆师", text(picker, R.id.title));
        assertEquals(View.GONE, picker.findViewById(R.id.button_search).getVisibility());
        int row = able.indexOf("陈静");
        // The row's child index equals its adapter position here, since the picker shows its list
        // from the top.
        picker.mListView.performItemClick(picker.mListView.getChildAt(row), row, 0);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result is fed back with the original request, as the system would deliver
        // it.
        shadowOf(work).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("陈静", text(work, R.id.nail_name));
    }
}
