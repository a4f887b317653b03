/*
 * Robolectric tests of start-up flows (splash, guide, welcome ad, city choice, version check,
 * settings, daily check-in and the artisan entry) run against the backend held in the base's
 * server field. Some tests edit the server's seeded welcome ads in place through reflection and
 * restore them in finally, because later tests share that seed. The started helper drains an
 * activity's queue of started intents, so anything it skips is gone for later calls. Time-based
 * behaviour is driven by moving the main looper's clock forward with idle.
 */
package com.taldabex.app.artisan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.taldabex.app.artisan.bean.PPCity;
import com.taldabex.app.artisan.ui.LoadingActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Opening the app, city, version check, settings, daily check-in, "I am an artisan". */
public class StartJobsTest extends AppTestBase {

    private static NailApplication app() {
        return (NailApplication) RuntimeEnvironment.getApplication();
    }

    /** What the guide leaves behind: the splash goes on to the welcome ad. */
    private static void guideSeen() {
        // Saving the current version name under the version key marks the guide as seen; commit
        // writes at once, so the splash started next reads it.
        app().getSharedPreferences().edit().putString(Common.PREFERENCE_KEY_VERSION, app().getVersionName()).commit();
    }

    /** The server's welcome ads (seed data), to take away or change for a test and put back after. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> welcomeAds() throws Exception {
        // Reaches BackendServer.mStore and then its mSeed map; the list returned is live, so edits
        // change what the server serves until they are undone.
        Field store = BackendServer.class.getDeclaredField("mStore");
        store.setAccessible(true);
        Object s = store.get(server);
        Field seed = s.getClass().getDeclaredField("mSeed");
        seed.setAccessible(true);
        return (List<Map<String, Object>>) ((Map<String, Object>) seed.get(s)).get("welcome_banner");
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward and runs the tasks that fall due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The next started intent that matches, skipping others (LoadingActivity and the like); null if none. */
    private static Intent started(Activity from, Predicate<Intent> what) {
        // Each getNextStartedActivity call removes an intent from the queue, so skipped intents
        // are lost to later calls.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null;) {
            if (what.test(i)) {
                return i;
            }
        }
        return null;
    }

    private static Predicate<Intent> screen(Class<?> cls) {
        // Intents with no component, such as a call or an install, never match.
        return i -> i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName());
    }

    private static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    private static boolean shows(Activity activity, int stringId) {
        // Breadth-first walk of the window's view tree; the list grows while it is walked, and the
        // index loop picks up the added children.
        List<View> views = new ArrayList<View>();
        views.add(activity.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            // Each TextView is compared against the text of the string resource.
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(activity.getString(stringId))) {
                return true;
            }
            // The instanceof check comes first in the condition, so the cast is only made on
            // groups.
            for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
                views.add(((ViewGroup) v).getChildAt(k));
            }
        }
        return false;
    }

    private static PPTabhostMainActivity_ tabs() {
        return start(PPTabhostMainActivity_.class);
    }

    // ---------------------------------------------------------------- open the app

    @Test
    public void firstRunShowsGuideOnceThenHomeTabs() throws Exception {
        PPWelcomePageActivity welcome = start(PPWelcomePageActivity.class);
        // With no saved version, the splash goes to the guide and finishes itself.
        PPGuideActivity guide = startNext(welcome, PPGuideActivity.class);
        assertTrue(welcome.isFinishing());
        View go = guide.findViewById(R.id.guide_btn);
        assertEquals(View.GONE, go.getVisibility());
        ((ViewPager) guide.findViewById(R.id.guide_viewpager)).setCurrentItem(2);
        // The go button stays hidden until the third page, index 2, is shown.
        assertEquals(View.VISIBLE, go.getVisibility());
        click(go);
        PPTabhostMainActivity_ tabs = startNext(guide, PPTabhostMainActivity_.class);
        // Home opens on the "home" tab with PPMainActivity_ as its current activity.
        assertEquals("home", tabs.mTabHost.getCurrentTabTag());
        assertEquals(PPMainActivity_.class, tabs.getLocalActivityManager().getCurrentActivity().getClass());
        // The next launch skips the guide.
        PPWelcomePageActivity again = start(PPWelcomePageActivity.class);
        // With the guide seen, the new splash stays open and does not start the guide.
        assertFalse(again.isFinishing());
        assertNull(started(again, screen(PPGuideActivity.class)));
    }

    @Test
    public void tappedWelcomeAdOpensItsPage() throws Exception {
        guideSeen();
        PPWelcomePageActivity welcome = start(PPWelcomePageActivity.class);
        View ad = welcome.findViewById(R.id.adview);
        // The ad view gets its tag once the ad has loaded; a click before then has no ad to act
        // on.
        waitFor("welcome ad", () -> ad.getTag() != null);
        click(ad);
        // The tap opens home with the ad passed along as extras, type "link".
        Intent home = started(welcome, screen(PPTabhostMainActivity_.class));
        assertEquals("link", home.getStringExtra("type"));
        // Building home from that intent makes home open the ad's web page.
        PPTabhostMainActivity_ tabs = Robolectric.buildActivity(PPTabhostMainActivity_.class, home).setup().get();
        Intent page = started(tabs, screen(PPWebviewActivity_.class));
        assertTrue(page.getStringExtra("url"), page.getStringExtra("url").endsWith("/web/spring"));
        assertEquals("美甲节", page.getStringExtra("title"));
        // The ad's timer does not open home a second time.
        idle(4000);
        // After four seconds of looper time, no second home intent has been started.
        assertNull(started(welcome, screen(PPTabhostMainActivity_.class)));
    }

    @Test
    public void tappedProductAdOpensItsListAsTheHomeBannerDoes() throws Exception {
        guideSeen();
        Map<String, Object> ad = welcomeAds().get(0);
        // The ad is copied so it can be restored entry by entry in finally, because the map itself
        // is the server's live seed.
        Map<String, Object> kept = new java.util.HashMap<String, Object>(ad);
        ad.put("type", "product");
        ad.put("title", "人气美甲");
        ad.put("url", "/api/product/list");
        // Wrapped in a HashMap because Map.of gives an immutable map.
        ad.put("param", new java.util.HashMap<String, Object>(Map.of("category", "1", "wait_time", 3)));
        try {
            PPWelcomePageActivity welcome = start(PPWelcomePageActivity.class);
            View view = welcome.findViewById(R.id.adview);
            waitFor("welcome ad", () -> view.getTag() != null);
            click(view);
            Intent home = started(welcome, screen(PPTabhostMainActivity_.class));
            PPTabhostMainActivity_ tabs = Robolectric.buildActivity(PPTabhostMainActivity_.class, home).setup().get();
            // Home opens the product list for a product ad.
            Intent list = started(tabs, screen(PPSelectNailArtistActivity_.class));
            assertNull(list.getStringExtra("type")); // not carried on to the order form
            PPSelectNailArtistActivity_ products = Robolectric.buildActivity(PPSelectNailArtistActivity_.class, list)
                    .setup().get();
            assertEquals("人气美甲", ((TextView) products.findViewById(R.id.textview_title)).getText().toString());
            // The list loads the ad's products.
            waitFor("the ad's products", () -> products.mAdapter.getCount() > 0);
            assertEquals(View.GONE, products.findViewById(R.id.button_sort).getVisibility()); // a banner's list
        } finally {
            ad.clear();
            ad.putAll(kept);
        }
    }

    @Test
    public void withoutAdSplashShowsBuiltInBannerThenTabs() throws Exception {
        guideSeen();
        List<Map<String, Object>> ads = welcomeAds();
        List<Map<String, Object>> kept = new ArrayList<Map<String, Object>>(ads);
        // The ad list is emptied here and refilled in finally with the same entries.
        ads.clear();
        try {
            PPWelcomePageActivity welcome = start(PPWelcomePageActivity.class);
            ImageView ad = (ImageView) welcome.findViewById(R.id.adview);
            waitFor("built-in banner", () -> ad.getDrawable() != null);
            // With no ad, the image is the built-in banner resource.
            assertEquals(R.drawable.welcome_banner, shadowOf(ad.getDrawable()).getCreatedFromResId());
            click(ad); // no ad behind it: nothing happens
            assertFalse(welcome.isFinishing());
            welcome.onBackPressed();
            // Back shows the exit toast instead of closing the splash.
            assertEquals("再按一次退出程序.", toast());
            // The splash still moves on to home after its own wait.
            waitFor("home after 2 s", welcome::isFinishing);
            Intent home = started(welcome, screen(PPTabhostMainActivity_.class));
            // Home gets no extras when there is no ad.
            assertNull(home.getExtras());
        } finally {
            ads.addAll(kept);
        }
    }

    @Test
    public void adWaitIsCappedAtTenSeconds() throws Exception {
        guideSeen();
        @SuppressWarnings("unchecked")
        Map<String, Object> param = (Map<String, Object>) welcomeAds().get(0).get("param");
        // put returns the old value, which finally puts back.
        Object wait = param.put("wait_time", 15);
        try {
            PPWelcomePageActivity welcome = start(PPWelcomePageActivity.class);
            waitFor("welcome ad", () -> welcome.findViewById(R.id.adview).getTag() != null);
            // A 15 s wait is capped at 10 s: at 9.9 s the splash is still open, and at 10.1 s it
            // has finished.
            idle(9900);
            assertFalse(welcome.isFinishing());
            idle(200);
            assertTrue(welcome.isFinishing());
            // Reaching home by timeout passes no ad extras.
            assertNull(started(welcome, screen(PPTabhostMainActivity_.class)).getExtras());
        } finally {
            param.put("wait_time", wait);
        }
    }

    // ---------------------------------------------------------------- city

    /** Home as first started: no saved city, no fix yet, the default city's three banners loaded. */
    private static PPMainActivity_ home() {
        // Delivering null means no fix yet, so home keeps the default city.
        LocationClient.deliver(null);
        PPMainActivity_ home = start(PPMainActivity_.class);
        ViewGroup dots = (ViewGroup) home.findViewById(R.id.dots);
        waitFor("广州 banners", () -> dots.getChildCount() == 3);
        return home;
    }

    private static void locate(String city) {
        BDLocation fix = new BDLocation();
        // The coordinates never change between calls; only the city name does.
        fix.setLatitude(22.54);
        fix.setLongitude(114.06);
        fix.setCity(city);
        LocationClient.deliver(fix);
    }

    @Test
    public void locatedCityIsMatchedSavedAndShownOnHome() {
        PPMainActivity_ home = home();
        locate("深圳市");
        waitFor("located city", () -> "深圳市".equals(text(home, R.id.main_text_location)));
        // Both the saved city and the global current city take the matched code, 518000.
        assertEquals("518000", app().getCurrentCity().code);
        assertEquals("518000", Common.gCurrentCity.code);
        // Home reloads for the city: 深圳 has a banner of its own.
        waitFor("深圳 banners", () -> ((ViewGroup) home.findViewById(R.id.dots)).getChildCount() == 4);
    }

    @Test
    public void pickedCityIsSavedReturnedAndReloadsHome() throws Exception {
        PPMainActivity_ home = home();
        click(home, R.id.main_text_location);
        // The location label starts the city picker for a result.
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        PPCityActivity_ cities = Robolectric.buildActivity(PPCityActivity_.class, pick).setup().get();
        ListView list = (ListView) cities.findViewById(R.id.listview);
        // The picker lists four cities.
        waitFor("city list", () -> list.getAdapter().getCount() == 4);
        int shenzhen = 0;
        // Finds 深圳市's index among the list's items.
        while (!"深圳市".equals(((PPCity) list.getItemAtPosition(shenzhen)).name)) {
            shenzhen++;
        }
        // The found index serves as view index, position and id alike.
        list.performItemClick(list.getChildAt(shenzhen), shenzhen, shenzhen);
        assertTrue(cities.isFinishing());
        // Picking saves the city and finishes the picker at once, before any result is handed
        // back.
        assertEquals("518000", app().getCurrentCity().code);
        // Handing the result back updates home's label and reloads its banners.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, shadowOf(cities).getResultIntent());
        assertEquals("深圳市", text(home, R.id.main_text_location));
        waitFor("深圳 banners", () -> ((ViewGroup) home.findViewById(R.id.dots)).getChildCount() == 4);
    }

    @Test
    public void unlistedCityOpensPickerAndSavedCityIsKept() {
        PPMainActivity_ home = home();
        locate("杭州市");
        // A located city that is not in the list opens the picker for a result.
        waitFor("picker", () -> shadowOf(home).peekNextStartedActivityForResult() != null);
        assertEquals(PPCityActivity_.class.getName(),
                shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Home keeps showing the default city and nothing is saved.
        assertEquals("广州市", text(home, R.id.main_text_location));
        assertNull(app().getCurrentCity());
        // With a saved city, a fix is not matched again.
        PPCity beijing = new PPCity();
        beijing.code = "100000";
        beijing.name = "北京市";
        app().saveCity(beijing);
        // Both the saved city and the global one are set, as a pick does in the test above.
        Common.gCurrentCity = beijing;
        PPMainActivity_ later = start(PPMainActivity_.class);
        locate("深圳市");
        idle(1000);
        // After a second of looper time, the fix for 深圳市 has not replaced the saved 北京市.
        assertEquals("北京市", text(later, R.id.main_text_location));
        assertEquals("100000", app().getCurrentCity().code);
    }

    // ---------------------------------------------------------------- version check

    @Test
    public void newerVersionIsOfferedOnStart() {
        // Offers 1.1 as an optional update; finally restores 1.0 as forced, the setting the other
        // tests run with.
        server.setLatestVersion("1.1", false);
        try {
            tabs();
            waitFor("update dialog", () -> dialog() != null && dialog().isShowing());
            assertEquals("发现新版本!\n更好的新版本,是否更新?", dialogText(R.id.title));
            // Title and release notes come from the server's latest-version data.
            assertEquals("1. 优化预约流程\n2. 修复已知问题", dialogText(R.id.content));
            click(dialog().findViewById(R.id.button_cancel)); // later
            assertFalse(dialog().isShowing());
        } finally {
            server.setLatestVersion("1.0", true);
        }
    }

    @Test
    public void forcedUpdateCannotBeDismissedAndDownloads() {
        server.setLatestVersion("1.1", true);
        try {
            PPTabhostMainActivity_ tabs = tabs();
            waitFor("update dialog", () -> dialog() != null && dialog().isShowing());
            Dialog forced = dialog();
            assertFalse(shadowOf(forced).isCancelable());
            // A forced update cannot be cancelled, and its cancel button is hidden.
            assertEquals(View.GONE, forced.findViewById(R.id.button_cancel).getVisibility());
            click(forced.findViewById(R.id.button_ok));
            // A one-slot array lets the lambda hand back the intent it found.
            Intent[] install = new Intent[1];
            waitFor("installer", () -> (install[0] = started(tabs,
                    i -> "application/vnd.android.package-archive".equals(i.getType()))) != null);
            // The downloaded package is opened with ACTION_VIEW and the APK mime type.
            assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        } finally {
            server.setLatestVersion("1.0", true);
        }
    }

    @Test
    public void upToDateIsSilentOnStartAndSaidInSettings() {
        tabs();
        // Three seconds of looper time pass with no dialog, so the check at start stays silent
        // when up to date.
        idle(3000);
        assertNull(dialog());
        PPSettingActivity_ settings = start(PPSettingActivity_.class);
        click(settings, R.id.button_update);
        // The settings check starts a loading screen while it waits for the answer.
        assertNotNull(started(settings, screen(LoadingActivity.class)));
        waitFor("answer", () -> dialog() != null && dialog().isShowing());
        assertEquals("当前版本1.0,已经是最新版本", dialogText(R.id.content));
        // The up-to-date answer has no title, only content.
        assertEquals(View.GONE, dialog().findViewById(R.id.title).getVisibility());
    }

    // ---------------------------------------------------------------- settings

    @Test
    public void settingsOpenServiceAreaAndAbout() throws Exception {
        PPSettingActivity_ settings = start(PPSettingActivity_.class);
        click(settings, R.id.button_area);
        PPServiecesRangeActivity_ area = startNext(settings, PPServiecesRangeActivity_.class);
        // shows searches the opened screen's views for a TextView holding that string.
        assertTrue(shows(area, R.string.services_area_desc));
        click(settings, R.id.button_about);
        PPAboutActivity_ about = startNext(settings, PPAboutActivity_.class);
        assertTrue(shows(about, R.string.about_desc));
        click(about, R.id.button_back);
        assertTrue(about.isFinishing());
    }

    // ---------------------------------------------------------------- daily check-in

    private static String freshMobile() {
        // 136 plus eight digits from the clock in microseconds modulo 10^8; for example,
        // 123456789012 µs gives 13656789012, so each run gets a different number.
        return String.format("136%08d", (System.nanoTime() / 1000) % 100000000L);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void checkinAsksToSignUpThenChecksInOncePerDay() throws Exception {
        PPMainActivity_ home = start(PPMainActivity_.class);
        click(home, R.id.button_checkin);
        PPSignupActivity signup = startNext(home, PPSignupActivity.class);
        // Check-in asks a signed-out user to sign up, naming check-in in the from extra.
        assertEquals(PPCheckinActivity.class.getName(), signup.getIntent().getStringExtra("from"));
        String mobile = freshMobile();
        type(signup, R.id.edit_username, mobile);
        click(signup, R.id.button_mobile_code);
        // The server records the SMS code it sent, and the test reads it back from there.
        waitFor("SMS code", () -> server.lastSmsCode(mobile) != null);
        type(signup, R.id.edit_mobile_code, server.lastSmsCode(mobile));
        type(signup, R.id.edit_password, PASSWORD);
        click(signup, R.id.button_siginup);
        waitFor("signed up", signup::isFinishing);
        // Once sign-up finishes, the check-in screen opens by itself.
        PPCheckinActivity_ checkin = startNext(signup, PPCheckinActivity_.class);
        waitFor("check-in dialog", () -> dialog() != null && dialog().isShowing());
        assertEquals("签到成功，获得5积分", dialogText(R.id.checkin_desc));
        assertEquals("积分：5", text(checkin, R.id.user_checkin_times));
        // The global user's points are updated along with the screen.
        assertEquals("5", Common.gUser.user_point);
        // Again the same day: refused.
        PPCheckinActivity_ again = start(PPCheckinActivity_.class);
        // A second check-in on the same day is refused, and the points stay at 5.
        waitFor("refusal", () -> "今天已经签到过了".equals(text(again, R.id.textview_desc)));
        assertEquals("积分：5", text(again, R.id.user_checkin_times));
    }

    @Test
    public void checkinOpensAfterSignInFromThePromptAndAtOnceWhenSignedIn() throws Exception {
        PPMainActivity_ home = start(PPMainActivity_.class);
        click(home, R.id.button_checkin);
        PPSignupActivity signup = startNext(home, PPSignupActivity.class);
        click(signup, R.id.button_signin); // "I have an account"
        PPSigninActivity signin = startNext(signup, PPSigninActivity.class);
        // The from extra is passed on from sign-up to sign-in.
        assertEquals(PPCheckinActivity.class.getName(), signin.getIntent().getStringExtra("from"));
        type(signin, R.id.edit_username, MOBILE);
        type(signin, R.id.edit_password, PASSWORD);
        click(signin, R.id.button_signin);
        waitFor("signed in", signin::isFinishing);
        // Sign-in goes on to check-in because of that from extra.
        assertNotNull(started(signin, screen(PPCheckinActivity_.class)));
        click(home, R.id.button_checkin);
        // When signed in, the button opens check-in directly.
        assertNotNull(started(home, screen(PPCheckinActivity_.class)));
        // Clearing the global user signs the app out again.
        Common.gUser = null;
        click(home, R.id.button_checkin); // the prompt after the first one is sign-in
        Intent again = started(home, screen(PPSigninActivity.class));
        assertEquals(PPCheckinActivity.class.getName(), again.getStringExtra("from"));
    }

    // ---------------------------------------------------------------- I am an artisan

    @Test
    public void iAmAnArtisanCallsCustomerService() {
        newUser();
        PPTabhostMainActivity_ tabs = tabs();
        click(tabs, R.id.main_tab_my);
        // The My tab's activity is fetched from the tab host by its tag after the click creates
        // it.
        Activity my = tabs.getLocalActivityManager().getActivity("my");
        click(my, R.id.button_iam_nail);
        Dialog apply = dialog();
        assertTrue(apply.isShowing());
        // OK closes the dialog and places a call, ACTION_CALL rather than dial, to the service
        // number.
        click(apply.findViewById(R.id.button_ok));
        assertFalse(apply.isShowing());
        // The call intent is recorded on the tab host rather than on the tab's activity.
        Intent call = started(tabs, i -> Intent.ACTION_CALL.equals(i.getAction()));
        assertEquals("tel:" + Common.SERVICES_PHONE_NUMBER, call.getDataString());
    }
}
