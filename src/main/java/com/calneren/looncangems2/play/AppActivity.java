/*
 * Connects the Cocos2d-x game to Android services. onCreate starts crash reporting and sets up
 * analytics, Play Games and Facebook. Billing waits until completeInit, because its key comes from
 * native code. The static methods reach those wrappers through the stored activity. Each wrapper
 * callback is posted with runOnGLThread, so the matching native method runs on the game's GL
 * thread. The lifecycle pairs connect in onStart with disconnect in onStop, and onDestroy releases
 * the wrappers before it clears the stored instance.
 */
package com.calneren.looncangems2.play;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.calneren.looncangems2.play.analytic.AnalyticWrapper;
import com.calneren.looncangems2.play.iab.IabWrapper;
import com.calneren.looncangems2.play.impl.PlayGamesWrapper;
import com.calneren.looncangems2.play.social.FacebookWrapper;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity{

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null outside that span.
     */
    private static AppActivity instance;

    /**
     * Each billing result is posted to the GL thread before the native method sees it.
     */
    private IabWrapper.IabListener iabListener = new IabWrapper.IabListener() {
        @Override
        public void onPurchaseComplete(final int product) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    completePurchase(product);
                }
            });
        }

        @Override
        public void onPurchaseFail(final int product, final int state) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    failPurchase(product, state);
                }
            });
        }
    };

    /**
     * Invite results are posted to the GL thread the same way, and the error code is passed on
     * unchanged.
     */
    private FacebookWrapper.FacebookListener facebookListener = new FacebookWrapper.FacebookListener() {
        @Override
        public void onInviteComplete() {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    completeFacebookInvite();
                }
            });
        }

        @Override
        public void onInviteError(final int error) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    failFacebookInvite(error);
                }
            });
        }
    };

    /**
     * The callback carries no state, so the current sign-in state has to be read with
     * isGameServiceSignedIn.
     */
    private PlayGamesWrapper.GameServiceListener gameServiceListener = new PlayGamesWrapper.GameServiceListener() {
        @Override
        public void onSignChanged() {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    completeGameServiceSign();
                }
            });
        }
    };

    public static AppActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Crash reporting for Java and native crashes starts before the base activity's own
        // creation runs.
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
        super.onCreate(savedInstanceState);

        // Billing is not in this list: it starts only when completeInit runs.
        instance = this;
        AnalyticWrapper.getInstance().setup(this);
        PlayGamesWrapper.getInstance().setup(this, gameServiceListener);
        FacebookWrapper.getInstance().setup(this, facebookListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The client connects on every start and disconnects on every stop, so it stays connected
        // only while the activity is visible.
        PlayGamesWrapper.getInstance().connect();
    }

    @Override
    protected void onStop() {
        PlayGamesWrapper.getInstance().disconnect();

        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Each wrapper drops its activity-bound state, and the instance is cleared last.
        PlayGamesWrapper.getInstance().release();
        FacebookWrapper.getInstance().release();
        IabWrapper.getInstance().release();
        instance = null;

        super.onDestroy();
    }

    private void initIabWrapper() {
        // The native key is Base64-encoded and stored reversed
        String k = new String(Base64.decode(getBillingPublicKey(), Base64.DEFAULT));
        String publicKey = new StringBuilder(k).reverse().toString();
        // This is the only place billing setup is called. It gets the restored key together with
        // the purchase listener.
        IabWrapper.getInstance().setup(this, iabListener, publicKey);
    }

    /**
     * Starts billing. It does nothing when no activity is stored, for example after onDestroy.
     */
    public static void completeInit() {
        if (getInstance() != null) {
            getInstance().initIabWrapper();
        }
    }

    public static String getDeviceUID() {
        return Build.SERIAL;
    }

    /**
     * Passes an empty map, which the Firebase and Facebook handlers turn into a null Bundle.
     */
    public static void logEvent(String category, String event) {
        logEvent(category, event, new HashMap<String, String>());
    }

    public static void logEvent(String category, String event, Map<String, String> params) {
        AnalyticWrapper.getInstance().logEvent(category, event, params);
    }

    public static void initPurchase(int product) {
        IabWrapper.getInstance().purchase(product);
    }

    public static String getProductPrice(int product) {
        return IabWrapper.getInstance().getProductPrice(product);
    }

    public static String getProductName(int product) {
        return IabWrapper.getInstance().getProductName(product);
    }

    public static boolean unlockAchievement(int achievementId) {
        return PlayGamesWrapper.getInstance().unlockAchievement(achievementId);
    }

    public static boolean submitLeaderboardScore(int leaderboardId, int add, int def) {
        return PlayGamesWrapper.getInstance().submitLeaderboardScore(leaderboardId, add, def);
    }

    public static boolean isGameServiceSignedIn() {
        return PlayGamesWrapper.getInstance().isSignedIn();
    }

    public static void gameServiceSignIn() {
        PlayGamesWrapper.getInstance().signIn();
    }

    public static void gameServiceSignOut() {
        PlayGamesWrapper.getInstance().signOut();
    }

    public static void openAchievements() {
        PlayGamesWrapper.getInstance().openAchievements();
    }

    public static void openLeaderboard(int leaderboardId) {
        PlayGamesWrapper.getInstance().openLeaderboard(leaderboardId);
    }

    public static void initAppRate() {
        Uri uri = Uri.parse("market://details?id=" + instance.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // The new-document flag exists only from Lollipop, so older versions use the task-reset
        // flag in its place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        } else {
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }

        try {
            instance.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            instance.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + instance.getPackageName())));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The first wrapper that claims the result consumes it. The order is billing, Play Games,
        // then Facebook, and only an unclaimed result reaches the base class.
        if (IabWrapper.getInstance().handleActivityResult(requestCode, resultCode, data)) {
            return;
        } else if (PlayGamesWrapper.getInstance().handleActivityResult(requestCode, resultCode, data)) {
            return;
        } else if (FacebookWrapper.getInstance().handleActivityResult(requestCode, resultCode, data)) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public static void initFacebookInvite() {
        FacebookWrapper.getInstance().invite();
    }

    /**
     * Implemented in native code. getBillingPublicKey supplies the text decoded in initIabWrapper,
     * and the other methods receive the callbacks posted by the listeners above.
     */
    private native String getBillingPublicKey();
    private native void completePurchase(int product);
    private native void failPurchase(int product, int state);
    private native void completeGameServiceSign();
    private native void completeFacebookInvite();
    private native void failFacebookInvite(int error);
}
