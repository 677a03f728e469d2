/*
 * Drives purchases from AppActivity's product numbers through to NativeSide's recorded calls, with
 * StoreStandIn answering as the billing service. Each test gets a fresh RSA key pair whose public
 * half reaches the app through NativeSide. paidStore signs purchase data with a chosen private
 * key, so the verified and rejected paths differ only in that key. Outcomes are awaited because
 * inventory queries and consumes answer from background threads.
 */
package com.calneren.looncangems2.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.vending.billing.StoreStandIn;
import com.calneren.looncangems2.play.iab.IabWrapper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

/**
 * Billing through the store stand-in. IabWrapper's product cache is static and outlives each
 * test, so each test reads the titles and prices of products that no other test changes.
 */
public class BillingTest extends GameTest {
    private KeyPair keys;

    @Before
    public void handKeyToNativeSide() throws GeneralSecurityException {
        // A new key pair for each test keeps signatures from one test from verifying in another.
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The native side keeps the key as Base64 of its reversed text.
        String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        NativeSide.billingPublicKey = Base64.getEncoder().encodeToString(new StringBuilder(publicKey).reverse().toString().getBytes());
    }

    /** A store that was paid: only tests make one, signing with their own key. */
    private static StoreStandIn paidStore(final PrivateKey key) {
        return new StoreStandIn() {
            @Override
            protected String sign(String purchaseData) {
                try {
                    Signature signature = Signature.getInstance("SHA1withRSA");
                    signature.initSign(key);
                    signature.update(purchaseData.getBytes());
                    return Base64.getEncoder().encodeToString(signature.sign());
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the app and billing, and waits until the store's price for the product shows. */
    private AppActivity launchWithStorePrice(int product, String storePrice) throws InterruptedException {
        AppActivity activity = launch();
        AppActivity.completeInit();
        // The store price replaces the default only after the setup inventory query answers on the
        // main thread.
        await(() -> storePrice.equals(AppActivity.getProductPrice(product)));
        return activity;
    }

    @Test
    public void setupTakesStoreTitlesAndPricesAndSavesThem() throws Exception {
        new StoreStandIn().product("thank_you_1", "Thank You (Looncan Gems)", "0,99 €").install();
        // Product 7 is thank_you_1.
        launchWithStorePrice(7, "0,99 €");
        // The store title loses its parenthesized suffix before it is shown.
        assertEquals("Thank You", AppActivity.getProductName(7));
        // Saving can land after the price shows, so the title is awaited; the price is then
        // expected to be saved as well.
        await(() -> "Thank You".equals(preferences().getString("thank_you_1.title", null)));
        assertEquals("0,99 €", preferences().getString("thank_you_1.price", null));
    }

    @Test
    public void productsShowDefaultsThenSavedValues() {
        launch();
        // With no store installed, product 11 shows its built-in defaults.
        assertEquals("!ECO POWER", AppActivity.getProductName(11));
        assertEquals("10$", AppActivity.getProductPrice(11));

        // commit writes synchronously, so the saved price is there when completeInit reads it; the
        // key shows that product 11 is power_reducer.
        preferences().edit().putString("power_reducer.price", "9,99 €").commit();
        AppActivity.completeInit();
        assertEquals("9,99 €", AppActivity.getProductPrice(11));
    }

    @Test
    public void unpaidPurchaseFails() throws Exception {
        StoreStandIn store = new StoreStandIn().product("ancient_power_3", "Ancient Power", "4,99 €").install();
        AppActivity activity = launchWithStorePrice(3, "4,99 €");

        AppActivity.initPurchase(3);
        // Before the purchase screen finishes, the helper turns down this result for request code
        // 20002.
        assertFalse(IabWrapper.getInstance().handleActivityResult(20002, Activity.RESULT_OK, null));
        store.finishPurchaseScreen(activity);
        // 1 is BILLING_RESPONSE_RESULT_USER_CANCELED, reported to the native side together with
        // product 3.
        await(() -> NativeSide.calls.contains("failPurchase(3, 1)"));
    }

    @Test
    public void paidConsumableCompletesAndIsConsumed() throws Exception {
        StoreStandIn store = paidStore(keys.getPrivate()).product("ancient_power_2", "Ancient Power", "2,99 €").install();
        AppActivity activity = launchWithStorePrice(2, "2,99 €");

        AppActivity.initPurchase(2);
        store.finishPurchaseScreen(activity);
        await(() -> NativeSide.calls.contains("completePurchase(2)"));
        // Consumption empties the store's owned map after the completion has been reported.
        await(store.owned::isEmpty);
    }

    @Test
    public void purchaseSignedWithAnotherKeyFails() throws Exception {
        PrivateKey otherKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
        StoreStandIn store = paidStore(otherKey).product("thank_you_2", "Thank You", "1,99 €").install();
        AppActivity activity = launchWithStorePrice(8, "1,99 €");

        AppActivity.initPurchase(8);
        store.finishPurchaseScreen(activity);
        // 6 comes from handleActivityResult when the signature does not verify against the test's
        // public key.
        await(() -> NativeSide.calls.contains("failPurchase(8, 6)"));
    }

    @Test
    public void setupConsumesOwnedConsumablesAndReportsOwnedNonConsumables() throws Exception {
        StoreStandIn store = paidStore(keys.getPrivate()).install();
        // Owned before launch, so the setup inventory query finds both.
        store.owned.put("thank_you_3", "token-3");
        store.owned.put("power_collector", "token-6");
        launch();
        AppActivity.completeInit();

        // Product 6 is power_collector; it is reported as completed and stays owned, while the
        // consumable thank_you_3 is consumed.
        await(() -> NativeSide.calls.contains("completePurchase(6)"));
        await(() -> !store.owned.containsKey("thank_you_3"));
        assertTrue(store.owned.containsKey("power_collector"));
    }

    @Test
    public void alreadyOwnedFailsWithSevenAndIsConsumed() throws Exception {
        StoreStandIn store = paidStore(keys.getPrivate()).product("power_reducer_discount", "Eco Power", "4,99 €").install();
        // Already owned, so the store refuses the buy intent with 7.
        store.owned.put("power_reducer_discount", "token-10");
        launchWithStorePrice(10, "4,99 €");

        AppActivity.initPurchase(10);
        // 7 reaches the native side, and the owned purchase handed on from the inventory lookup is
        // then consumed.
        await(() -> NativeSide.calls.contains("failPurchase(10, 7)"));
        await(store.owned::isEmpty);
    }

    @Test
    public void unknownProductFailsWithMinusOne() throws Exception {
        launch();
        AppActivity.completeInit();
        AppActivity.initPurchase(99);
        // No product has number 99, so the failure carries -1.
        await(() -> NativeSide.calls.contains("failPurchase(99, -1)"));
    }
}
