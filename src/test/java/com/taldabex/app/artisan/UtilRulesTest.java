/*
 * Checks the behaviour that screens rely on from the network layer, the stored user, RSA and
 * Util's checks. Requests go through post, which hands a Reply listener to HttpConnection.postData
 * and blocks in Reply.await until exactly one callback has arrived on the main thread. A loopback
 * HttpServer from cannedServer answers with whatever status and body the URL built by url encodes,
 * so odd JSON, non-JSON pages, error statuses and slow answers can be produced on demand. The
 * remaining checks reach private members through reflection to reload the stored user and to run
 * the server's own key code.
 */
package com.taldabex.app.artisan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.taldabex.app.artisan.bean.PPUser;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.RSAUtil;
import com.taldabex.app.artisan.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Rules the jobs rest on: the network layer's replies and errors, the stored user, RSA, Util's checks. */
public class UtilRulesTest extends AppTestBase {

    /** What one request handed to its listener: each callback, its values and whether it ran on the main thread. */
    private static final class Reply implements HttpConnection.OnConnectionListener {
        /**
         * Every callback appends here, so a second callback for the same request shows up as a
         * size above one in await.
         */
        final List<Object> results = new ArrayList<>();
        final List<String> fails = new ArrayList<>();
        /**
         * Combined with |= so that one callback on another thread keeps this true even if later
         * ones run on the main thread.
         */
        boolean offMainThread;

        @Override
        public void onSucceed(Object result) {
            offMainThread |= Thread.currentThread() != Looper.getMainLooper().getThread();
            results.add(result);
        }

        @Override
        public void onFail(String errorMsg, int errorCode) {
            offMainThread |= Thread.currentThread() != Looper.getMainLooper().getThread();
            fails.add(errorMsg + "(" + errorCode + ")");
        }

        /**
         * Waits for the first callback, then lets 100 ms of main-looper time pass so that a
         * duplicate callback posted afterwards is counted before the exactly-one check.
         */
        Reply await() {
            waitFor("reply", () -> results.size() + fails.size() > 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a second callback would come now
            assertEquals("callbacks " + results + fails, 1, results.size() + fails.size());
            assertFalse("callback off the main thread", offMainThread);
            return this;
        }
    }

    /**
     * Uses the postData overload that takes a timeout in milliseconds, and returns only once the
     * reply has been checked by await.
     */
    private static Reply post(String url, int timeout) {
        Reply reply = new Reply();
        HttpConnection.postData(url, new HashMap<String, String>(), RuntimeEnvironment.getApplication(), timeout,
                reply);
        return reply.await();
    }

    /** A loopback server: /status?body answers that HTTP status and body, /slow?body that body two seconds late. */
    private static HttpServer cannedServer() throws Exception {
        // Binds to port 0 on loopback, so the system picks a free port that url reads back through
        // getAddress.
        HttpServer canned = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Daemon threads, so the pool never keeps the JVM alive after the server is stopped.
        canned.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "canned");
            t.setDaemon(true);
            return t;
        }));
        canned.createContext("/", ex -> {
            // The path without its leading slash is the HTTP status; "slow" sleeps 2000 ms and
            // then answers 200.
            String status = ex.getRequestURI().getPath().substring(1);
            if (status.equals("slow")) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    return;
                }
                status = "200";
            }
            // The body travels URL-encoded in the raw query and is decoded here. This mirrors
            // URLEncoder in url, which turns spaces into "+" and back again.
            byte[] body = URLDecoder.decode(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8)
                    .getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent as the Content-Length, and the exchange is closed
            // after the write.
            ex.sendResponseHeaders(Integer.parseInt(status), body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        canned.start();
        return canned;
    }

    private static String url(HttpServer canned, String status, String body) {
        return "http://127.0.0.1:" + canned.getAddress().getPort() + "/" + status + "?"
                + URLEncoder.encode(body, StandardCharsets.UTF_8);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void replyDataBecomesTheJavaTypesCallersCast() throws Exception {
        // The label reply nests maps and lists: label, then category "1", then lists of price and
        // colour maps.
        HashMap<String, Object> labels = (HashMap<String, Object>) call(HttpConnection.PRODUCT_LABEL_2_URL);
        HashMap<String, Object> nails = (HashMap<String, Object>) ((HashMap<String, Object>) labels.get("label"))
                .get("1");
        HashMap<String, Object> cheap = ((ArrayList<HashMap<String, Object>>) nails.get("price")).get(0);
        assertEquals(Integer.valueOf(0), (Integer) cheap.get("price_start"));
        assertEquals(Integer.valueOf(100), (Integer) cheap.get("price_end"));
        assertEquals("100元以下", (String) cheap.get("label_name"));
        HashMap<String, Object> red = ((ArrayList<HashMap<String, Object>>) nails.get("color")).get(0);
        assertTrue(((String) red.get("logo")).startsWith("http://127.0.0.1:"));
        // Writing into the map and Java-serializing it would throw if the parsed values were
        // immutable or not Serializable.
        cheap.put("is_fav", Integer.valueOf(1)); // screens change the maps they get
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(labels); // and put them in Bundles

        HttpServer canned = cannedServer();
        try {
            // The data holds a JSON null, a string with leading zeros, a negative number, a number
            // too big for an int, a nested array and an empty object.
            HashMap<String, Object> odd = (HashMap<String, Object>) post(url(canned, "200",
                    "{\"code\":0,\"msg\":\"ok\",\"data\":{\"pay_stat\":null,\"code\":\"007\",\"n\":-3,"
                            + "\"ts\":1430000000000,\"photo\":[\"a\",[]],\"sub\":{}}}"), 5000).results.get(0);
            // A JSON null is kept as a key that maps to null; it is not dropped.
            assertTrue(odd.containsKey("pay_stat"));
            assertNull(odd.get("pay_stat"));
            assertEquals("007", odd.get("code"));
            assertEquals(Integer.valueOf(-3), odd.get("n"));
            // Read through Number because a value past the int range cannot come back as an
            // Integer.
            assertEquals(1430000000000L, ((Number) odd.get("ts")).longValue());
            assertEquals(Arrays.asList("a", new ArrayList<Object>()), (ArrayList<Object>) odd.get("photo"));
            assertEquals(new HashMap<String, Object>(), (HashMap<String, Object>) odd.get("sub"));
            // No data at all is the very literal "" (callers test "" != result by reference).
            for (String none : new String[] { "null", "\"\"", "[]" }) {
                assertSame(none, "", post(url(canned, "200", "{\"code\":0,\"msg\":\"ok\",\"data\":" + none + "}"), 5000)
                        .results.get(0));
            }
            // A reply with no data key at all gives the same shared "" as an empty data field.
            assertSame("", post(url(canned, "200", "{\"code\":0,\"msg\":\"ok\"}"), 5000).results.get(0));
        } finally {
            canned.stop(0);
        }
    }

    /** No answer, a page that is no envelope or an answer too late: one onFail with the network text, no expiry. */
    @Test
    public void transportFailuresReachOnFailWithTheNetworkText() throws Exception {
        // Every transport failure is expected as this text with code -1, in the form Reply builds:
        // text, then the code in brackets.
        String network = RuntimeEnvironment.getApplication().getString(R.string.network_error);
        int closed;
        // Binding and then closing a socket leaves a loopback port that nothing listens on, so a
        // connection to it is refused.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = free.getLocalPort();
        }
        HttpServer canned = cannedServer();
        try {
            // The four cases are: a refused connection, an HTML page, status 500 with a JSON body,
            // and JSON cut off mid-object.
            List<String> urls = Arrays.asList("http://127.0.0.1:" + closed + "/api/user/info",
                    url(canned, "200", "<html>502 Bad Gateway</html>"), url(canned, "500", "{\"code\":99}"),
                    url(canned, "200", "{\"code\":0,\"data\":{\"a\""));
            for (String url : urls) {
                assertEquals(url, network + "(-1)", post(url, 5000).fails.get(0));
            }
            long start = System.nanoTime();
            // A 300 ms timeout against an answer that takes 2000 ms.
            assertEquals(network + "(-1)", post(url(canned, "slow", "{\"code\":0,\"data\":{}}"), 300).fails.get(0));
            // 1_800_000_000 ns is 1.8 s, which is still under the server's 2 s delay, so passing
            // shows that the timeout ended the request.
            assertTrue("the short timeout was not kept", System.nanoTime() - start < 1_800_000_000L);
        } finally {
            canned.stop(0);
        }
    }

    @Test
    public void callbacksRunOnTheMainThreadWhateverThreadPosts() throws Exception {
        String wrongPassword = RSAUtil.sign("654321", RSAUtil.Public_Key);
        Reply cities = new Reply();
        Reply refused = new Reply();
        // Posts from a plain thread with no Looper; both replies must still be delivered on the
        // main thread.
        Thread worker = new Thread(() -> {
            HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.CITY_LIST_URL,
                    new HashMap<String, String>(), RuntimeEnvironment.getApplication(), cities);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("mobile", MOBILE);
            params.put("password", wrongPassword);
            HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.SIGNIN_URL, params,
                    RuntimeEnvironment.getApplication(), refused);
        });
        worker.start();
        // join only shows that the posting calls have returned; the replies are waited for by
        // await.
        worker.join();
        assertTrue(cities.await().results.get(0) instanceof HashMap);
        assertEquals("手机号或密码错误(8)", refused.await().fails.get(0));
    }

    @Test
    public void storedUserIsReadBackAtTheNextStart() throws Exception {
        NailApplication app = (NailApplication) RuntimeEnvironment.getApplication();
        // loadPreference is private and is called through reflection to stand for the next start
        // of the app.
        Method relaunch = NailApplication.class.getDeclaredMethod("loadPreference");
        relaunch.setAccessible(true);
        PPUser user = new PPUser();
        user.user_id = "42";
        user.token = "0123abcd";
        user.mobile = MOBILE;
        // The nickname holds non-ASCII text and an emoji, so storing and reading back must keep
        // every character.
        user.nickname = "小美 💅";
        user.sign_password = RSAUtil.sign(PASSWORD, RSAUtil.Public_Key);
        user.user_point = "10";
        user.invite_code = "ABC123";
        app.saveUser(user);
        // The global is cleared so that only loadPreference can put a user back into it.
        Common.gUser = null;
        relaunch.invoke(app);
        // Compared through toString; String.valueOf gives "null" if nothing was loaded, and that
        // shows in the failure message.
        assertEquals(user.toString(), String.valueOf(Common.gUser));

        // Saving null has to clear the stored user, so the next load leaves Common.gUser null.
        app.saveUser(null); // signed out
        Common.gUser = null;
        relaunch.invoke(app);
        assertNull(Common.gUser);
    }

    /** The server's own key code: what it encrypts the app opens, what the app encrypts it opens. */
    @Test
    public void rsaRoundTripsWithTheServersPrivateKey() throws Exception {
        // Reaches the server's private mStore field and its two private methods to run the
        // server's own encryption.
        Field storeField = server.getClass().getDeclaredField("mStore");
        storeField.setAccessible(true);
        Object store = storeField.get(server);
        Method encrypt = store.getClass().getDeclaredMethod("encryptForApp", String.class);
        Method decrypt = store.getClass().getDeclaredMethod("decryptPassword", String.class);
        encrypt.setAccessible(true);
        decrypt.setAccessible(true);
        for (String text : new String[] { "13900000101", "密码 p@ss+/=", "x".repeat(117) }) {
            // Both directions are checked: text the server encrypts opens with unSign, and text
            // the app signs opens with decryptPassword.
            assertEquals(text, RSAUtil.unSign((String) encrypt.invoke(store, text), RSAUtil.Public_Key));
            assertEquals(text, decrypt.invoke(store, RSAUtil.sign(text, RSAUtil.Public_Key)));
        }
    }

    @Test
    public void phoneNumberCheckTakesElevenDigitMobilesOnly() {
        for (String good : new String[] { "13800138000", "15912345678", "19900000000" }) {
            assertTrue(good, Util.isPhoneNumberValid(good));
        }
        // The wrong inputs are: null, empty, 10 and 12 digits, a second digit of 2, a first digit
        // other than 1, a letter, a leading space, a country prefix, and inner spaces.
        for (String bad : new String[] { null, "", "1380013800", "138001380001", "12800138000", "23800138000",
                "1380013800a", " 13800138000", "+8613800138000", "138 0013 800" }) {
            assertFalse(bad, Util.isPhoneNumberValid(bad));
        }
    }

    /** A tap within 500 ms of the last one let through is refused, and a refused tap does not move that mark. */
    @Test
    public void fastDoubleClickRefusesTapsWithinHalfASecond() {
        // Trace: tap 0 passes and sets the mark at 0; 400 is refused; 500 passes and moves the
        // mark to 500; 999 is refused, being 499 after it; 1000 passes; 3000 passes.
        long[] gaps = { 0, 400, 100, 499, 1, 2000 };
        boolean[] refused = { false, true, false, true, false, false };
        for (int i = 0; i < gaps.length; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(gaps[i]));
            assertEquals("tap " + i, refused[i], Util.isFastDoubleClick());
        }
    }
}
