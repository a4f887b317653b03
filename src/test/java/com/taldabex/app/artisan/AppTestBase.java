package com.taldabex.app.artisan;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import backend.BackendServer;

import com.alipay.sdk.app.PayTask;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.search.core.Gazetteer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.taldabex.app.artisan.bean.PPUser;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.RSAUtil;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;
import com.zbar.lib.camera.CameraManager;
import com.zbar.lib.encode.EncodingHandler;

import de.greenrobot.event.EventBus;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Runs the app under Robolectric against the backend replacement started in-process. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * A static field, so the server starts once when the class loads and is shared by every test
     * in the JVM.
     */
    protected static final BackendServer server = startServer();
    /**
     * The seeded account's credentials; signIn() uses them, and newUser() gives every fresh user
     * the same password.
     */
    protected static final String MOBILE = "13800138000";
    protected static final String PASSWORD = "123456";

    private static BackendServer startServer() {
        try {
            // Port 0 lets the system choose a free port; the actual base URL is read back from the
            // server rather than built here.
            BackendServer started = BackendServer.start(0);
            System.setProperty("server.url", started.baseUrl());
            return started;
        } catch (Exception e) {
            // Rethrown unchecked, so a failed start fails class initialization and every test of
            // the class errors out instead of running without a backend.
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void resetAppState() throws Exception {
        // Static globals outlive a test; without clearing them, the previous test's signed-in user
        // and cached lists would show up in the next one.
        Common.gUser = null;
        Common.gCitys = null;
        Common.gLabels = null;
        // With EventBus's defaultInstance set to null, the next getDefault() builds a new bus, so
        // subscribers registered by earlier activities no longer receive events.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // The fake clock starts again for each test; the double-tap guard must not remember the last one.
        Field lastClick = com.taldabex.app.artisan.util.Util.class.getDeclaredField("sLastClickTime");
        lastClick.setAccessible(true);
        // Half of Long.MIN_VALUE, so that subtracting it from any non-negative clock reading still
        // fits in a long; Long.MIN_VALUE itself would overflow to a negative difference.
        lastClick.set(null, Long.MIN_VALUE / 2);
        Gazetteer.clear();
        WXAPIFactory.reset();
        PayTask.reset();
        UPPayAssistEx.reset();
        CameraManager.reset();
        System.clearProperty("camera.image");
    }

    /**
     * The location stand-in is reset after each test, not before: the next test's app starts its client (which
     * would post a fix left over from this test) before @Before runs, and a reset then would stop that client.
     */
    @After
    public void resetLocation() throws Exception {
        LocationClient.reset();
        // Replies still on their way belong to this test's screens: let them arrive now, not in the next test.
        waitForReplies();
        // So do images still loading: shown later, they would lay out this test's views in the next one.
        Field engineField = ImageLoader.class.getDeclaredField("engine");
        engineField.setAccessible(true);
        Object engine = engineField.get(ImageLoader.getInstance());
        for (String name : new String[] {"taskDistributor", "taskExecutor", "taskExecutorForCachedImages"}) {
            Field field = engine.getClass().getDeclaredField(name);
            field.setAccessible(true);
            Object images = field.get(engine);
            // A null executor is skipped, because there is no work of that kind to wait for.
            if (images != null) {
                waitUntilDone("images of this test", (java.util.concurrent.ThreadPoolExecutor) images);
            }
        }
        // Screens left open go on too: a code countdown's timer posts to the main looper, and an open window is
        // laid out again, which in the next test's set-up runs before its application exists. Close each screen
        // as the system would (its onDestroy stops its timer), then every window that is left.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // Goes over every root window still registered (activities, dialogs and the like), not
        // only the activity a test started.
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            View content = root.findViewById(android.R.id.content);
            // Only a window whose content belongs to an activity that is not yet destroyed gets
            // onDestroy; other windows are only removed.
            if (content != null && content.getContext() instanceof Activity && !((Activity) content.getContext()).isDestroyed()) {
                ShadowInstrumentation.getInstrumentation().callActivityOnDestroy((Activity) content.getContext());
            }
            // true removes the view at once rather than posting the removal to the looper.
            windows.removeView(root, true);
        }
        // Runs what the destroys and removals posted now, while this test's application still
        // exists.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until every request sent so far has had its reply handled on the main thread. */
    protected static void waitForReplies() throws Exception {
        // sExecutor is HttpConnection's private static pool; reading it through reflection ties
        // this helper to that field name.
        Field executor = HttpConnection.class.getDeclaredField("sExecutor");
        executor.setAccessible(true);
        waitUntilDone("replies of this test", (java.util.concurrent.ThreadPoolExecutor) executor.get(null));
        // When the pool has no workers left, every reply has been posted; idle() then runs those
        // posted callbacks on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the pool has run all it was handed. A task just handed to a worker is neither queued nor active
     * until that worker runs it, so count workers instead: kept alive no longer, each ends once nothing is left.
     */
    private static void waitUntilDone(String what, java.util.concurrent.ThreadPoolExecutor executor) {
        // With a one-nanosecond keep-alive and core-thread timeout allowed, a worker exits as soon
        // as it finds the queue empty, so a pool size of 0 means every task handed to the pool has
        // run. These settings stay on the shared pool afterwards.
        executor.setKeepAliveTime(1, java.util.concurrent.TimeUnit.NANOSECONDS);
        executor.allowCoreThreadTimeOut(true);
        waitFor(what, () -> executor.getPoolSize() == 0);
    }

    /** Runs the main looper until the condition holds (network replies arrive from other threads). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The fifteen-second limit uses real time from nanoTime, because the fake clock is moved
        // forward by idleFor in every round.
        long deadline = System.nanoTime() + 15_000_000_000L;
        while (true) {
            // Moves the fake clock too, so delayed posts (ThreadUtil delays, splash timers) run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > deadline) {
                // fail throws an AssertionError, which is the only way out of the loop other than
                // the condition holding.
                fail("timed out waiting for " + what);
            }
            try {
                // A 5 ms real pause lets worker threads make progress between polls; an interrupt
                // is turned into an unchecked exception that ends the test.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Points the scanner's camera at a PNG file of a QR code of text (as the setting camera.image). */
    protected static void cameraSees(String text) throws Exception {
        // The width and height are read back from the bitmap rather than taken to be 300.
        android.graphics.Bitmap code = EncodingHandler.createQRCode(text, 300);
        int w = code.getWidth(), h = code.getHeight();
        int[] pixels = new int[w * h];
        code.getPixels(pixels, 0, w, 0, 0, w, h);
        // The code's ARGB pixels are copied into a java.awt image so ImageIO can write the PNG on
        // the host JVM.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        File file = File.createTempFile("code", ".png");
        // The file is removed only when the JVM exits; resetAppState clears the property before
        // the next test, so the camera stops seeing this image then.
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        System.setProperty("camera.image", file.getPath());
    }

    protected static <T extends Activity> T start(Class<T> cls) {
        return start(cls, null);
    }

    protected static <T extends Activity> T start(Class<T> cls, Bundle extras) {
        // An explicit intent built on the test application, so getIntent() in the started activity
        // returns it with the given extras.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The next intent from the given activity that starts the given class, passing over the others. */
    protected static Intent nextStarted(Activity from, Class<?> expected) {
        Intent next;
        do {
            // Every call takes one intent off the queue, so a non-matching intent passed over here
            // is gone for later calls; an empty queue fails the assertion.
            next = shadowOf(from).getNextStartedActivity();
            assertNotNull("no " + expected.getSimpleName() + " started from " + from.getClass().getSimpleName(), next);
        } while (!next.getComponent().getClassName().equals(expected.getName()));
        return next;
    }

    /** Builds the activity that the given one started last, from its intent. */
    protected static <T extends Activity> T startNext(Activity from, Class<T> expected) throws Exception {
        // Builds from the first matching intent still queued, and drops the other intents queued
        // before it.
        return Robolectric.buildActivity(expected, nextStarted(from, expected)).setup().get();
    }

    /** Waits until the activity has started one of the given class, then builds that one. */
    protected static <T extends Activity> T awaitStart(Activity from, Class<T> cls) {
        // A one-element array lets the lambda store the intent, since a captured local must be
        // effectively final.
        Intent[] found = new Intent[1];
        waitFor("start of " + cls.getSimpleName(), () -> {
            // Stops taking intents once a match is found, so intents queued after it stay for
            // later calls; intents before it are used up.
            for (Intent next; found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null;) {
                if (next.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return Robolectric.buildActivity(cls, found[0]).setup().get();
    }

    /**
     * Mixed into each generated mobile number, so two users created in the same microsecond still
     * get different numbers.
     */
    private static final AtomicInteger users = new AtomicInteger();

    /** Posts to the backend through the app's own network layer and waits; fails the test on an error reply. */
    protected static Object call(String path, String... keyValues) {
        // keyValues alternates key and value; an odd count throws ArrayIndexOutOfBoundsException
        // at the last key.
        HashMap<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        // reply[0] holds the success result and reply[1] the error text; the listener fills one of
        // them while waitFor runs the main looper.
        final Object[] reply = new Object[2];
        HttpConnection.postData(HttpConnection.SERVER_URL + path, params,
                org.robolectric.RuntimeEnvironment.getApplication(), new HttpConnection.OnConnectionListener() {
                    @Override
                    public void onSucceed(Object result) {
                        reply[0] = result;
                    }

                    @Override
                    public void onFail(String errorMsg, int errorCode) {
                        reply[1] = errorMsg + "(" + errorCode + ")";
                    }
                });
        // The path doubles as the name shown in the timeout message.
        waitFor(path, () -> reply[0] != null || reply[1] != null);
        if (reply[1] != null) {
            fail(path + " failed: " + reply[1]);
        }
        return reply[0];
    }

    /** Signs a user in (as the sign-in screen does) and makes it the app's current user. */
    @SuppressWarnings("unchecked")
    protected static PPUser signIn(String mobile, String password) {
        // The password goes through RSAUtil.sign with the app's public key, as the sign-in screen
        // sends it; the reply is cast to a map of string fields.
        HashMap<String, String> info = (HashMap<String, String>) call(HttpConnection.SIGNIN_URL,
                "mobile", mobile, "password", RSAUtil.sign(password, RSAUtil.Public_Key));
        PPUser user = new PPUser();
        user.user_id = info.get("user_id");
        user.token = info.get("token");
        user.mobile = info.get("mobile");
        user.nickname = info.get("nickname");
        user.avatar = info.get("avatar");
        user.is_exp = info.get("is_exp");
        user.user_point = info.get("user_point");
        user.invite_code = info.get("invite_code");
        // Screens started after this see a signed-in user through the global, without passing
        // through the sign-in screen.
        Common.gUser = user;
        return user;
    }

    /** The seeded user (has an address and coupons). */
    protected static PPUser signIn() {
        return signIn(MOBILE, PASSWORD);
    }

    /** Registers a fresh user with its own mobile (password 123456) and signs it in. */
    protected static PPUser newUser() {
        // The last eight digits come from the clock in microseconds plus the counter:
        // 5123456789012 plus 3 is 5123456789015, whose remainder by 100000000 is 56789015, giving
        // "13756789015"; %08d pads shorter remainders with zeros.
        String mobile = String.format("137%08d", (System.nanoTime() / 1000 + users.incrementAndGet()) % 100000000L);
        // A code is requested first so the server holds one for this number; lastSmsCode reads it
        // back to fill in the sign-up.
        call(HttpConnection.GET_MOBILE_CODE_URL, "mobile", mobile, "rc", "1", "format", "4");
        call(HttpConnection.SIGNUP_URL, "mobile", mobile, "password", RSAUtil.sign(PASSWORD, RSAUtil.Public_Key),
                "code", server.lastSmsCode(mobile), "login", "1");
        return signIn(mobile, PASSWORD);
    }

    /** Taps a view as a user would: later than the app's double-tap guard. */
    protected static void click(View view) {
        // A full second of fake time goes by before the tap, so the double-tap guard's gap is met;
        // idle() afterwards runs whatever the click posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    /**
     * Casts to TextView, so an id of another view type throws ClassCastException, and a missing id
     * throws NullPointerException.
     */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String toast() {
        // Text of the most recent toast recorded by Robolectric's toast shadow.
        return ShadowToast.getTextOfLatestToast();
    }

    protected static android.app.Dialog dialog() {
        // The most recent dialog recorded by Robolectric's dialog shadow, which may be an earlier
        // one if the last tap opened none.
        return ShadowDialog.getLatestDialog();
    }
}
