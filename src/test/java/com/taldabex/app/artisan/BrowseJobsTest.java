package com.taldabex.app.artisan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.taldabex.app.artisan.bean.PPBanners;
import com.taldabex.app.artisan.bean.PPComment;
import com.taldabex.app.artisan.bean.PPNail;
import com.taldabex.app.artisan.bean.PPProduct;
import com.taldabex.app.artisan.bean.PPUser;
import com.taldabex.app.artisan.ui.AutoScrollViewPager;
import com.taldabex.app.artisan.util.HttpConnection;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BrowseJobsTest extends AppTestBase {

    private static final String GZ = "510000";

    // ------------------------------------------------------------------ helpers

    /** Names of the products (nicknames of the artisans, texts of the comments) an adapter holds, in order. */
    private static List<String> names(Adapter adapter) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            out.add(item instanceof PPProduct ? ((PPProduct) item).product_name
                    : item instanceof PPNail ? ((PPNail) item).nickname : ((PPComment) item).content);
        }
        return out;
    }

    /** The names the server lists for a query (key "product", "artisan" or "comment"). */
    @SuppressWarnings("unchecked")
    private static List<String> serverNames(String path, String key, String... keyValues) {
        List<String> out = new ArrayList<String>();
        HashMap<String, Object> reply = (HashMap<String, Object>) call(path, keyValues);
        for (HashMap<String, Object> item : (List<HashMap<String, Object>>) reply.get(key)) {
            out.add((String) item.get(key.equals("product") ? "product_name" : key.equals("artisan") ? "nickname" : "content"));
        }
        return out;
    }

    private static Intent nextStarted(Activity from, Class<?> cls) {
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
            assertNotNull("nothing started " + cls.getSimpleName(), next);
        } while (!next.getComponent().getClassName().equals(cls.getName()));
        return next;
    }

    /** A finger tap (down + up) on a view that handles touches itself. */
    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static PPMainActivity_ home() {
        PPMainActivity_ home = start(PPMainActivity_.class);
        LinearLayout dots = (LinearLayout) home.findViewById(R.id.dots);
        waitFor("home banners and products", () -> dots.getChildCount() == 3
                && ((Adapter) home.mRecommendAdapter).getCount() > 0 && home.findViewById(R.id.activity_image1) != null);
        return home;
    }

    /** Swipes the carousel to a banner and taps the page shown. */
    private static void tapBanner(PPMainActivity_ home, int banner) {
        AutoScrollViewPager pager = (AutoScrollViewPager) home.findViewById(R.id.carouselView);
        int item = pager.getCurrentItem() - pager.getCurrentItem() % 3 + 3 + banner;
        pager.setCurrentItem(item, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == item * pager.getWidth()) {
                click(pager.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("banner page not laid out");
    }

    // ------------------------------------------------------------------ jobs

    /** Job 4: banners with dots (auto-advancing), activity blocks, recommended grid; taps route as coded. */
    @Test
    public void job04_homePage() throws Exception {
        PPMainActivity_ home = home();
        LinearLayout dots = (LinearLayout) home.findViewById(R.id.dots);
        AutoScrollViewPager pager = (AutoScrollViewPager) home.findViewById(R.id.carouselView);
        int shown = pager.getCurrentItem() % 3;
        idle(3000);
        assertEquals((shown + 1) % 3, pager.getCurrentItem() % 3);
        for (int i = 0; i < 3; i++) {
            assertEquals(i == (shown + 1) % 3, dots.getChildAt(i).isSelected());
        }
        // activity blocks: one per server block, right after the title, tagged with their banner
        ViewGroup content = (ViewGroup) home.findViewById(R.id.main_contentview);
        int title = content.indexOfChild(home.findViewById(R.id.activity_title));
        View block1 = content.getChildAt(title + 1), block2 = content.getChildAt(title + 2);
        assertEquals("新人专享", ((PPBanners) block1.findViewById(R.id.activity_image1).getTag()).title);
        assertEquals("手足护理", ((PPBanners) block1.findViewById(R.id.activity_image2).getTag()).title);
        assertEquals("金牌美甲师", ((PPBanners) block2.findViewById(R.id.activity_image1).getTag()).title);
        // recommended products as the server ranks them
        HashMap<?, ?> rec = (HashMap<?, ?>) call(HttpConnection.PRODUCT_BY_RECOMMEND, "global", "1", "city", GZ);
        assertEquals("本周推荐 " + rec.get("sug_date") + "更新", text(home, R.id.recommentd_title));
        assertEquals(serverNames(HttpConnection.PRODUCT_BY_RECOMMEND, "product", "global", "1", "city", GZ),
                names(home.mRecommendAdapter));

        tapBanner(home, 0);
        Intent web = nextStarted(home, PPWebviewActivity_.class);
        assertEquals("春季美甲节", web.getStringExtra("title"));
        assertTrue(web.getStringExtra("url").endsWith("/web/spring"));

        click(block2.findViewById(R.id.activity_image1));
        Intent artisans = nextStarted(home, PPSelectNailActivity_.class);
        assertEquals("PPMainActivity", artisans.getStringExtra("from"));
        assertEquals("金牌美甲师", artisans.getStringExtra("title_name"));
        assertTrue(artisans.getStringExtra("url").endsWith("/api/artisan/list"));
        assertEquals("order", ((HashMap<?, ?>) artisans.getSerializableExtra("params")).get("sort"));

        ViewGroup grid = (ViewGroup) home.findViewById(R.id.recommentd_gridView);
        tap(grid.getChildAt(1));
        Intent detail = nextStarted(home, PPArtistDetailActivity_.class);
        assertEquals(((PPProduct) home.mRecommendAdapter.getItem(1)).product_id, detail.getStringExtra("product_id"));
    }

    /** Job 6: a product banner opens its own list (server URL + params); a label link lists that label. */
    @Test
    public void job06_promotionalAndLabelledLists() throws Exception {
        PPMainActivity_ home = home();
        tapBanner(home, 1);
        PPSelectNailArtistActivity_ list = startNext(home, PPSelectNailArtistActivity_.class);
        List<String> expected = serverNames(HttpConnection.PRODUCT_LIST_URL, "product", "category", "1", "city", GZ,
                "global", "1");
        waitFor("banner list", () -> list.mAdapter.getCount() == expected.size());
        assertEquals(expected, names(list.mAdapter));
        assertEquals("人气美甲", text(list, R.id.textview_title));
        assertEquals(View.GONE, list.findViewById(R.id.button_sort).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.button_filter).getVisibility());

        PPActivityManager.redirectTo(home, 102,
                Uri.parse("http://jump.app-host.example?scene_id=102&label_id=1101&title=法式"));
        PPSelectNailArtistActivity_ byLabel = startNext(home, PPSelectNailArtistActivity_.class);
        List<String> labelled = serverNames(HttpConnection.PRODUCT_LIST_BY_LABEL_URL, "product", "label_id", "1101",
                "city", GZ);
        waitFor("label list", () -> byLabel.mAdapter.getCount() == labelled.size());
        assertEquals(labelled, names(byLabel.mAdapter));
        assertTrue(labelled.contains("法式美甲"));
        assertEquals("法式", text(byLabel, R.id.textview_title));
        assertEquals(View.GONE, byLabel.findViewById(R.id.button_sort).getVisibility());
    }

    private static PPSelectNailArtistActivity_ nailCategory(PPMainActivity_ home) throws Exception {
        click(home, R.id.button_nail);
        PPSelectNailArtistActivity_ list = startNext(home, PPSelectNailArtistActivity_.class);
        List<String> expected = serverNames(HttpConnection.PRODUCT_LIST_URL, "product", "category", "1", "city", GZ,
                "size", "" + PPBaseActivity.ONE_PAGE_SIZE);
        waitFor("category list", () -> names(list.mAdapter).equals(expected) && Common.gLabels != null);
        return list;
    }

    /** Clicks the option with the given text inside a container (sort popup, filter dialog). */
    private static void clickText(View root, String label) {
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(label, 1, found.size());
        click(found.get(0));
    }

    /** Job 5: category button -> product grid with style header; sort popup reorders; filter narrows. */
    @Test
    public void job05_categoryProductsSortAndFilter() throws Exception {
        PPSelectNailArtistActivity_ list = nailCategory(home());
        assertEquals("美甲", text(list, R.id.textview_title));
        com.taldabex.app.artisan.ui.HListView styles = (com.taldabex.app.artisan.ui.HListView) list.findViewById(R.id.hlistview);
        assertEquals(View.VISIBLE, ((View) styles.getParent()).getVisibility());
        assertEquals(3, styles.getAdapter().getCount());
        assertEquals("法式", ((HashMap<?, ?>) styles.getAdapter().getItem(0)).get("label_name"));

        click(list, R.id.button_sort);
        PopupWindow sort = popup();
        assertTrue(sort.isShowing());
        clickText(sort.getContentView(), "价格从低到高");
        assertFalse(sort.isShowing());
        List<String> byPrice = serverNames(HttpConnection.PRODUCT_LIST_URL, "product", "category", "1", "city", GZ,
                "sort", "price", "sort_type", "asc");
        waitFor("sorted by price", () -> names(list.mAdapter).equals(byPrice));
        assertEquals("基础美甲套餐", byPrice.get(0));

        click(list, R.id.button_filter);
        android.app.Dialog filter = dialog();
        assertTrue(filter.isShowing());
        clickText(filter.findViewById(R.id.filter_price_container), "100元以下");
        click(filter.findViewById(R.id.button_ok));
        List<String> cheap = serverNames(HttpConnection.PRODUCT_LIST_URL, "product", "category", "1", "city", GZ,
                "sort", "price", "sort_type", "asc", "price_start", "0", "price_end", "100");
        assertTrue(cheap.size() > 0 && cheap.size() < byPrice.size());
        waitFor("filtered by price", () -> names(list.mAdapter).equals(cheap));
    }

    /** Job 5 rules: pages load on scroll until the end; a style opens its sub-category list; nothing found shows no-results. */
    @Test
    public void categoryListPagingStyleAndNoResults() throws Exception {
        PPMainActivity_ home = home();
        PPSelectNailArtistActivity_ list;
        com.taldabex.app.artisan.ui.HListView styles;
        PPBaseActivity.ONE_PAGE_SIZE = 3;
        try {
            list = nailCategory(home);
            final PPSelectNailArtistActivity_ paged = list;
            styles = (com.taldabex.app.artisan.ui.HListView) list.findViewById(R.id.hlistview);
            com.taldabex.app.artisan.ui.LoadMoreGridView grid = list.mGridView;
            assertNull(grid.getBackground());
            grid.setSelection(grid.getCount() - 1);
            List<String> all = serverNames(HttpConnection.PRODUCT_LIST_URL, "product", "category", "1", "city", GZ);
            waitFor("second page", () -> paged.mAdapter.getCount() == all.size());
            assertEquals(all, names(list.mAdapter));
            grid.setSelection(grid.getCount() - 1);
            TextView footer = (TextView) grid.findViewById(R.id.load_more_lab_view);
            waitFor("end of list", () -> footer.getText().toString().equals(paged.getString(R.string.load_more_no_more)));
            assertEquals(all.size(), list.mAdapter.getCount());
        } finally {
            PPBaseActivity.ONE_PAGE_SIZE = 20;
        }

        styles.performItemClick(styles.getChildAt(0), 0, 0);
        PPSelectNailArtistActivity_ sub = startNext(list, PPSelectNailArtistActivity_.class);
        assertEquals("法式", text(sub, R.id.textview_title));
        List<String> french = serverNames(HttpConnection.PRODUCT_LIST_URL, "product", "category", "1", "city", GZ,
                "style", "1101");
        assertTrue(french.size() > 0 && french.size() < 4);
        waitFor("style list", () -> names(sub.mAdapter).equals(french));

        click(sub, R.id.button_filter);
        clickText(dialog().findViewById(R.id.filter_color_container), "红色系");
        click(dialog().findViewById(R.id.button_ok));
        waitFor("no results", () -> sub.mAdapter.getCount() == 0 && sub.mGridView.getBackground() != null);
        assertEquals(R.drawable.screen_no_results_bitmap, shadowOf(sub.mGridView.getBackground()).getCreatedFromResId());
    }

    /** Hands the app a location fix next to 王小美 (artisan 101) in 广州. */
    private static BDLocation locate() {
        BDLocation fix = new BDLocation();
        fix.setLatitude(23.1291);
        fix.setLongitude(113.3245);
        fix.setCity("广州市");
        LocationClient.deliver(fix);
        // The base's reset (after the application started its client) forgets that client: start it again.
        ((NailApplication) RuntimeEnvironment.getApplication()).startLocation();
        waitFor("location fix", () -> ((NailApplication) RuntimeEnvironment.getApplication()).getCurrentLocation() != null);
        return fix;
    }

    private static List<String> serverArtisans(String... keyValues) {
        String[] kv = new String[keyValues.length + 6];
        System.arraycopy(new String[] {"city", GZ, "latitude", "23.1291", "longitude", "113.3245"}, 0, kv, 0, 6);
        System.arraycopy(keyValues, 0, kv, 6, keyValues.length);
        return serverNames(HttpConnection.NAIL_LIST_URL, "artisan", kv);
    }

    /** Job 7: artisans tab lists nearby artisans with distance, type menu filters, sorts reorder, a row opens the artisan. */
    @Test
    public void job07_artisansNearby() throws Exception {
        locate();
        PPSelectNailActivity_ tab = start(PPSelectNailActivity_.class);
        List<String> all = serverArtisans();
        waitFor("artisans", () -> names(tab.mAdapter).equals(all));
        View row = tab.mListView.getChildAt(all.indexOf("王小美"));
        assertEquals("距离0.0公里", text(row, R.id.nail_distance));
        assertEquals(View.VISIBLE, row.findViewById(R.id.authen_superstar).getVisibility());
        ViewGroup tags = (ViewGroup) row.findViewById(R.id.nail_tag_container);
        assertEquals("美甲", ((TextView) tags.getChildAt(0)).getText().toString());
        assertEquals("美睫", ((TextView) tags.getChildAt(1)).getText().toString());
        assertTrue(text(row, R.id.nail_order_numbers).matches("共接单\\d+次"));

        click(tab, R.id.sort_distance_container);
        List<String> near = serverArtisans("sort", "distance", "sort_type", "asc");
        assertEquals(Arrays.asList("王小美", "张婷", "陈静", "李娜"), near);
        waitFor("by distance", () -> names(tab.mAdapter).equals(near));
        click(tab, R.id.sort_tradenumber_container);
        List<String> busy = serverArtisans("sort", "order", "sort_type", "desc");
        assertFalse(busy.equals(near) || busy.equals(all));
        waitFor("by orders", () -> names(tab.mAdapter).equals(busy));

        click(tab, R.id.sort_type_container);
        clickText(popup().getContentView(), "美睫");
        assertEquals("美睫", text(tab, R.id.sort_type));
        List<String> lashes = serverArtisans("skill", "3", "sort", "order", "sort_type", "desc");
        assertTrue(lashes.size() > 0 && lashes.size() < all.size());
        waitFor("lash artisans", () -> names(tab.mAdapter).equals(lashes));

        tab.mListView.performItemClick(tab.mListView.getChildAt(1), 1, 0);
        Intent detail = nextStarted(tab, PPNailActivity_.class);
        assertEquals(((PPNail) tab.mAdapter.getItem(1)).artisan_id, detail.getStringExtra("artisan_id"));
    }

    /** A direct booking of the user with an artisan, paid, served and confirmed (state 70); returns its id. */
    @SuppressWarnings("unchecked")
    private static String finishedOrder(PPUser u, String artisanId, String type) {
        HashMap<String, Object> days = (HashMap<String, Object>) call(HttpConnection.NAIL_SCHEDULE_URL, "artisan_id", artisanId);
        String date = new java.util.TreeSet<String>(days.keySet()).last(), hour = null;
        for (Map.Entry<String, Object> slot : new java.util.TreeMap<String, Object>((Map<String, Object>) days.get(date)).entrySet()) {
            if (hour == null && Integer.valueOf(1).equals(slot.getValue())) {
                hour = slot.getKey();
            }
        }
        HashMap<String, Object> order = (HashMap<String, Object>) call(HttpConnection.ORDER_CREATE_URL, "user_id", u.user_id,
                "token", u.token, "artisan_id", artisanId, "product_id", "0", "type", type, "book_date", date, "book_hour", hour,
                "location", "天河城", "address", "天河路208号", "latitude", "23.1375", "longitude", "113.331", "order_price", "50");
        String id = (String) order.get("order_id");
        call(HttpConnection.ORDER_GET_PAY_INFO_URL, "user_id", u.user_id, "token", u.token, "order_id", id, "pay_type_id", "3");
        call(HttpConnection.PAYED_CALLBACK_URL, "user_id", u.user_id, "token", u.token, "order_id", id);
        server.advanceOrder(id, 60);
        call(HttpConnection.ORDER_CONFIRM_URL, "user_id", u.user_id, "token", u.token, "order_id", id);
        return id;
    }

    /** Job 7 rules: no fix -> no distance; a second tap turns the sort off; the "only one" label opens the one served artisan. */
    @Test
    public void artisanListSortToggleAndServedArtisan() throws Exception {
        PPUser me = newUser();
        finishedOrder(me, "103", "5");
        PPSelectNailActivity_ tab = start(PPSelectNailActivity_.class);
        List<String> all = serverNames(HttpConnection.NAIL_LIST_URL, "artisan", "city", GZ);
        waitFor("artisans", () -> names(tab.mAdapter).equals(all));
        View served = tab.mListView.getChildAt(0);
        assertEquals(View.VISIBLE, served.findViewById(R.id.only_one).getVisibility());
        assertEquals(View.GONE, tab.mListView.getChildAt(1).findViewById(R.id.nail_distance).getVisibility());
        click(served.findViewById(R.id.only_one));
        assertEquals("103", nextStarted(tab, PPNailActivity_.class).getStringExtra("artisan_id"));

        click(tab, R.id.sort_tradenumber_container);
        List<String> busy = serverNames(HttpConnection.NAIL_LIST_URL, "artisan", "city", GZ, "sort", "order", "sort_type", "desc");
        waitFor("by orders", () -> names(tab.mAdapter).equals(busy));
        assertTrue(tab.findViewById(R.id.sort_tradenumber).isSelected());
        click(tab, R.id.sort_tradenumber_container);
        waitFor("sort off", () -> names(tab.mAdapter).equals(all));
        assertFalse(tab.findViewById(R.id.sort_tradenumber).isSelected());
    }

    /** Job 8: the tab's search screen loads matches as the keyword changes; an emptied field clears the list. */
    @Test
    public void job08_searchArtisans() throws Exception {
        PPSelectNailActivity_ tab = start(PPSelectNailActivity_.class);
        click(tab, R.id.button_search);
        PPSearchNailActivity_ search = startNext(tab, PPSearchNailActivity_.class);
        android.widget.EditText field = (android.widget.EditText) search.findViewById(R.id.edit_search);
        field.setText("王");
        List<String> wang = serverNames(HttpConnection.NAIL_LIST_URL, "artisan", "city", GZ, "keyword", "王");
        assertEquals(Arrays.asList("王小美"), wang);
        waitFor("matches for 王", () -> names(search.mAdapter).equals(wang));
        field.setText("李");
        waitFor("matches for 李", () -> names(search.mAdapter).equals(Arrays.asList("李娜")));
        search.mListView.performItemClick(search.mListView.getChildAt(0), 0, 0);
        assertEquals("102", nextStarted(search, PPNailActivity_.class).getStringExtra("artisan_id"));

        field.setText("");
        assertEquals(0, search.mAdapter.getCount());
        call(HttpConnection.CITY_LIST_URL);
        idle(300);
        assertEquals(0, search.mAdapter.getCount());
    }

    private static PPNailActivity_ artisan(String id) {
        Bundle extras = new Bundle();
        extras.putString("artisan_id", id);
        PPNailActivity_ nail = start(PPNailActivity_.class, extras);
        List<String> works = serverNames(HttpConnection.PRODUCT_LIST_URL, "product", "artisan_id", id, "city", GZ);
        waitFor("artisan detail and works", () -> text(nail, R.id.nail_name).length() > 0 && names(nail.mAdapter).equals(works));
        return nail;
    }

    /** Job 9: artisan header from the server, her works with category/sort popups, a work opens with the artisan. */
    @Test
    public void job09_viewArtisan() throws Exception {
        PPNailActivity_ nail = artisan("101");
        HashMap<?, ?> detail = (HashMap<?, ?>) call(HttpConnection.NAIL_DETAIL_URL, "artisan_id", "101");
        int good = Integer.parseInt((String) detail.get("comment_perfect_num"));
        int medium = Integer.parseInt((String) detail.get("comment_medium_num"));
        int bad = Integer.parseInt((String) detail.get("comment_bad_num"));
        assertEquals("王小美", text(nail, R.id.nail_name));
        assertEquals("总评:" + (good + medium + bad), text(nail, R.id.nail_total));
        assertEquals("好评:" + good, text(nail, R.id.nail_good));
        assertEquals("中评:" + medium, text(nail, R.id.nail_general));
        assertEquals("差评:" + bad, text(nail, R.id.nail_bad));
        assertEquals("共接单" + detail.get("order_num") + "次", text(nail, R.id.nail_tradenumber));
        ViewGroup tags = (ViewGroup) nail.findViewById(R.id.nail_tag_container);
        assertEquals(2, tags.getChildCount());
        assertEquals("美睫", ((TextView) tags.getChildAt(1)).getText().toString());
        assertFalse(nail.findViewById(R.id.button_faver).isSelected());

        click(nail, R.id.sort_container);
        clickText(popup().getContentView(), "价格从高到低");
        assertEquals("价格从高到低", text(nail, R.id.sort));
        List<String> dear = serverNames(HttpConnection.PRODUCT_LIST_URL, "product", "artisan_id", "101", "city", GZ,
                "sort", "price", "sort_type", "desc");
        assertEquals(Arrays.asList("自然嫁接睫毛", "渐变美甲", "法式美甲"), dear);
        waitFor("works by price", () -> names(nail.mAdapter).equals(dear));
        click(nail, R.id.sort_type_container);
        clickText(popup().getContentView(), "美甲");
        waitFor("nail works", () -> names(nail.mAdapter).equals(Arrays.asList("渐变美甲", "法式美甲")));

        tap(nail.mGridView.getChildAt(2 + 1 - nail.mGridView.getFirstVisiblePosition()));
        Intent work = nextStarted(nail, PPArtistDetailActivity_.class);
        assertEquals("201", work.getStringExtra("product_id"));
        assertEquals("王小美", ((HashMap<?, ?>) work.getSerializableExtra("nail")).get("nickname"));
    }

    /** Job 9 rules: a failed detail load is reported, and avatar, comments and "预约" do nothing without the detail. */
    @Test
    public void artisanWithoutDetailIgnoresHeaderTaps() throws Exception {
        newUser();
        Bundle extras = new Bundle();
        extras.putString("artisan_id", "999");
        PPNailActivity_ nail = start(PPNailActivity_.class, extras);
        waitFor("error toast", () -> "加载美甲作品失败:美妆师不存在(3)".equals(toast()));
        click(nail, R.id.nail_logo);
        click(nail, R.id.container3);
        click(nail, R.id.button_order);
        assertNull(shadowOf(nail).getNextStartedActivity());
    }

    private static PPArtistDetailActivity_ product(String id) {
        Bundle extras = new Bundle();
        extras.putString("product_id", id);
        PPArtistDetailActivity_ work = start(PPArtistDetailActivity_.class, extras);
        waitFor("product and artisan", () -> text(work, R.id.product_name).length() > 0 && text(work, R.id.nail_name).length() > 0);
        return work;
    }

    @SuppressWarnings("unchecked")
    private static List<String> favourites(PPUser u, String key) {
        return serverNames(HttpConnection.GET_FAV_LIST_URL, key, "user_id", u.user_id, "token", u.token);
    }

    /** Job 10: hearts on artisan and product add favourites on the server; My tab's favourites list them; a second tap removes. */
    @Test
    public void job10_favouriteArtisanAndProduct() throws Exception {
        PPUser me = newUser();
        PPNailActivity_ nail = artisan("101");
        click(nail, R.id.button_faver);
        waitFor("artisan favoured", () -> "收藏成功".equals(toast()));
        assertTrue(nail.findViewById(R.id.button_faver).isSelected());
        assertEquals(Arrays.asList("王小美"), favourites(me, "artisan"));

        PPArtistDetailActivity_ work = product("201");
        click(work, R.id.button_collect);
        waitFor("product favoured", () -> work.findViewById(R.id.button_collect).isSelected());
        assertEquals("收藏成功", toast());
        assertEquals(Arrays.asList("法式美甲"), favourites(me, "product"));

        PPMyActivity_ my = start(PPMyActivity_.class);
        click(my, R.id.button_my_collection);
        PPMyCollectionActivity_ mine = startNext(my, PPMyCollectionActivity_.class);
        Adapter strip = ((com.taldabex.app.artisan.ui.HListView) mine.findViewById(R.id.listview_nail_serviced)).getAdapter();
        waitFor("favourites screen", () -> mine.mAdapter.getCount() == 1 && strip.getCount() == 1);
        assertEquals(Arrays.asList("王小美"), names(strip));
        assertEquals(Arrays.asList("法式美甲"), names(mine.mAdapter));

        click(nail, R.id.button_faver);
        waitFor("artisan unfavoured", () -> "取消收藏成功".equals(toast()));
        assertFalse(nail.findViewById(R.id.button_faver).isSelected());
        assertEquals(new ArrayList<String>(), favourites(me, "artisan"));
    }

    /** Job 10 rule: signed out, both hearts open the sign-in screen and change nothing. */
    @Test
    public void favouriteSignedOutOpensSignIn() throws Exception {
        PPNailActivity_ nail = artisan("101");
        click(nail, R.id.button_faver);
        nextStarted(nail, PPSigninActivity.class);
        PPArtistDetailActivity_ work = product("201");
        click(work, R.id.button_collect);
        nextStarted(work, PPSigninActivity.class);
        assertFalse(work.findViewById(R.id.button_collect).isSelected());
    }

    /** Job 11: the avatar opens the profile (description, photos, comments); its buttons open the certificate and the level table. */
    @Test
    public void job11_artisanProfileCertificateAndRank() throws Exception {
        PPNailActivity_ nail = artisan("101");
        click(nail, R.id.nail_logo);
        PPNailAuthenActivity_ profile = startNext(nail, PPNailAuthenActivity_.class);
        assertEquals("王小美", text(profile, R.id.nail_name));
        assertEquals("从业6年，擅长法式与渐变美甲，兼做睫毛嫁接。", text(profile, R.id.nail_desc));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.nail_image3).getVisibility());
        List<String> comments = serverNames(HttpConnection.GET_COMMENT_LIST_URL, "comment", "artisan_id", "101");
        assertTrue(comments.contains("做得很精致，准时上门，好评！"));
        waitFor("comments", () -> names(profile.mAdapter).equals(comments));

        clickText(profile.findViewById(android.R.id.content), "安全认证");
        PPSafeAuthenActivity_ safety = startNext(profile, PPSafeAuthenActivity_.class);
        HashMap<?, ?> id = (HashMap<?, ?>) ((HashMap<?, ?>) call(HttpConnection.GET_NAIL_CETIFICATE_URL, "artisan_id", "101")).get("i");
        waitFor("certificate", () -> text(safety, R.id.id_name).equals(id.get("id_name")));
        assertEquals("王*美", text(safety, R.id.id_name));
        assertEquals(id.get("id_number"), text(safety, R.id.id_number));
        assertEquals(View.VISIBLE, safety.findViewById(R.id.authen_i_pass).getVisibility());

        clickText(profile.findViewById(android.R.id.content), "等级说明");
        PPRankActivity_ rank = startNext(profile, PPRankActivity_.class);
        ViewGroup tiers = (ViewGroup) rank.findViewById(R.id.container);
        assertEquals(25, tiers.getChildCount());
        assertEquals("1分", text(tiers.getChildAt(0), R.id.score));
        assertEquals("6131分-7195分", text(tiers.getChildAt(24), R.id.score));
    }

    /** Job 11 rules: an empty description shows the placeholder; only the photos given are shown. */
    @Test
    public void profilePlaceholderAndPhotoSlots() throws Exception {
        @SuppressWarnings("unchecked")
        HashMap<String, Object> detail = (HashMap<String, Object>) call(HttpConnection.NAIL_DETAIL_URL, "artisan_id", "103");
        detail.put("des", "");
        Bundle extras = new Bundle();
        extras.putSerializable("nail", detail);
        PPNailAuthenActivity_ profile = start(PPNailAuthenActivity_.class, extras);
        assertEquals("亲亲的来了，却什么都没留下！", text(profile, R.id.nail_desc));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.nail_image1).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.nail_image2).getVisibility());
    }

    /** Job 12: the comments screen's tabs list what the server holds for all / good / medium / bad / with photos. */
    @Test
    public void job12_commentsWithFilter() throws Exception {
        PPUser me = newUser();
        String mine = "迟到一小时，态度也不好" + System.nanoTime();
        call(HttpConnection.ADD_COMMENT_URL, "user_id", me.user_id, "token", me.token, "order_id", finishedOrder(me, "101", "1"),
                "content", mine, "score", "-1", "professional", "2", "communication", "1", "punctuality", "0",
                "photo_1", "iVBORw0KGgo=");
        PPNailActivity_ nail = artisan("101");
        click(nail, R.id.container3);
        PPCommentsActivity_ comments = startNext(nail, PPCommentsActivity_.class);
        HashMap<?, ?> detail = (HashMap<?, ?>) call(HttpConnection.NAIL_DETAIL_URL, "artisan_id", "101");
        assertEquals("差评" + detail.get("comment_bad_num"), text(comments, R.id.comment_bad));
        List<String> all = serverNames(HttpConnection.GET_COMMENT_LIST_URL, "comment", "artisan_id", "101", "format", "0");
        waitFor("all comments", () -> names(comments.mAdapter).equals(all));

        String[][] tabs = {{"好评", "1", "0"}, {"中评", "2", "0"}, {"差评", "3", "0"}, {"有图", null, "1"}};
        int[] ids = {R.id.comment_good, R.id.comment_general, R.id.comment_bad, R.id.comment_pic};
        for (int i = 0; i < tabs.length; i++) {
            List<String> expected = tabs[i][1] == null
                    ? serverNames(HttpConnection.GET_COMMENT_LIST_URL, "comment", "artisan_id", "101", "format", tabs[i][2])
                    : serverNames(HttpConnection.GET_COMMENT_LIST_URL, "comment", "artisan_id", "101", "format", tabs[i][2],
                            "score", tabs[i][1]);
            assertTrue(tabs[i][0], expected.size() > 0 && expected.size() < all.size());
            click(comments, ids[i]);
            assertTrue(comments.findViewById(ids[i]).isSelected());
            waitFor(tabs[i][0] + " comments", () -> names(comments.mAdapter).equals(expected));
            View row = comments.mListView.getChildAt(expected.indexOf(mine));
            if (row != null) {
                assertEquals("差评", text(row, R.id.comment_rate));
                assertEquals(me.mobile.substring(0, 3) + "****" + me.mobile.substring(7), text(row, R.id.user_name));
                assertEquals(View.VISIBLE, row.findViewById(R.id.images_container).getVisibility());
            }
        }
    }

    /** Job 13: a product's photos, packages changing price and time, its artisan, and confirm opening the order form. */
    @Test
    public void job13_productDetail() throws Exception {
        newUser();
        PPArtistDetailActivity_ work = product("201");
        assertEquals("法式美甲", text(work, R.id.product_name));
        assertEquals("￥88.00", text(work, R.id.product_price));
        assertEquals("时长: 60分钟", text(work, R.id.product_time));
        assertEquals(3, ((android.support.v4.view.ViewPager) work.findViewById(R.id.product_image)).getAdapter().getCount());
        assertEquals(3, ((ViewGroup) work.findViewById(R.id.dots)).getChildCount());
        assertEquals("王小美", text(work, R.id.nail_name));
        assertEquals(View.GONE, work.findViewById(R.id.textview_system_favar).getVisibility());

        View packages = work.findViewById(R.id.package_container1);
        clickText(packages, "手部护理");
        assertEquals("￥138.00", text(work, R.id.product_price));
        assertEquals("时长: 90分钟", text(work, R.id.product_time));
        clickText(packages, "加固护甲");
        assertEquals("￥118.00", text(work, R.id.product_price));
        assertEquals("时长: 80分钟", text(work, R.id.product_time));

        click(work, R.id.button_confirm);
        Intent form = nextStarted(work, PPOrderDirectlyActivity_.class);
        assertEquals("PPArtistDetailActivity", form.getStringExtra("from"));
        assertEquals("201", form.getStringExtra("product_id"));
        assertEquals("101", form.getStringExtra("artisan_id"));
        assertEquals("2011", form.getStringExtra("package_id"));
        assertEquals("30.00", form.getStringExtra("package_price"));
        assertEquals("88.00", form.getStringExtra("product_price"));
        assertEquals("118.00", form.getStringExtra("price"));
        assertEquals("加固护甲", form.getStringExtra("description"));

        PPArtistDetailActivity_ system = product("301");
        String first = serverNames(HttpConnection.NAIL_LIST_URL, "artisan", "product_id", "301", "city", GZ).get(0);
        assertEquals(first, text(system, R.id.nail_name));
        assertEquals(View.VISIBLE, system.findViewById(R.id.textview_system_favar).getVisibility());
        assertEquals(View.GONE, system.findViewById(R.id.button_comment).getVisibility());
    }

    /** Job 14: for a system package the artisan button opens the picker; the row tapped there comes back and is shown. */
    @Test
    public void job14_pickArtisanForSystemPackage() throws Exception {
        PPArtistDetailActivity_ work = product("301");
        assertFalse("陈静".equals(text(work, R.id.nail_name)));
        click(work, R.id.button_nail);
        org.robolectric.shadows.ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(work).getNextStartedActivityForResult();
        } while (!started.intent.getComponent().getClassName().equals(PPSelectNailActivity_.class.getName()));
        assertEquals(Common.REQUEST_CODE_SELECTED_ARTIST, started.requestCode);
        Intent pick = started.intent;
        PPSelectNailActivity_ picker = org.robolectric.Robolectric.buildActivity(PPSelectNailActivity_.class, pick).setup().get();
        List<String> able = serverNames(HttpConnection.NAIL_LIST_URL, "artisan", "product_id", "301", "city", GZ);
        waitFor("artisans for the package", () -> names(picker.mAdapter).equals(able));
        assertEquals("选择美妆师", text(picker, R.id.title));
        assertEquals(View.GONE, picker.findViewById(R.id.button_search).getVisibility());
        int row = able.indexOf("陈静");
        picker.mListView.performItemClick(picker.mListView.getChildAt(row), row, 0);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(work).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("陈静", text(work, R.id.nail_name));
    }

    /** Job 13 rules: confirm waits for the detail and needs sign-in; a system package shows the artisan who served the user. */
    @Test
    public void productConfirmGuardsAndServedArtisanFirst() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("product_id", "999");
        PPArtistDetailActivity_ missing = start(PPArtistDetailActivity_.class, extras);
        waitFor("error toast", () -> "请求作品详情失败:作品不存在(3)".equals(toast()));
        assertFalse(missing.findViewById(R.id.button_confirm).isEnabled());

        PPArtistDetailActivity_ work = product("201");
        click(work, R.id.button_confirm);
        nextStarted(work, PPSigninActivity.class);

        PPUser me = newUser();
        finishedOrder(me, "103", "1");
        assertFalse("陈静".equals(serverNames(HttpConnection.NAIL_LIST_URL, "artisan", "product_id", "301", "city", GZ).get(0)));
        assertEquals("陈静", text(product("301"), R.id.nail_name));
    }
}
