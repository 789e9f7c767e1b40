package com.raldalix.dfws.db;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.android.vending.billing.InAppBillingStandIn;
import com.facebook.GraphRequest;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start: Android (here Robolectric) launches MainActivity, then the game's scripts call a
 * few plug-in methods, and every message that they hear through UnitySendMessage is printed. Run by
 * `mvn -B -q test -Dtest=AppExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    /**
     * The application context that the billing bind and the started activities are read back from.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // Android's part: Google Play's billing service (the stand-in) answers the billing intent,
        // with the products set in the store's console.
        InAppBillingStandIn store = Robolectric.setupService(InAppBillingStandIn.class);
        InAppBillingStandIn.putProduct("gems_small", "$0.99", "USD");
        InAppBillingStandIn.putProduct("gems_large", "$4.99", "USD");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Binding the billing action now reaches the store's binder, so the helper's setup in
        // MainActivity can connect.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingStandIn.class.getName()), store.onBind(bind));

        // setup() runs create, start and resume, so billing setup and XG start-up have run before
        // the scripts call in.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The setup answer is posted to the main thread, so it is heard only once the looper runs.
        idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println("MainActivity started, showing " + content.getChildAt(0).getClass().getSimpleName()
                + " for " + UnityPlayer.currentActivity.getClass().getSimpleName());

        // The game's scripts.
        FacebookHandler.getInstance(activity).AutoLogin();
        FacebookHandler.getInstance(activity).DoLogin();
        // Android's part: the sign-in screen answers with the user's id and token; the Graph
        // server knows the user's names.
        GraphRequest.putUser("1001", "Ann", "Lee");
        // The sign-in activity that DoLogin started; the result below must answer this intent.
        Intent signIn = shadowOf(app).getNextStartedActivity();
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("user_id", "1001").putExtra("access_token", "token-1001"));
        idle();
        FacebookHandler.getInstance(activity).AutoLogin();
        FacebookHandler.getInstance(activity).LogPurchase(0.99, "USD");

        IabForUnity.GetProductPriceInfo("gems_small;gems_large");
        IabForUnity.GoogleIabBuy("gems_small", "order-1");
        idle();
        // Android's part: the purchase screen comes back, unpaid.
        Intent purchaseScreen = shadowOf(app).getNextStartedActivity();
        InAppBillingStandIn.ScreenResult answer = store.answerPurchaseScreen(purchaseScreen);
        // This reaches MainActivity.onActivityResult, where the billing helper claims it by its
        // request code.
        shadowOf(activity).receiveResult(purchaseScreen, answer.resultCode, answer.data);
        idle();

        XgPush.getInstance(activity).RegisteXgPush("player-1001");
        XgPush.getInstance(activity).XgSetTag("vip");
        idle();

        // Messages sent to the game are read back from the log under UnityPlayer.TAG.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("game heard: " + item.msg);
        }
        for (String tag : new String[] {"TPush", "AppEventsLogger"}) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                System.out.println(tag + ": " + item.msg);
            }
        }
    }

    /** Runs the main thread until the billing calls, answered on a thread of their own, are heard. */
    private static void idle() throws InterruptedException {
        // Twenty rounds of 50 ms give the billing threads about a second to post their answers.
        // The last idle runs whatever arrived during the final sleep.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
