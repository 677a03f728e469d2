/*
 * Checks app start-up, the device ID and the rate-app link under Robolectric, using launch and
 * await from GameTest.
 */
package com.calneren.looncangems2.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.android.vending.billing.StoreStandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppActivityTest extends GameTest {

    /** Also the README's start command: the app comes up with the device's store registered. */
    @Test
    public void startsApp() throws Exception {
        // Installed before launch, so the store is present when the activity starts.
        new StoreStandIn().product("ancient_power_1", "Ancient Power (Looncan Gems)", "0,99 €").install();
        AppActivity activity = launch();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertSame(activity, AppActivity.getInstance());
        assertTrue(AppActivity.isGameServiceSignedIn());
        // The native sign-in callback can arrive after launch, so it is awaited rather than
        // asserted at once.
        await(() -> NativeSide.calls.contains("completeGameServiceSign()"));
    }

    @Test
    public void deviceUid() {
        assertEquals(Build.SERIAL, AppActivity.getDeviceUID());
    }

    @Test
    public void appRateOpensStorePageOrWebFallback() {
        AppActivity activity = launch();
        AppActivity.initAppRate();
        assertEquals("market://details?id=com.calneren.looncangems2.play",
                shadowOf(activity).getNextStartedActivity().getDataString());

        String web = "http://play.google.com/store/apps/details?id=com.calneren.looncangems2.play";
        // From here Robolectric refuses activities that no package resolves, so the market link
        // fails and only the web link, now given a resolver, can start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        AppActivity.initAppRate();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
