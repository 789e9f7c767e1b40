/*
 * Holds what one billing query returned in two maps keyed by product id: product details and owned
 * purchases. Both maps keep insertion order. Putting an id that is already held replaces its value
 * but keeps its first position, so the lists keep the order in which ids first came.
 */
package com.raldalix.google.iab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query found: the owned purchases and the product details, in the order they came.
 */
public class Inventory {

    private Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
    private Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    public Inventory() {
    }

    /**
     * Returns a new list each call, so changes the caller makes to it leave the inventory
     * untouched; the same holds for getAllOwnedSkus.
     */
    public List<SkuDetails> getSkuDetailsList() {
        return new ArrayList<SkuDetails>(mSkuMap.values());
    }

    public List<String> getAllOwnedSkus() {
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    /**
     * Gives null for a product that is not owned or whose purchase was erased.
     */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }

    public void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }

    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }
}
