package com.calneren.looncangems2.play;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game's native side (C++, not part of this project): a Robolectric shadow with
 * AppActivity's native methods. It holds no billing key (empty unless a test hands one in), and
 * records and logs each callback with its arguments. Robolectric does not reset its static state:
 * tests call reset().
 */
@Implements(AppActivity.class)
public class NativeSide extends ShadowActivity {
    public static String billingPublicKey = "";
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    public static void reset() {
        billingPublicKey = "";
        calls.clear();
    }

    private static void record(String call) {
        Log.i("NativeSide", call);
        calls.add(call);
    }

    @Implementation
    protected String getBillingPublicKey() {
        return billingPublicKey;
    }

    @Implementation
    protected void completePurchase(int product) {
        record("completePurchase(" + product + ")");
    }

    @Implementation
    protected void failPurchase(int product, int state) {
        record("failPurchase(" + product + ", " + state + ")");
    }

    @Implementation
    protected void completeGameServiceSign() {
        record("completeGameServiceSign()");
    }

    @Implementation
    protected void completeFacebookInvite() {
        record("completeFacebookInvite()");
    }

    @Implementation
    protected void failFacebookInvite(int error) {
        record("failFacebookInvite(" + error + ")");
    }
}
