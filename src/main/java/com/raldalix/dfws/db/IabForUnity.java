/*
 * Connects Google Play in-app billing, through IabHelper, to a Unity game. Static entry points
 * called by the game lazily create one shared instance, whose constructor starts billing setup
 * and, once setup succeeds, an owned-items query. Purchases, consumes, re-reports and price
 * lookups are all asynchronous, and their listeners answer the game with UnitySendMessage calls to
 * the "_GameRoot" object. Two pieces of state are shared by all of them: mInventory caches owned
 * purchases, and mIsDuringPurchase refuses a second purchase or re-report while one is in flight.
 * Activity results from the hosting activity must be passed to handleActivityResult so that
 * IabHelper can finish a purchase flow started with RC_REQUEST.
 */
package com.raldalix.dfws.db;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.raldalix.google.iab.IabHelper;
import com.raldalix.google.iab.IabResult;
import com.raldalix.google.iab.Inventory;
import com.raldalix.google.iab.Purchase;
import com.raldalix.google.iab.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONStringer;

public class IabForUnity {

    // Debug tag, for logging
    static final String TAG = "IabForUnity";

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

    /*
    *   GooglePlay Public Key
    * */
    private static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     * Singleton that checkInstance creates on first use; ModifyBase64Key and EnablePurchaseLog use
     * it without creating it, so another entry point must have run first.
     */
    private static IabForUnity mInstance = null;

    private String mProductID = "";

    // The helper object
    private IabHelper mHelper;

    /**
     * Set just before launchPurchaseFlow and cleared by the purchase and consume listeners; while
     * it is true, PurchaseProduct and RePurchaseInventry reply BuyGoogleIabFail.
     */
    private boolean mIsDuringPurchase = false;

    private Context mContext = null;

    /**
     * Starts as an empty Inventory so that RePurchaseInventry and ConsumProduct have something to
     * read before the first query returns; the query result then replaces it, and purchase and
     * consume callbacks update that object.
     */
    private Inventory mInventory = null;

    /**
     * Returns before billing is ready, because both setup and the inventory query finish later on
     * listener callbacks.
     */
    public IabForUnity(Activity context) {
        mContext = context;

        // Create the helper, passing it our context and the public key to
        // verify signatures with
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(context, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set
        // this to false).
        mHelper.enableDebugLogging(true, "IAB");

        // Create an inventory
        mInventory = new Inventory();

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                // On setup failure no inventory query is made, so mInventory stays empty and the
                // game is only told through later fail messages.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null)
                    return;

                // IAB is fully set up. Now, let's get an inventory of stuff we
                // own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);

            }
        });
    }

    /**
     * The Activity argument matters only on the first call; later calls return the existing
     * instance.
     */
    public static IabForUnity GetInstnce(Activity context) {
        checkInstance(context);
        return mInstance;
    }

    private static void checkInstance(Activity context) {
        if (null == mInstance) {
            mInstance = new IabForUnity(context);
        }
    }

    /**
     * Called by Dispose(); mHelper itself keeps its reference.
     */
    public void onDestory() {
        mHelper.dispose();
    }

    // Listener that's called when we finish querying the items and
    // subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null)
                return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            // Replaces the cache with the store's list of owned items.
            mInventory = inventory;
            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    /**
     * Answers price requests from GetProductPriceInfo_; on failure nothing is sent to the game.
     */
    IabHelper.QueryInventoryFinishedListener mGotSkuDetailsListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null)
                return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to mGotSkuDetailsListener: " + result);
                return;
            }

            Log.d(TAG, "mGotSkuDetailsListener was successful.");

            List<SkuDetails> skulist = inventory.getSkuDetailsList();

            // Three ';'-terminated fields per SKU, e.g. SKUs a at 0.99 USD and b at 1.99 EUR give
            // "a;0.99;USD;b;1.99;EUR;".
            String products_to_cs = "";

            for (SkuDetails sku : skulist) {
                products_to_cs += sku.getSku() + ";" + sku.getPrice() + ";"
                        + sku.getCurrenyCode() + ";";
            }

            UnityPlayer.UnitySendMessage("_GameRoot",
                    "GoogleProductsPriceInfo", products_to_cs);
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // A successful consume drops the SKU from the cache and re-reports the next owned
        // purchase.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase
                    + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null)
                return;

            if (result.isSuccess()) {
                mInventory.erasePurchase(purchase.getSku());
                // Runs before the flag is cleared below, so if a purchase is in flight it replies
                // BuyGoogleIabFail; with nothing owned left it also replies BuyGoogleIabFail.
                RePurchaseInventry();
            } else {
                complain("Error while consuming: " + result);
            }

            // Cleared after both success and error.
            mIsDuringPurchase = false;
            Log.d(TAG, "End consumption flow.");
        }
    };

    /**
     * Re-sends only the first SKU returned by getAllOwnedSkus, through verifyDeveloperPayload;
     * because each successful consume calls this again, owned purchases reach the game one at a
     * time. With a purchase in flight or an empty cache it sends BuyGoogleIabFail instead.
     */
    public void RePurchaseInventry() {
        Log.d(TAG, " Querying inventory.");
        UnityPlayer.UnitySendMessage("_GameRoot", "OCLog", "RePurchaseInventry");
        if (true == mIsDuringPurchase) {
            UnityPlayer.UnitySendMessage("_GameRoot", "BuyGoogleIabFail", "");
            Log.d(TAG, "mIsDuringPurchase. RePurchaseInventry.return");
        } else {
            List<String> skuList = mInventory.getAllOwnedSkus();

            boolean hasOwned = skuList.size() > 0;
            if (hasOwned) {
                // Report the first owned purchase to the game again
                Purchase tempPurchase = mInventory.getPurchase(skuList.get(0));
                verifyDeveloperPayload(tempPurchase);
            }

            if (!hasOwned) {
                Log.d(TAG, "some error. RePurchaseInventry. not begin");
                UnityPlayer.UnitySendMessage("_GameRoot", "OCLog", "some error. RePurchaseInventry. not begin");
                UnityPlayer.UnitySendMessage("_GameRoot", "BuyGoogleIabFail", "");
            }
        }
    }

    /**
     * playLoad_orderId travels as the developer payload and comes back from getDeveloperPayload in
     * the success message. The flag is set before launching so a second call made during the flow
     * is refused.
     */
    public void PurchaseProduct(String ProductId, String playLoad_orderId) {
        if (true == mIsDuringPurchase) {
            Log.d(TAG, "during last Purchase return..");
            UnityPlayer.UnitySendMessage("_GameRoot", "BuyGoogleIabFail", "");
            UnityPlayer.UnitySendMessage("_GameRoot", "OCLog", "during last Purchase return..");
        } else {
            Log.d(TAG, "begin PurchaseProduct.");
            mProductID = ProductId;
            mIsDuringPurchase = true;

            mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, ProductId,
                    RC_REQUEST, mPurchaseFinishedListener, playLoad_orderId);
        }
    }

    /**
     * id_str is ';'-separated and empty pieces are skipped, e.g. "a;;b;" queries [a, b]; the query
     * starts on the current activity's UI thread and the true argument asks for item details.
     */
    public void GetProductPriceInfo_(final String id_str) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                List<String> skuList = new ArrayList<String>();
                String[] arr = id_str.split(";");
                for (int i = 0; i < arr.length; i++) {
                    String str = arr[i];
                    if (!str.isEmpty()) {
                        skuList.add(str);
                        Log.d(TAG, "add query id: " + str);
                    }
                }

                mHelper.queryInventoryAsync(true, skuList,
                        mGotSkuDetailsListener);
            }

        });

    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // The flag is cleared first so that even a failed purchase or a disposed helper lets the
        // next purchase start.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: "
                    + purchase);

            mIsDuringPurchase = false;
            // if we were disposed of in the meantime, quit.
            if (mHelper == null)
                return;

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                UnityPlayer.UnitySendMessage("_GameRoot", "OCLog", "Error purchasing: " + result);
                UnityPlayer.UnitySendMessage("_GameRoot", "BuyGoogleIabFail",
                        "");
                return;
            } else {
                // add this product to the Inventory and report it to the game
                mInventory.addPurchase(purchase);
                // The boolean result is not used here.
                verifyDeveloperPayload(purchase);

                return;
            }
        }
    };

    /**
     * Only logs; the game hears nothing unless the caller sends its own message.
     */
    void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
    }

    void alert(String message) {
        // Built on UnityPlayer.currentActivity, so the call must happen on that activity's UI
        // thread.
        AlertDialog.Builder bld = new AlertDialog.Builder(UnityPlayer.currentActivity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Reports the purchase to the game. Returns false only if the Flexion
     * purchase info could not be built.
     */
    boolean verifyDeveloperPayload(Purchase p) {

        boolean reVal = true;

        String payload = p.getDeveloperPayload();
        String payToken = p.getToken();
        String payProductId = p.getSku();
        String payGoogleOrderId = p.getOrderId();
        String orginJson = p.getOriginalJson();
        boolean isFlexion = p.getIsFlexion();

        // e.g. SKU gem1, payload o42, token t9 and order id A1 give "gem1,o42,t9,A1".
        String purchaseInfo = payProductId + "," + payload + "," + payToken + ","
                + payGoogleOrderId;
        // With getIsFlexion() true the game receives a JSON object holding orginJson and signature
        // under BuyFlexionIabSuccess in place of the comma string.
        if (isFlexion) {
            try {

                purchaseInfo = new JSONStringer().object().key("orginJson")
                        .value(orginJson).key("signature")
                        .value(p.getSignature()).endObject().toString();
                UnityPlayer.UnitySendMessage("_GameRoot",
                        "BuyFlexionIabSuccess", purchaseInfo);
            } catch (JSONException e) {
                UnityPlayer.UnitySendMessage("_GameRoot",
                        "BuyGoogleIabFail", "");
                reVal = false;
            }
        } else {
            UnityPlayer.UnitySendMessage("_GameRoot", "BuyGoogleIabSuccess",
                    purchaseInfo);
        }

        return reVal;
    }

    /**
     * Does nothing, and sends no message, when the SKU is not in the cache, for example before the
     * first inventory query has finished.
     */
    public void ConsumProduct(String ProductId) {
        if (mInventory.getPurchase(ProductId) != null) {
            mHelper.consumeAsync(mInventory.getPurchase(ProductId),
                    mConsumeFinishedListener);
        }
    }

    /**
     * Returns true when IabHelper recognised the request code and handled the result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode,
                                        Intent data) {

        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public void modifyBase64Key(String base64Key, boolean bEnable) {
        mHelper.modifyBase64Key(base64Key, bEnable);
    }

    public void EnablePurchaseLog(boolean bEnable) {
        mHelper.enableDebugLogging(bEnable, "IAB_LOG");
    }

    /**
     * This and the other static entry points create the singleton from UnityPlayer.currentActivity
     * if it does not exist yet.
     */
    public static void GoogleIabBuy(String ProductId, String orderID) {
        checkInstance(UnityPlayer.currentActivity);
        mInstance.PurchaseProduct(ProductId, orderID);
    }

    public static void GoogleConsumProduct(String ProductId) {
        checkInstance(UnityPlayer.currentActivity);
        mInstance.ConsumProduct(ProductId);
    }

    /**
     * Only creates the instance, which also starts billing setup.
     */
    public static void InitGoogleIab(Activity context) {
        GetInstnce(context);

    }

    /**
     * mInstance is kept after disposal, so later entry points reuse the disposed instance.
     */
    public static void Dispose() {
        if (null != mInstance)
            mInstance.onDestory();
    }

    public static void GoogleRePurchases() {
        checkInstance(UnityPlayer.currentActivity);
        mInstance.RePurchaseInventry();
    }

    public static void GetProductPriceInfo(String id_str) {
        checkInstance(UnityPlayer.currentActivity);
        mInstance.GetProductPriceInfo_(id_str);
    }

    /**
     * Only 1 means true; every other value means false.
     */
    public static void ModifyBase64Key(String base64Key, int enable) {
        boolean bEnable = enable == 1 ? true : false;

        mInstance.modifyBase64Key(base64Key, bEnable);
    }

    public static void EnablePurchaseLog(int enable) {
        boolean bEnable = enable == 1 ? true : false;

        mInstance.EnablePurchaseLog(bEnable);
    }
}
