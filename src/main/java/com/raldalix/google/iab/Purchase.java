package com.raldalix.google.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service returns it: the purchase JSON and its signature. The Flexion
 * store serves the same billing interface and marks its purchases with "isFlexion" in that JSON.
 */
public class Purchase {

    private String mOriginalJson;
    private String mSignature;
    private String mOrderId;
    private String mSku;
    private String mDeveloperPayload;
    private String mToken;
    private boolean mIsFlexion;

    Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        // The JSON is kept exactly as received, next to its signature. Serialising the parsed
        // object again could change the text that the signature covers.
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString gives "" for a missing field, so a purchase with no order id, payload or token
        // still builds. Only text that fails to parse as JSON throws.
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        // A missing flag reads as false.
        mIsFlexion = o.optBoolean("isFlexion", false);
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public boolean getIsFlexion() {
        return mIsFlexion;
    }

    @Override
    public String toString() {
        return "Purchase: " + mOriginalJson;
    }
}
