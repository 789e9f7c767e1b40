/*
 * Each test builds MainActivity over the billing service from InAppBillingStandIn, calls
 * IabForUnity's static entry points, and checks what was logged. Messages meant for the game are
 * read from the "Unity" log tag, and IabForUnity's own progress is read from its tag. IabForUnity
 * keeps its instance in a static field, so setUp and tearDown clear it by reflection, and setUp
 * resets the product list to a and b. Billing results come back on the main looper, so await idles
 * that looper in a loop until the expected line shows up.
 */
package com.raldalix.dfws.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandIn;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Billing jobs A6-A11 through IabForUnity's static calls, as the game's scripts make them, with
 * MainActivity running over the stand-in for Google Play's billing service. IabForUnity's key is a
 * placeholder, so no purchase passes the purchase check: a paid purchase ends in BuyGoogleIabFail.
 */
@RunWith(RobolectricTestRunner.class)
public class IabForUnityTest {

    /**
     * start maps this action to the store's binder, and noBillingServiceAnswersBuyWithFail makes
     * it unbindable.
     */
    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by start, so tests that don't call start leave it null.
     */
    private InAppBillingStandIn store;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Clears the singleton a previous test left behind, so the MainActivity built in this test
        // makes a fresh one.
        field("mInstance").set(null, null);
        InAppBillingStandIn.clearProducts();
        // a10 expects exactly these two prices and currencies back, in the order the products are
        // asked for.
        InAppBillingStandIn.putProduct("a", "$0.99", "USD");
        InAppBillingStandIn.putProduct("b", "€1.99", "EUR");
    }

    @After
    public void tearDown() throws Exception {
        field("mInstance").set(null, null);
    }

    @Test
    public void a6_initBindsBillingAndQueriesOwnedPurchases() throws Exception {
        // start has already waited for the query to finish; this line checks that the query also
        // succeeded.
        start();
        assertTrue(logged("IabForUnity", "Query inventory was successful."));
    }

    @Test
    public void a7_buyThatComesBackUnpaidEndsInFail() throws Exception {
        start();
        IabForUnity.GoogleIabBuy("a", "order-1");
        answerPurchaseScreen("a");
        // Without setPaying(true), the store's screen returns no paid purchase, so the buy can
        // only end in fail.
        await("Unity", "BuyGoogleIabFail");
        assertEquals("_GameRoot.BuyGoogleIabFail()", lastHeard());
        assertFalse(heard("Success"));
    }

    @Test
    public void a8_consumeOfAPurchaseThatDidNotPassTheCheckDoesNothing() throws Exception {
        start();
        // From here the store's purchase screen returns a paid purchase, which still fails the
        // purchase check.
        store.setPaying(true);
        IabForUnity.GoogleIabBuy("a", "order-1");
        answerPurchaseScreen("a");
        await("Unity", "BuyGoogleIabFail");

        // The store holds the paid purchase, but the game never took it as bought.
        IabForUnity.GoogleConsumProduct("a");
        // Runs any consume work queued on the main thread, so the asserts below see whether it
        // happened.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(logged("IabForUnity", "Consumption finished"));
        assertFalse(heard("RePurchaseInventry"));
    }

    @Test
    public void a9_rePurchasesWithNothingOwnedReportsFail() throws Exception {
        start();
        // There is no await: the fail is already the last line heard when the call returns.
        IabForUnity.GoogleRePurchases();
        assertEquals("_GameRoot.BuyGoogleIabFail()", lastHeard());
    }

    @Test
    public void a10_priceInfoCarriesEachProductsPrice() throws Exception {
        start();
        IabForUnity.GetProductPriceInfo("a;b");
        await("Unity", "GoogleProductsPriceInfo");
        // Each product adds sku;price;currency; with a trailing semicolon after the last one, in
        // the order asked.
        assertEquals("_GameRoot.GoogleProductsPriceInfo(a;$0.99;USD;b;€1.99;EUR;)", lastHeard());
    }

    @Test
    public void a11_settingsChangeKeyAndLoggingAndReleaseService() throws Exception {
        start();
        ShadowLog.clear();
        // 1 turns billing logging under IAB_LOG on and 0 turns it off; the ShadowLog.clear calls
        // around each check keep older lines from counting.
        IabForUnity.EnablePurchaseLog(1);
        IabForUnity.GetProductPriceInfo("a");
        await("Unity", "GoogleProductsPriceInfo");
        assertFalse(ShadowLog.getLogsForTag("IAB_LOG").isEmpty());
        ShadowLog.clear();
        IabForUnity.EnablePurchaseLog(0);
        IabForUnity.GetProductPriceInfo("a");
        await("Unity", "GoogleProductsPriceInfo");
        assertTrue(ShadowLog.getLogsForTag("IAB_LOG").isEmpty());

        store.setPaying(true);
        // The placeholder key reads as Base64 (Android's decoder skips '_') but is no RSA key.
        IabForUnity.ModifyBase64Key("A", 0);
        IabForUnity.GoogleIabBuy("a", "order-1");
        answerPurchaseScreen("a");
        // With this key, verification fails with the RSA message rather than the Base64 one
        // awaited for the second buy.
        await("Unity", "not an RSA public key");
        IabForUnity.ModifyBase64Key("A", 1); // "A" is no Base64: the key was replaced
        IabForUnity.GoogleIabBuy("b", "order-2");
        answerPurchaseScreen("b");
        await("Unity", "the public key is not Base64");

        ShadowLog.clear();
        // Dispose unbinds the billing service exactly once; a buy after it fails as not set up and
        // opens no screen.
        IabForUnity.Dispose();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        IabForUnity.GoogleIabBuy("a", "order-3");
        await("Unity", "not set up");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void noBillingServiceAnswersBuyWithFail() throws Exception {
        // The bind fails, so setup reports a problem and the buy below fails without starting any
        // activity.
        shadowOf(app).declareActionUnbindable(BIND);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await("IabForUnity", "Problem setting up in-app billing");
        IabForUnity.GoogleIabBuy("a", "order-1");
        await("Unity", "BuyGoogleIabFail");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void secondBuyDuringPurchaseIsRefused() throws Exception {
        start();
        IabForUnity.GoogleIabBuy("a", "order-1");
        // Idling lets the buy start its screen, and leaving that screen unanswered keeps the
        // purchase in progress.
        shadowOf(Looper.getMainLooper()).idle(); // the purchase screen is open
        IabForUnity.GoogleIabBuy("b", "order-2");
        assertEquals("_GameRoot.OCLog(during last Purchase return..)", lastHeard());
        // Only a's screen was started; the refused buy of b started nothing.
        assertEquals("a", shadowOf(app).getNextStartedActivity().getStringExtra("sku"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void purchaseScreenOkWithNoDataIsAFailAndTheNextBuyOpensAScreen() throws Exception {
        start();
        IabForUnity.GoogleIabBuy("a", "order-1");
        // RESULT_OK with null data must still count as a failure and end the purchase, which the
        // next buy opening its own screen proves.
        shadowOf(activity).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, null);
        await("Unity", "BuyGoogleIabFail");
        IabForUnity.GoogleIabBuy("b", "order-2");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("b", shadowOf(app).getNextStartedActivity().getStringExtra("sku"));
    }

    @Test
    public void paidPurchaseThatFailsVerificationIsAFailure() throws Exception {
        start();
        store.setPaying(true);
        IabForUnity.GoogleIabBuy("a", "order-1");
        answerPurchaseScreen("a");
        await("Unity", "BuyGoogleIabFail");
        // The failure comes from the signature check, not from a missing payment.
        assertTrue(heard("Signature verification failed for sku a"));
        assertFalse(heard("Success"));

        // A query returns the store's unverified purchase: the query fails, no prices come.
        IabForUnity.GetProductPriceInfo("b");
        // This failure shows only in IabForUnity's own log; the game hears nothing.
        await("IabForUnity", "Failed to mGotSkuDetailsListener");
        assertFalse(heard("GoogleProductsPriceInfo"));
    }

    /** Registers the stand-in as the service that the billing intent binds, then starts the app. */
    private void start() throws Exception {
        // setupService creates the service and runs its onCreate. Its binder is then returned for
        // any bindService call with the billing intent aimed at the Play Store package.
        store = Robolectric.setupService(InAppBillingStandIn.class);
        Intent bind = new Intent(BIND).setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingStandIn.class.getName()),
                store.onBind(bind));
        // setup runs the activity through create, start and resume. Billing setup begins there,
        // and the await waits for its first inventory query.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await("IabForUnity", "Query inventory finished.");
    }

    /**
     * Plays the Play Store's purchase screen that the buy intent opened, and hands its answer back
     * to MainActivity as Android does.
     */
    private InAppBillingStandIn.ScreenResult answerPurchaseScreen(String sku) {
        // The buy's purchase screen is the next activity the app started, and its sku extra shows
        // which product it is for.
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(sku, screen.getStringExtra("sku"));
        InAppBillingStandIn.ScreenResult answer = store.answerPurchaseScreen(screen);
        // Delivers the store's answer as that screen's activity result, the way Android does once
        // the screen closes.
        shadowOf(activity).receiveResult(screen, answer.resultCode, answer.data);
        return answer;
    }

    /** Runs the main thread until the line is logged (listeners hear results there). */
    private static void await(String tag, String text) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, giving work on other threads time to post
        // to the main looper.
        for (int i = 0; i < 500 && !logged(tag, text); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // When the line never appears, the failure names both the tag and the text.
        assertTrue("not logged under " + tag + ": " + text, logged(tag, text));
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Matches with contains, so a fragment of a longer message is enough.
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean heard(String text) {
        return logged("Unity", text);
    }

    private static String lastHeard() {
        // reverse() puts the newest line first. With nothing heard yet, get(0) throws and the test
        // fails.
        return ShadowLog.getLogsForTag("Unity").reverse().get(0).msg;
    }

    /**
     * Opens a private field of IabForUnity by name; for a static field, get and set take null as
     * the target.
     */
    private static Field field(String name) throws Exception {
        Field f = IabForUnity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
