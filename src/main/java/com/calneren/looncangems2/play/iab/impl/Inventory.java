package com.calneren.looncangems2.play.iab.impl;

import java.util.HashMap;
import java.util.Map;

/** The product details and owned purchases that an inventory query found, by SKU. */
public class Inventory {
    final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public boolean hasDetails(String sku) { return mSkuMap.containsKey(sku); }
    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
    public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
}
