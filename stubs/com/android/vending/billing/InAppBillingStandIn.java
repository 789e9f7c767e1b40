/*
 * Stand-in for Google Play's in-app billing service (the service that the Play Store app,
 * package com.android.vending, runs for the intent action
 * com.android.vending.billing.InAppBillingService.BIND). This machine has no Play Store, so a run
 * creates this plain Service and registers its binder with Robolectric as the service that the
 * intent binds, as Android would.
 *
 * It answers unpaid: billing is supported; the products and prices are those that the run gives
 * with putProduct (as the store's console would); nothing is owned; and the purchase screen comes
 * back cancelled. Only a test's own call to setPaying(true) makes the screen pay. It holds no key:
 * the signature it hands with a paid purchase is all zero bytes, which no RSA public key verifies.
 *
 * The purchase screen: the buy intent opens an activity intent (action PURCHASE_SCREEN, package
 * com.android.vending). The run plays that screen by passing the started intent to
 * answerPurchaseScreen and delivering the ScreenResult to the activity that asked for it.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingStandIn extends Service {

    public static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ERROR = 6;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    // sku -> {price, currency code}, as set in the store's console
    private static final Map<String, String[]> sProducts = new LinkedHashMap<String, String[]>();

    // sku -> {purchase json, signature, purchase token}
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();

    private boolean mPaying = false;

    private int mOrders = 0;

    public static synchronized void putProduct(String sku, String price, String currencyCode) {
        sProducts.put(sku, new String[] {price, currencyCode});
    }

    public static synchronized void clearProducts() {
        sProducts.clear();
    }

    private static synchronized String[] getProduct(String sku) {
        return sProducts.get(sku);
    }

    /** For a test only: the purchase screen pays from now on. */
    public synchronized void setPaying(boolean paying) {
        mPaying = paying;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** The purchase screen's answer: what it hands back to the activity that opened it. */
    public static class ScreenResult {
        public final int resultCode;
        public final Intent data;

        ScreenResult(int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    public synchronized ScreenResult answerPurchaseScreen(Intent screen) {
        Intent data = new Intent();
        String sku = screen.getStringExtra("sku");
        if (!mPaying) {
            data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            return new ScreenResult(Activity.RESULT_CANCELED, data);
        }

        mOrders++;
        String token = "standin-token-" + mOrders;
        String json;
        try {
            json = new JSONObject()
                    .put("orderId", "STANDIN." + mOrders)
                    .put("packageName", screen.getStringExtra("packageName"))
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", screen.getStringExtra("developerPayload"))
                    .put("purchaseToken", token)
                    .toString();
        } catch (JSONException e) {
            data.putExtra("RESPONSE_CODE", RESULT_ERROR);
            return new ScreenResult(Activity.RESULT_OK, data);
        }
        String signature = Base64.encodeToString(new byte[256], Base64.NO_WRAP);
        mOwned.put(sku, new String[] {json, signature, token});

        data.putExtra("RESPONSE_CODE", RESULT_OK);
        data.putExtra("INAPP_PURCHASE_DATA", json);
        data.putExtra("INAPP_DATA_SIGNATURE", signature);
        return new ScreenResult(Activity.RESULT_OK, data);
    }

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type,
                                    Bundle skusBundle) {
            Bundle reply = new Bundle();
            ArrayList<String> details = new ArrayList<String>();
            ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
            for (String sku : skus) {
                String[] product = getProduct(sku);
                if (product == null) {
                    continue;
                }
                try {
                    // Only four fields per product, fewer than Play's details, which also carry
                    // title and description.
                    details.add(new JSONObject()
                            .put("productId", sku)
                            .put("type", type)
                            .put("price", product[0])
                            .put("price_currency_code", product[1])
                            .toString());
                } catch (JSONException e) {
                    reply.putInt("RESPONSE_CODE", RESULT_ERROR);
                    return reply;
                }
            }
            reply.putInt("RESPONSE_CODE", RESULT_OK);
            reply.putStringArrayList("DETAILS_LIST", details);
            return reply;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                   String developerPayload) {
            Bundle reply = new Bundle();
            synchronized (InAppBillingStandIn.this) {
                if (getProduct(sku) == null) {
                    reply.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
                    return reply;
                }
                if (mOwned.containsKey(sku)) {
                    reply.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                    return reply;
                }
            }
            Intent screen = new Intent(PURCHASE_SCREEN);
            screen.setPackage("com.android.vending");
            screen.putExtra("packageName", packageName);
            screen.putExtra("sku", sku);
            screen.putExtra("type", type);
            screen.putExtra("developerPayload", developerPayload);
            PendingIntent buyIntent = PendingIntent.getActivity(InAppBillingStandIn.this, 0, screen,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            reply.putInt("RESPONSE_CODE", RESULT_OK);
            reply.putParcelable("BUY_INTENT", buyIntent);
            return reply;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type,
                                   String continuationToken) {
            // type and continuationToken are ignored: every owned sku comes back in one page with
            // no continuation token, unlike Play, which lists by type.
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> purchases = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (InAppBillingStandIn.this) {
                for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
                    skus.add(owned.getKey());
                    purchases.add(owned.getValue()[0]);
                    signatures.add(owned.getValue()[1]);
                }
            }
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", RESULT_OK);
            reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
            reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return reply;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (InAppBillingStandIn.this) {
                for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
                    if (owned.getValue()[2].equals(purchaseToken)) {
                        mOwned.remove(owned.getKey());
                        return RESULT_OK;
                    }
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    };
}
