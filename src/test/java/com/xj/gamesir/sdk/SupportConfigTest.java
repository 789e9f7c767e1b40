/*
 * Starts InputInterceptor against a local HTTP config server and checks what reaches the
 * "gamesir_config" preferences and the SDK statics: support mode, pad list, HID hint and reconnect
 * limit. SERVER_URL is pointed at the test server, then restored in tearDown, which also stops the
 * server. Because the SDK posts on threads of its own, every start goes through andWait, which
 * joins those threads before any assertion reads the stored config.
 */
package com.xj.gamesir.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;
import com.xj.gamesir.sdk.floatwindow.FloatWindowConfig;

import configserver.ConfigServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job G9: the support mode, pad list and HID hint from the SDK's config server, and the usage report. */
@RunWith(RobolectricTestRunner.class)
public class SupportConfigTest {

    /**
     * A single pad-list entry, which the first test expects to be stored back as exactly this
     * string.
     */
    private static final String LIST = "[{\"driveName\":\"Gamesir-X9\",\"keyName\":\"X9\",\"vid\":\"05ac\",\"pid\":\"0999\"}]";
    private static final String SERVER_URL = FloatWindowConfig.SERVER_URL;
    private final GameHost game = new GameHost();
    private final SharedPreferences config = game.activity.getSharedPreferences("gamesir_config", 0);
    private ConfigServer server;
    private HttpServer plainServer;

    @Before
    public void setUp() throws Exception {
        GameHost.resetStatics();
    }

    @After
    public void tearDown() {
        FloatWindowConfig.SERVER_URL = SERVER_URL;
        if (server != null) server.stop();
        if (plainServer != null) plainServer.stop(0);
    }

    /** Runs the action, then waits (at most 10 s each) for the threads it started: the SDK's posts. */
    private static void andWait(Runnable action) throws InterruptedException {
        // Snapshots the live threads first; any new thread with the default "Thread-" name is
        // taken as an SDK post and joined, and the test fails if it is still running after 10 s.
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        action.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(10000);
                assertFalse(thread.isAlive());
            }
        }
    }

    private void startSdk() throws InterruptedException {
        // Constructing InputInterceptor is enough to trigger the config fetch here, since onResume
        // is never called.
        andWait(() -> new InputInterceptor(game.activity, game));
    }

    @Test
    public void g9_freshInstallStoresTheServersConfigAndUsageIsReported() throws Exception {
        server = new ConfigServer(0, 0, "spp,hid", 0, LIST);
        FloatWindowConfig.SERVER_URL = server.getUrl();
        startSdk();
        // With nothing stored yet, the first start fetches and stores mode 0, the list and the HID
        // flag, and also applies mode 0 to the static.
        assertEquals(0, config.getInt("gamesir_forbidden", -1));
        assertEquals(LIST, config.getString("gamesir_gamesirlist", null));
        assertTrue(config.getBoolean("gamesir_supportHID", false) && FloatWindowConfig.getRecommendHID());
        assertEquals(0, InputInterceptor.packageNameSupprotMode);

        andWait(() -> InputInterceptor.report_usage("Gamesir-G3s", "Pixel 8", InputInterceptor.HID_CONNECT_MODEL));
        Map<String, String> report = server.reports.get(0);
        assertEquals("Gamesir-G3s Pixel 8 hid_model", report.get("joystick_model") + " "
                + report.get("device_model") + " " + report.get("connect_model"));
        // The serial must begin with the app's package name followed by "|".
        assertTrue(report.get("serial").startsWith(game.activity.getPackageName() + "|"));
    }

    @Test
    public void oneHourCacheAndReconnectLimit() throws Exception {
        server = new ConfigServer(0, 1, "spp", 3, LIST);
        FloatWindowConfig.SERVER_URL = server.getUrl();
        // recent is one minute old and stale is 3,700,000 ms old, just past one hour (3,600,000
        // ms), so the two straddle the cache window.
        long recent = System.currentTimeMillis() - 60000, stale = System.currentTimeMillis() - 3700000;
        config.edit().putBoolean("gamesir_isFirst", false).putLong("gamesir_lastTime", recent)
                .putInt("gamesir_forbidden", 0).putBoolean("gamesir_supportHID", true).commit();
        startSdk();
        // A fetch from one minute ago is reused: lastTime is unchanged, and the stored mode 0 and
        // HID flag are applied.
        assertEquals(recent, config.getLong("gamesir_lastTime", 0));
        assertEquals(0, InputInterceptor.packageNameSupprotMode);
        assertTrue(FloatWindowConfig.getRecommendHID());

        config.edit().putLong("gamesir_lastTime", stale).commit();
        // A stale time triggers a fetch, which stores the server's mode 1 and limit 3 and moves
        // lastTime forward.
        startSdk();
        assertTrue(config.getLong("gamesir_lastTime", 0) > recent);
        assertEquals(1, config.getInt("gamesir_forbidden", -1));
        assertEquals(1, InputInterceptor.packageNameSupprotMode);
        assertEquals(3, config.getInt("GAMESIR_CHECK_LIMIT", 0));

        config.edit().putLong("gamesir_lastTime", stale).commit();
        startSdk();
        // lastTime stays stale, so this third start stored no config.
        assertEquals(stale, config.getLong("gamesir_lastTime", 0));
    }

    @Test
    public void anotherStatusOrANonJsonAnswerStoresNothing() throws Exception {
        // Counts the posts and serves whatever answer[0] holds at request time, so one server can
        // give the two starts different bodies.
        final AtomicInteger posts = new AtomicInteger();
        final String[] answer = new String[1];
        plainServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plainServer.createContext("/", exchange -> {
            posts.incrementAndGet();
            byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        plainServer.start();
        FloatWindowConfig.SERVER_URL = "http://127.0.0.1:" + plainServer.getAddress().getPort() + "/clientapi/";
        // Valid JSON, but with a status that the assertions below expect to be rejected.
        answer[0] = "{\"status\":0,\"forbidden\":0,\"connect\":[\"hid\"],\"gamesirList\":[],\"limit_reconnect\":0}";
        startSdk();
        answer[0] = "<html>busy</html>";
        startSdk();
        // Both starts did post, yet nothing was stored and the statics keep their reset values:
        // mode 2 and no HID hint.
        assertEquals(2, posts.get());
        assertTrue(config.getAll().isEmpty());
        assertEquals(2, InputInterceptor.packageNameSupprotMode);
        assertFalse(FloatWindowConfig.getRecommendHID());
    }
}
