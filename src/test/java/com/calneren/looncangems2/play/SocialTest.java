/*
 * Checks that analytics events reach both logging backends and that invite results reach the
 * native side. Each backend's last log line under its tag is compared. An invite is started, its
 * result is fed back through the activity, and then NativeSide.calls is awaited for the matching
 * call.
 */
package com.calneren.looncangems2.play;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.widget.AppInviteDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

public class SocialTest extends GameTest {

    private static String lastLog(String tag) {
        // The last entry holds the latest event; a tag with no logs makes this throw.
        return ShadowLog.getLogsForTag(tag).get(ShadowLog.getLogsForTag(tag).size() - 1).msg;
    }

    @Test
    public void eventsReachEachBackendAsCategoryEvent() {
        launch();
        AppActivity.logEvent("shop", "open", Collections.singletonMap("item", "gems"));
        // Category and action are joined with an underscore, and parameters arrive as a Bundle.
        assertEquals("shop_open Bundle[{item=gems}]", lastLog("FirebaseAnalytics"));
        assertEquals("shop_open Bundle[{item=gems}]", lastLog("AppEventsLogger"));

        AppActivity.logEvent("level", "start");
        // Without parameters, the Bundle is logged as null.
        assertEquals("level_start null", lastLog("FirebaseAnalytics"));
        assertEquals("level_start null", lastLog("AppEventsLogger"));
    }

    private static void invite(AppActivity activity, int resultCode, Intent data) {
        AppActivity.initFacebookInvite();
        ShadowActivity.IntentForResult invite = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AppInviteDialog.ACTION_INVITE, invite.intent.getAction());
        shadowOf(activity).receiveResult(invite.intent, resultCode, data);
    }

    @Test
    public void inviteCompletes() throws Exception {
        AppActivity activity = launch();
        invite(activity, Activity.RESULT_OK, null);
        await(() -> NativeSide.calls.contains("completeFacebookInvite()"));
    }

    @Test
    public void inviteCancelledOrFailed() throws Exception {
        AppActivity activity = launch();
        invite(activity, Activity.RESULT_CANCELED, null);
        // Cancelling fails with 0; an OK result carrying an error extra fails with 1.
        await(() -> NativeSide.calls.contains("failFacebookInvite(0)"));
        invite(activity, Activity.RESULT_OK, new Intent().putExtra("error", "network"));
        await(() -> NativeSide.calls.contains("failFacebookInvite(1)"));
    }
}
