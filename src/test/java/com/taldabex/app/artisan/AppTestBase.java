package com.taldabex.app.artisan;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;

import com.alipay.sdk.app.PayTask;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.search.core.Gazetteer;
import com.taldabex.app.artisan.bean.PPUser;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.RSAUtil;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;
import com.zbar.lib.camera.CameraManager;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Runs the app under Robolectric against the backend replacement started in-process. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final BackendServer server = startServer();
    protected static final String MOBILE = "13800138000";
    protected static final String PASSWORD = "123456";

    private static BackendServer startServer() {
        try {
            BackendServer started = BackendServer.start(0);
            System.setProperty("server.url", started.baseUrl());
            return started;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void resetAppState() throws Exception {
        Common.gUser = null;
        Common.gCitys = null;
        Common.gLabels = null;
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        LocationClient.reset();
        Gazetteer.clear();
        WXAPIFactory.reset();
        PayTask.reset();
        UPPayAssistEx.reset();
        CameraManager.reset();
    }

    /** Runs the main looper until the condition holds (network replies arrive from other threads). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.nanoTime() + 15_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected static <T extends Activity> T start(Class<T> cls) {
        return start(cls, null);
    }

    protected static <T extends Activity> T start(Class<T> cls, Bundle extras) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Builds the activity that the given one started last, from its intent. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T startNext(Activity from, Class<T> expected) throws Exception {
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
            assertNotNull("no activity started from " + from.getClass().getSimpleName(), next);
        } while (!next.getComponent().getClassName().equals(expected.getName()));
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Signs the seeded user in through the app's own network layer. */
    protected static PPUser signIn() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mobile", MOBILE);
        params.put("password", RSAUtil.sign(PASSWORD, RSAUtil.Public_Key));
        final Object[] reply = new Object[1];
        HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.SIGNIN_URL, params,
                org.robolectric.RuntimeEnvironment.getApplication(), new HttpConnection.OnConnectionListener() {
                    @Override
                    public void onSucceed(Object result) {
                        reply[0] = result;
                    }

                    @Override
                    public void onFail(String errorMsg, int errorCode) {
                        reply[0] = errorMsg;
                    }
                });
        waitFor("sign-in", () -> reply[0] != null);
        @SuppressWarnings("unchecked")
        HashMap<String, String> info = (HashMap<String, String>) reply[0];
        PPUser user = new PPUser();
        user.user_id = info.get("user_id");
        user.token = info.get("token");
        user.mobile = info.get("mobile");
        user.nickname = info.get("nickname");
        user.avatar = info.get("avatar");
        user.user_point = info.get("user_point");
        user.invite_code = info.get("invite_code");
        Common.gUser = user;
        return user;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static android.app.Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }
}
