package com.android.vending.billing;

import static org.json.JSONObject.quote;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device's store and its in-app billing service (version 3); billing is not
 * rebuilt. It answers unpaid: it lists the products and prices it is given, owns nothing, and its
 * purchase screen ends cancelled. install() registers it with Robolectric as the device's store.
 */
public class StoreStandIn extends IInAppBillingService.Stub {
    private final Map<String, String> details = new LinkedHashMap<>();
    /** The purchase token of each owned product, by SKU. */
    public final Map<String, String> owned = new ConcurrentHashMap<>();
    private String screenSku;

    public StoreStandIn product(String sku, String title, String price) {
        // This holds fewer fields than the store's product details JSON, which also carries a
        // description, the price in micros and the currency code.
        details.put(sku, "{\"productId\":" + quote(sku) + ",\"type\":\"inapp\",\"title\":" + quote(title)
                + ",\"price\":" + quote(price) + "}");
        return this;
    }

    public StoreStandIn install() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", getClass().getName()), this);
        return this;
    }

    /** Signs the data of a paid purchase. Nothing is paid for here, so nothing is signed. */
    protected String sign(String purchaseData) {
        // Gives no signature, whereas the store signs each purchase's data with the key that
        // matches the app's public billing key.
        return null;
    }

    private static String purchaseData(String sku, String token) {
        // This purchase data holds only the product, token and state, while the store's also holds
        // the order id, package name, purchase time and developer payload.
        return "{\"productId\":" + quote(sku) + ",\"purchaseToken\":" + quote(token) + ",\"purchaseState\":0}";
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    /** The purchase screen ends: the store's answer reaches the activity's onActivityResult. */
    public void finishPurchaseScreen(Activity activity) {
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        String token = UUID.randomUUID().toString();
        String data = purchaseData(screenSku, token);
        String signature = sign(data);
        if (signature == null) {
            shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
            return;
        }
        owned.put(screenSku, token);
        shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> list = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (details.containsKey(sku)) {
                list.add(details.get(sku));
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", list);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!details.containsKey(sku)) {
            return response(4);
        }
        if (owned.containsKey(sku)) {
            return response(7);
        }
        screenSku = sku;
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (Map.Entry<String, String> purchase : owned.entrySet()) {
            String purchaseData = purchaseData(purchase.getKey(), purchase.getValue());
            skus.add(purchase.getKey());
            data.add(purchaseData);
            signatures.add(sign(purchaseData));
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.values().remove(purchaseToken) ? 0 : 8;
    }
}
