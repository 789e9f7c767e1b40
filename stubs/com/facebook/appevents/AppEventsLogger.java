/*
 * Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger. The Facebook SDK (a
 * sign-in service) is served by no registry here, and the sign-in service itself is not rebuilt,
 * nor is the analytics service: an event is written to the log under the tag "AppEventsLogger",
 * with the package of the app that logged it.
 */
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    private final String packageName;

    private AppEventsLogger(Context context) {
        packageName = context.getPackageName();
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.i(TAG, packageName + ": purchase " + purchaseAmount.toPlainString() + " "
                + currency.getCurrencyCode());
    }
}
