/*
 * Parses one product-details JSON string into its product id, price text and currency code.
 */
package com.raldalix.google.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the billing service describes it (its product-details JSON).
 */
public class SkuDetails {

    private String mSku;
    private String mPrice;
    private String mCurrencyCode;

    SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // getString throws JSONException when productId is absent, failing the whole parse, while
        // a missing price or currency becomes an empty string through optString.
        mSku = o.getString("productId");
        mPrice = o.optString("price");
        mCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getCurrenyCode() {
        return mCurrencyCode;
    }
}
