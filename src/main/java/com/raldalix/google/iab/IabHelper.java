/*
 * startSetup binds the billing service; its connection callback checks v3 support and sets
 * mSetupDone, which gates every later call. launchPurchaseFlow keeps the request code and listener
 * until the activity passes the screen's result to handleActivityResult. queryInventoryAsync and
 * consumeAsync each run on a new thread with the binder captured at call time. Every outcome
 * passes through a *Finished method, which logs it and posts the listener call to the main looper.
 * startSetup must report success before the other calls can succeed, and dispose ends the helper
 * for good.
 */
package com.raldalix.google.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Speaks Google Play's in-app billing service (version 3) for the game's in-app products: binds the
 * service, queries owned purchases and product details, runs the purchase flow and consumes
 * purchases.
 *
 * Every call answers through its listener, on the main thread. While billing is not set up (no
 * billing service, setup failed, or the helper was disposed) a call answers with a failing
 * IabResult. A purchase that the purchase flow or a query returns counts only once its signature
 * (SHA1withRSA over the purchase JSON) verifies against the game's base64 RSA public key; one that
 * does not verify is a failure.
 */
public class IabHelper {

    // Response codes of the billing service
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Positive codes come from the billing service; the negative -100x codes below are produced
     * only by this helper.
     */
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own failures
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_NOT_SET_UP = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String VENDING_PACKAGE = "com.android.vending";
    /**
     * Chunk size used by querySkuDetails when it splits the product list.
     */
    private static final int SKU_DETAILS_PER_CALL = 20;

    // Keys of the billing service's bundles
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private Context mContext;
    private String mSignatureBase64;
    /**
     * Bound to the main looper, so listeners run on the main thread even when the result comes
     * from a worker thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private boolean mDebugLog = false;
    private String mDebugTag = "IabHelper";

    /**
     * Set by onServiceConnected and set to null by onServiceDisconnected and dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * True only after isBillingSupported returned OK; a disconnect or dispose sets it back to
     * false.
     */
    private boolean mSetupDone = false;
    private boolean mDisposed = false;

    // The purchase flow under way, waiting for its activity result
    private int mRequestCode;
    /**
     * Non-null only while a purchase screen is waiting for its result. It is cleared when
     * handleActivityResult takes it, when the buy intent fails to send, and by dispose.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept, so the binding does not hold on to a caller's activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    /** Replaces the public key that purchases are verified against, when bEnable is set. */
    public void modifyBase64Key(String base64PublicKey, boolean bEnable) {
        // With bEnable false the call does nothing and the old key stays.
        if (bEnable) {
            mSignatureBase64 = base64PublicKey;
            logDebug("Public key replaced.");
        }
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Binding the billing service.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored, and the setup listener is
                // then never called.
                if (mDisposed) {
                    return;
                }
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    setupFinished(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                logDebug("Billing service connected; checking for billing v3 support.");
                try {
                    // The package name sent is the application's own, so the service checks
                    // support for this app's in-app items.
                    int response = mService.isBillingSupported(API_VERSION,
                            mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        setupFinished(listener, new IabResult(response,
                                "Billing v3 is not supported."));
                        return;
                    }
                } catch (RemoteException e) {
                    setupFinished(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "Remote exception while setting up in-app billing."));
                    return;
                }
                // The only place mSetupDone becomes true; every failure path above returns before
                // it.
                mSetupDone = true;
                setupFinished(listener, new IabResult(BILLING_RESPONSE_RESULT_OK,
                        "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // From here on, calls answer with notSetUp() until onServiceConnected runs again.
                mSetupDone = false;
                mService = null;
            }
        };

        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(VENDING_PACKAGE);
        // bindService returning false fails setup at once; the listener still gets the answer
        // through a post, never inside this call.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            setupFinished(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Releases the billing service. Calls made after this answer with a failing result. */
    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        mDisposed = true;
        if (mServiceConn != null) {
            // Unbinds only when startSetup created a connection; a helper that was never set up
            // has nothing to unbind.
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        if (!mSetupDone) {
            purchaseFinished(listener, notSetUp(), null);
            return;
        }
        logDebug("Constructing buy intent for " + sku);
        try {
            // extraData travels with the buy request to the billing service.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(),
                    sku, ITEM_TYPE_INAPP, extraData);
            // A bundle without RESPONSE_CODE counts as OK (see getResponseCode).
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                purchaseFinished(listener, new IabResult(response,
                        "Unable to buy item " + sku + "."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
            logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
            // Stored before the screen starts so its result can be matched. A second launch before
            // the first answers overwrites both values.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                    new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            mPurchaseListener = null;
            purchaseFinished(listener, new IabResult(IABHELPER_SEND_INTENT_FAILED,
                    "Failed to send the buy intent."), null);
        } catch (RemoteException e) {
            purchaseFinished(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting the purchase flow."), null);
        }
    }

    /**
     * Takes the purchase screen's result. Returns false when it is not the result of the purchase
     * flow under way, so the activity can hand it on.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // mRequestCode starts at 0, so a result with request code 0 is still refused while no
        // purchase flow is pending.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the result is built, so a second delivery of the same result returns
        // false.
        mPurchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // With no data the response counts as OK; a RESULT_OK screen then falls to the
        // missing-data branch and gets IABHELPER_BAD_RESPONSE.
        int response = data == null ? BILLING_RESPONSE_RESULT_OK : getResponseCode(data.getExtras());
        logDebug("Purchase screen answered: result code " + resultCode + ", response " + response);

        // The result code is checked before the response code. So RESULT_CANCELED always reports
        // user canceled, while RESULT_OK with RESPONSE_CODE 7 yields IabResult(7, "Problem
        // purchasing item.").
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else if (data == null || data.getStringExtra(INAPP_PURCHASE_DATA) == null
                || data.getStringExtra(INAPP_DATA_SIGNATURE) == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data in the result.");
        } else {
            String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
            try {
                // Parsed before verification so a failure message can name the sku; unparsable
                // JSON lands in the JSONException branch.
                Purchase bought = new Purchase(purchaseData, signature);
                String problem = checkSignature(purchaseData, signature);
                if (problem != null) {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED,
                            "Signature verification failed for sku " + bought.getSku() + ": " + problem);
                } else {
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                    purchase = bought;
                }
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        purchaseFinished(listener, result, purchase);
        // Returns true even when the purchase failed, since the result belonged to this flow and
        // its listener has been answered.
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        if (!mSetupDone) {
            inventoryFinished(listener, notSetUp(), null);
            return;
        }
        // The thread uses the binder captured here, not the field that dispose or a disconnect
        // later sets to null.
        final IInAppBillingService service = mService;
        logDebug("Querying inventory.");
        new Thread(new Runnable() {
            public void run() {
                Inventory inv = new Inventory();
                IabResult result;
                try {
                    result = queryPurchases(service, inv);
                    // Product details are fetched only when asked for with a non-null list, and
                    // only after the owned-purchases query succeeded.
                    if (result.isSuccess() && querySkuDetails && moreSkus != null) {
                        result = querySkuDetails(service, moreSkus, inv);
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE,
                            "Error parsing JSON response while refreshing inventory.");
                }
                // The inventory is handed over even on failure, holding whatever was added before
                // the failure.
                inventoryFinished(listener, result, inv);
            }
        }).start();
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        if (!mSetupDone) {
            consumeFinished(listener, purchase, notSetUp());
            return;
        }
        // Captured for the worker thread for the same reason as in queryInventoryAsync.
        final IInAppBillingService service = mService;
        logDebug("Consuming sku " + purchase.getSku() + ", token " + purchase.getToken());
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // The purchase token, not the sku, identifies what the service consumes.
                    int response = service.consumePurchase(API_VERSION, mContext.getPackageName(),
                            purchase.getToken());
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(response, "Successful consume of sku " + purchase.getSku());
                    } else {
                        result = new IabResult(response, "Error consuming sku " + purchase.getSku());
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "Remote exception while consuming sku " + purchase.getSku());
                }
                consumeFinished(listener, purchase, result);
            }
        }).start();
    }

    private IabResult queryPurchases(IInAppBillingService service, Inventory inv)
            throws RemoteException, JSONException {
        // The first page is asked for with a null token; each later page uses the token the
        // previous page returned.
        String continueToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(),
                    ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error querying owned items.");
            }
            ArrayList<String> purchaseDataList = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
            // Purchase data and signatures are paired by index. The first purchase that fails
            // verification ends the whole query with IABHELPER_VERIFICATION_FAILED, while
            // purchases added before it stay in inv.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                Purchase purchase = new Purchase(purchaseDataList.get(i), signatureList.get(i));
                String problem = checkSignature(purchaseDataList.get(i), signatureList.get(i));
                if (problem != null) {
                    return new IabResult(IABHELPER_VERIFICATION_FAILED,
                            "Signature verification failed for sku " + purchase.getSku() + ": " + problem);
                }
                inv.addPurchase(purchase);
            }
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    private IabResult querySkuDetails(IInAppBillingService service, List<String> skus,
                                      Inventory inv) throws RemoteException, JSONException {
        // The service takes at most 20 products a call
        for (int i = 0; i < skus.size(); i += SKU_DETAILS_PER_CALL) {
            Bundle query = new Bundle();
            query.putStringArrayList(ITEM_ID_LIST, new ArrayList<String>(
                    skus.subList(i, Math.min(i + SKU_DETAILS_PER_CALL, skus.size()))));
            Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(),
                    ITEM_TYPE_INAPP, query);
            int response = getResponseCode(details);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error querying product details.");
            }
            for (String json : details.getStringArrayList(DETAILS_LIST)) {
                inv.addSkuDetails(new SkuDetails(json));
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Checks the purchase's signature against the public key. Returns null when it verifies, else
     * what failed.
     */
    private String checkSignature(String signedData, String signature) {
        PublicKey key;
        try {
            // The key is decoded on every check, so a key replaced by modifyBase64Key applies to
            // the next verification.
            byte[] keyBytes = Base64.decode(mSignatureBase64, Base64.DEFAULT);
            key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        } catch (IllegalArgumentException e) {
            return "the public key is not Base64";
        } catch (GeneralSecurityException e) {
            return "the public key is not an RSA public key";
        }
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signed bytes are the purchase JSON's UTF-8 bytes, exactly as the service sent
            // the string.
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return null;
            }
            return "the signature does not match";
        } catch (IllegalArgumentException e) {
            return "the signature is not Base64";
        } catch (GeneralSecurityException e) {
            return "the signature could not be checked";
        }
    }

    private int getResponseCode(Bundle b) {
        // A null bundle and a missing key both read as OK.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        if (o == null) {
            // the service leaves the code out when all went well
            return BILLING_RESPONSE_RESULT_OK;
        }
        // Number covers both Integer and Long values in the bundle.
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        // Any non-number value counts as a malformed response.
        return IABHELPER_BAD_RESPONSE;
    }

    private IabResult notSetUp() {
        return new IabResult(IABHELPER_NOT_SET_UP, "In-app billing is not set up.");
    }

    private void setupFinished(final OnIabSetupFinishedListener listener, final IabResult result) {
        logResult(result);
        // Posting even from the main thread means the listener never runs before the call that
        // started the work has returned.
        mHandler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(result);
            }
        });
    }

    private void inventoryFinished(final QueryInventoryFinishedListener listener,
                                   final IabResult result, final Inventory inv) {
        logResult(result);
        mHandler.post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(result, inv);
            }
        });
    }

    private void purchaseFinished(final OnIabPurchaseFinishedListener listener,
                                  final IabResult result, final Purchase purchase) {
        logResult(result);
        mHandler.post(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    private void consumeFinished(final OnConsumeFinishedListener listener,
                                 final Purchase purchase, final IabResult result) {
        logResult(result);
        mHandler.post(new Runnable() {
            public void run() {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    private void logResult(IabResult result) {
        // Failures are always logged as errors; successes are logged only when debug logging is
        // on.
        if (result.isFailure()) {
            Log.e(mDebugTag, "In-app billing error: " + result);
        } else {
            logDebug(result.toString());
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(mDebugTag, msg);
        }
    }
}
