/*
 * Runs in-app billing for products identified by the integer tags 1 to 11, which a static cache
 * maps to store SKUs. setup restores saved titles and prices and starts the billing helper. It
 * then queries the store to refresh those titles and prices, save them, and settle purchases that
 * are already owned. purchase launches the store flow on the UI thread, reports the outcome to the
 * listener, and consumes consumable items afterwards. The helper, activity and listener exist only
 * between setup and release, while the static product cache outlives them.
 */
package com.calneren.looncangems2.play.iab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.calneren.looncangems2.play.iab.impl.IabHelper;
import com.calneren.looncangems2.play.iab.impl.IabResult;
import com.calneren.looncangems2.play.iab.impl.Inventory;
import com.calneren.looncangems2.play.iab.impl.Purchase;
import com.calneren.looncangems2.play.iab.impl.SkuDetails;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class IabWrapper {

    /**
     * Request code passed to every launch of the purchase flow.
     */
    private static final int REQUEST_CODE = 10001;

    @SuppressLint("StaticFieldLeak")
    private static IabWrapper instance;

    private Activity activity;
    private IabListener listener;
    /**
     * Null until setup and again after release. In that state handleActivityResult reports false.
     */
    private IabHelper helper = null;

    /**
     * Holds each product's saved title and price under the keys "<sku>.title" and "<sku>.price".
     */
    private SharedPreferences preferences;

    private SecureRandom random = new SecureRandom();

    /**********************************************************************************************/
    /** IAB HELPER********************************************************************************/
    /**********************************************************************************************/

    private static SparseArray<IabProduct> productCache = new SparseArray<IabProduct>(11);

    static {
        // Each entry holds the SKU, whether the product is consumable, and a default title and
        // price. These show until saved preferences or the store supply other values. Consumable
        // entries are consumed after purchase, and the others stay owned.
        productCache.put(1, new IabProduct("ancient_power_1", true, "!ANCIENT POWER", "1$"));
        productCache.put(2, new IabProduct("ancient_power_2", true, "!ANCIENT POWER", "3$"));
        productCache.put(3, new IabProduct("ancient_power_3", true, "!ANCIENT POWER", "5$"));
        productCache.put(4, new IabProduct("ancient_power_4", true, "!ANCIENT POWER", "50$"));

        productCache.put(5, new IabProduct("power_collector_discount", false, "!DOUBLE POWER", "5$"));
        productCache.put(6, new IabProduct("power_collector", false, "!DOUBLE POWER", "10$"));

        productCache.put(7, new IabProduct("thank_you_1", true, "!THANK YOU", "1$"));
        productCache.put(8, new IabProduct("thank_you_2", true, "!THANK YOU", "2$"));
        productCache.put(9, new IabProduct("thank_you_3", true, "!THANK YOU", "3$"));

        productCache.put(10, new IabProduct("power_reducer_discount", false, "!ECO POWER", "5$"));
        productCache.put(11, new IabProduct("power_reducer", false, "!ECO POWER", "10$"));
    }

    public static IabWrapper getInstance() {
        if (instance == null) {
            instance = new IabWrapper();
        }

        return instance;
    }

    private IabWrapper() {}

    /**
     * Returning false lets AppActivity offer the result to the next wrapper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return helper != null && helper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Must run before purchase, which uses the activity and listener stored here. Calling it again
     * replaces the helper.
     */
    public void setup(Activity activity, IabListener listener, String publicKey) {
        this.activity = activity;
        this.listener = listener;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        // Loaded before the store query, so last run's prices still show if the query fails.
        loadProductCache();

        this.helper = new IabHelper(activity, publicKey);

        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult iabResult) {
                if (iabResult.isSuccess()) {
                    try {
                        // Asks for details of every cached SKU. An exception while starting the
                        // query is swallowed, and the cached values stay in place.
                        helper.queryInventoryAsync(true, getProductSkuList(), null, new IabHelper.QueryInventoryFinishedListener() {
                            @Override
                            public void onQueryInventoryFinished(IabResult iabResult, Inventory inventory) {
                                if (iabResult.isSuccess()) {
                                    for (int i = 0; i < productCache.size(); i++) {
                                        int productTag = productCache.keyAt(i);
                                        IabProduct product = productCache.get(productTag);
                                        if (inventory.hasDetails(product.getSku())) {
                                            SkuDetails details = inventory.getSkuDetails(product.getSku());
                                            // The greedy pattern removes everything from the first
                                            // "(" to the last ")". For example, "Gem Pack (Game)
                                            // (x)" becomes "Gem Pack " and then "Gem Pack" after
                                            // trim.
                                            product.setTitle(details.getTitle().replaceAll("\\(.*\\)", "").trim());
                                            product.setPrice(details.getPrice());
                                        }

                                        // An owned consumable is consumed without telling the
                                        // listener. An owned non-consumable is reported as
                                        // completed again, so ownership is restored at every
                                        // setup.
                                        if (inventory.hasPurchase(product.getSku())) {
                                            if (product.isConsumable()) {
                                                consumePurchase(inventory.getPurchase(product.getSku()));
                                            } else {
                                                listener.onPurchaseComplete(productTag);
                                            }
                                        }
                                    }

                                    // Saved only after a successful query, so a failed one never
                                    // overwrites the stored values.
                                    saveProductCache();
                                }
                            }
                        });
                    } catch (Exception ignored) {}
                }
            }
        });
    }

    /**
     * Each stored value falls back to the current one, so on first run the table defaults remain.
     */
    private void loadProductCache() {
        for (int i = 0; i < productCache.size(); i++) {
            int productTag = productCache.keyAt(i);
            IabProduct product = productCache.get(productTag);
            product.setTitle(preferences.getString(product.getSku() + ".title", product.getTitle()));
            product.setPrice(preferences.getString(product.getSku() + ".price", product.getPrice()));
        }
    }

    private void saveProductCache() {
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < productCache.size(); i++) {
            int productTag = productCache.keyAt(i);
            IabProduct product = productCache.get(productTag);
            editor.putString(product.getSku() + ".title", product.getTitle());
            editor.putString(product.getSku() + ".price", product.getPrice());
        }

        // apply returns before the values are written to disk.
        editor.apply();
    }

    /**
     * The SKUs come out in ascending tag order, because SparseArray keeps its keys sorted.
     */
    private List<String> getProductSkuList() {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < productCache.size(); i++) {
            list.add(productCache.get(productCache.keyAt(i)).getSku());
        }

        return list;
    }

    private void consumePurchase(Purchase purchase) {
        try {
            helper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                public void onConsumeFinished(Purchase purchase, IabResult result) { }
            });
        } catch (Exception ignored) {}
    }

    /**
     * The helper is disposed once its pending work finishes. The singleton and the static cache
     * survive, so a later setup reuses them.
     */
    public void release() {
        if (helper != null) {
            helper.disposeWhenFinished();
        }
        helper = null;
        activity = null;
        listener = null;
    }

    public void purchase(final int type) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The final argument is a random value below 2^130 written in base 32, which
                    // is at most 26 digits. Any exception thrown while launching is reported as a
                    // failure with state -1.
                    helper.launchPurchaseFlow(activity, productCache.get(type).getSku(), REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
                        public void onIabPurchaseFinished(IabResult result, Purchase info) {
                            // The listener is told first, and then a consumable purchase is
                            // consumed so it can be bought again.
                            if (result.isSuccess()) {
                                listener.onPurchaseComplete(type);

                                if (productCache.get(type).isConsumable()) {
                                    consumePurchase(info);
                                }
                            } else {
                                listener.onPurchaseFail(type, result.getResponse());

                                // A failure with response code 7 also passes the returned purchase
                                // to consumePurchase.
                                if (result.getResponse() == 7) {
                                    consumePurchase(info);
                                }
                            }
                        }
                    }, new BigInteger(130, random).toString(32));
                } catch (Exception e) { listener.onPurchaseFail(type, -1); }
            }
        });
    }

    /**
     * Returns whichever of the default, saved or store price was set last. No store lookup happens
     * here.
     */
    public String getProductPrice(int productId) {
        return productCache.get(productId).getPrice();
    }

    public String getProductName(int productId) {
        return productCache.get(productId).getTitle();
    }

    /**********************************************************************************************/
    /** INTERFACES *******************************************************************************/
    /**********************************************************************************************/

    public interface IabListener {
        void onPurchaseComplete(int type);
        void onPurchaseFail(int type, int state);
    }
}
