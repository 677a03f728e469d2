/*
 * Reads one store details JSON entry into the SKU it is filed under and the title and price shown
 * for it.
 */
package com.calneren.looncangems2.play.iab.impl;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details as the store lists them. */
public class SkuDetails {
    final String mSku;
    private final String mTitle;
    private final String mPrice;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        // Optional: a missing title or price reads as an empty string, while a missing productId
        // throws.
        mTitle = o.optString("title");
        mPrice = o.optString("price");
    }

    public String getTitle() { return mTitle; }
    public String getPrice() { return mPrice; }
}
