/*
 * Binds the billing service, then runs three flows over it: inventory queries, purchases and
 * consumes. Once the binding connects, the setup listener learns whether in-app billing is
 * supported. queryInventoryAsync and consumeAsync pass their blocking service calls to a new
 * thread through runAsync. answer then posts the listener call back through mainHandler and keeps
 * asyncInProgress in step, which disposeWhenFinished reads to delay unbinding. A purchase spans
 * two calls: launchPurchaseFlow stores the listener, SKU and request code, and
 * handleActivityResult later reads them to verify the returned data and answer through
 * endPurchase.
 */
package com.calneren.looncangems2.play.iab.impl;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (version 3): binds it, queries owned purchases and
 * product details, launches purchases and consumes them. A purchase is trusted only when the
 * store's signature of it verifies with the public key. Queries and consumes run off the main
 * thread, and every listener is answered on the main thread.
 */
public class IabHelper {
    /**
     * Response codes the helper compares with, or reports itself when the store gives none, such
     * as 6 for a failed remote call or a signature that does not verify.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * Sent with every service call; setup reports whether the store supports this version for
     * in-app items.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    private final Context context;
    private final String publicKey;
    /**
     * Bound to the main looper whatever thread builds the helper, so answers posted here run on
     * the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until the binding connects, and again after a disconnect or dispose; queries, consumes
     * and launchPurchaseFlow call it without a check, so setup must have connected first.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;

    // Changed on the main thread only.
    private int asyncInProgress = 0;
    /**
     * Set when dispose is asked for while work runs; the last answer to arrive then unbinds
     * instead of calling its listener.
     */
    private boolean disposeAfterAsync = false;

    /**
     * State of the single purchase in flight; a second launch overwrites it, and endPurchase
     * clears the listener so a repeated result for the same screen is turned down.
     */
    private int purchaseRequestCode;
    private String purchaseSku;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Binding and unbinding both go through the application context, so the same context is
        // used for each whatever the caller passed.
        context = ctx.getApplicationContext();
        publicKey = base64PublicKey;
    }

    /**
     * Binds asynchronously; the listener is answered at once when the bind is refused, or later
     * from onServiceConnected, with 0 only if the store supports version 3 in-app billing.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                // Stays 3, billing unavailable, when the binder yields no interface.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (service != null) {
                        response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = BILLING_RESPONSE_RESULT_ERROR;
                }
                listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };

        // Explicit intent limited to the store's package, since binding a service needs the
        // package set.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            // Cleared so disposeWhenFinished does not unbind a connection that was never bound.
            serviceConnection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service"));
        }
    }

    /**
     * Owned purchases whose signature does not verify are left out. Product details are asked
     * for moreItemSkus.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) throws IabException {
        // Filled in place; a failure partway throws, so a caller never receives a half-filled
        // inventory.
        Inventory inventory = new Inventory();
        try {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
            checkResponse(owned);
            List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The two lists are parallel: the signature at index i belongs to the purchase data at
            // index i.
            for (int i = 0; i < data.size(); i++) {
                Purchase purchase = verifiedPurchase(data.get(i), signatures.get(i));
                if (purchase != null) {
                    // Keyed by SKU, so a second owned purchase of the same SKU replaces the first.
                    inventory.mPurchaseMap.put(purchase.mSku, purchase);
                }
            }

            if (querySkuDetails && moreItemSkus != null) {
                Bundle skus = new Bundle();
                skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(moreItemSkus));
                Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, skus);
                checkResponse(details);
                // Each entry is a JSON string; a malformed one ends the whole query, with the JSON
                // exception mapped to code 6.
                for (String json : details.getStringArrayList("DETAILS_LIST")) {
                    SkuDetails skuDetails = new SkuDetails(json);
                    inventory.mSkuMap.put(skuDetails.mSku, skuDetails);
                }
            }
        } catch (RemoteException | JSONException e) {
            // Remote and JSON failures both become code 6; store refusals keep their own code
            // through checkResponse.
            throw new IabException(BILLING_RESPONSE_RESULT_ERROR, "Inventory query failed", e);
        }
        return inventory;
    }

    /**
     * A missing RESPONSE_CODE reads as 0 from getInt, so it counts as success.
     */
    private static void checkResponse(Bundle bundle) throws IabException {
        int response = bundle.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, "Inventory query failed");
        }
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = null;
                // Assumed success, replaced by the exception's result; inventory stays null on
                // failure, so listeners must check the result before using it.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory query done");
                try {
                    inventory = queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
                } catch (IabException e) {
                    result = e.getResult();
                }

                // Final copies, because inventory and result are reassigned above and the inner
                // class can capture only final values.
                final Inventory answerInventory = inventory;
                final IabResult answerResult = result;
                answer(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(answerResult, answerInventory);
                    }
                });
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Token read on the calling thread; the purchase itself is handed back to the listener
        // unchanged.
        final String token = purchase.mToken;
        runAsync(new Runnable() {
            @Override
            public void run() {
                int response;
                try {
                    // The store's code is passed on as it is, with 0 meaning consumed.
                    response = service.consumePurchase(API_VERSION, context.getPackageName(), token);
                } catch (RemoteException e) {
                    response = BILLING_RESPONSE_RESULT_ERROR;
                }

                final IabResult result = new IabResult(response, "Consume done");
                answer(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        });
    }

    /**
     * Starts the store's purchase screen; its result must be handed to handleActivityResult. A
     * store that refuses at once answers the listener here.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws RemoteException, IntentSender.SendIntentException {
        // The listener and SKU are stored before the response is checked, so endPurchase can
        // answer them on an immediate refusal.
        Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
        purchaseListener = listener;
        purchaseSku = sku;
        // For example, 7 for an item already owned goes to endPurchase without any screen opening.
        int response = buy.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            endPurchase(response, null);
            return;
        }

        PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
        // Recorded only when a screen is really started, so handleActivityResult matches the
        // results of that screen.
        purchaseRequestCode = requestCode;
        // Empty fill-in intent and zero flags: the store's pending intent starts as it is.
        act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Not ours when the code differs or no purchase is waiting; returning false lets the
        // caller handle the result itself.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }

        // A missing RESPONSE_CODE extra counts as 0. Traced: RESULT_CANCELED with code 0 or with
        // no data gives 1, user cancel; RESULT_CANCELED with code 7 keeps 7; RESULT_OK with no
        // data keeps 6.
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (resultCode != Activity.RESULT_OK && (data == null || response == BILLING_RESPONSE_RESULT_OK)) {
            response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        }

        Purchase purchase = null;
        if (response == BILLING_RESPONSE_RESULT_OK) {
            // Success from the screen is not enough: the returned data must also verify, or the
            // result becomes 6 and no purchase is handed on.
            purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
            if (purchase == null) {
                response = BILLING_RESPONSE_RESULT_ERROR;
            }
        }
        endPurchase(response, purchase);
        return true;
    }

    private void endPurchase(int response, Purchase purchase) {
        // Listener and SKU are read before the listener field is cleared, so a late or repeated
        // activity result is refused while this answer is still under way.
        final OnIabPurchaseFinishedListener listener = purchaseListener;
        final IabResult result = new IabResult(response, "Purchase done");
        final String sku = purchaseSku;
        purchaseListener = null;
        // Code 7 still reports failure, but with the owned purchase looked up from the store, or
        // null when that lookup fails or finds none.
        if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
            // The owned purchase is looked up off the main thread and handed on, so that it can
            // be consumed.
            queryInventoryAsync(false, null, null, new QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult queryResult, Inventory inventory) {
                    listener.onIabPurchaseFinished(result, inventory == null ? null : inventory.getPurchase(sku));
                }
            });
            return;
        }
        // Every other code answers at once, with a purchase only after a verified success.
        listener.onIabPurchaseFinished(result, purchase);
    }

    /**
     * Returns the purchase when the store's SHA1withRSA signature of its data verifies with the
     * public key, else null: an empty or wrong key verifies nothing.
     */
    private Purchase verifiedPurchase(String purchaseData, String signature) {
        try {
            // The key is decoded from Base64 on each call; any decoding, key or JSON error lands
            // in the catch and yields null.
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            // Bytes in the platform's default charset, which must match the bytes the store
            // signed.
            verifier.update(purchaseData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT)) ? new Purchase(purchaseData) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Unbinds now, or after the running operations; these then answer no one. */
    public void disposeWhenFinished() {
        // Deferred while work runs, since the worker threads read the service field and would find
        // it null.
        if (asyncInProgress > 0) {
            disposeAfterAsync = true;
            return;
        }
        // Guarded because setup may not have run, or its bind may have been refused.
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        serviceConnection = null;
        service = null;
        purchaseListener = null;
    }

    private void runAsync(Runnable work) {
        // Counted on the calling thread before the thread starts, so a dispose between the two
        // still sees the work.
        asyncInProgress++;
        // A fresh thread for each operation; nothing limits how many run at once.
        new Thread(work, "IabHelper").start();
    }

    private void answer(final Runnable answer) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Decremented on the main thread as each answer arrives, whether or not its
                // listener is called.
                asyncInProgress--;
                if (!disposeAfterAsync) {
                    answer.run();
                } else if (asyncInProgress == 0) {
                    disposeAfterAsync = false;
                    disposeWhenFinished();
                }
            }
        });
    }

    /**
     * Setup gets only a result; the others also get the inventory or purchase concerned, which may
     * be null when the result is a failure.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }
}
