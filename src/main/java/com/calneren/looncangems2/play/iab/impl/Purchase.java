package com.calneren.looncangems2.play.iab.impl;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store reports it: the product's SKU and the token that consumes it. */
public class Purchase {
    final String mSku;
    final String mToken;

    public Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mToken = o.getString("purchaseToken");
    }
}
