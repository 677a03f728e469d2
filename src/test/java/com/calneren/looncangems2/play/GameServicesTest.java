/*
 * Drives game-service sign-in, achievements and leaderboards through AppActivity's static calls,
 * with GoogleApiClient and Games supplying outcomes through static fields that GameTest resets.
 * The auto_sign_in preference, read as true when unset, records whether the player last chose to
 * be signed in. NativeSide.calls is counted or searched to check that each sign-in change reaches
 * the native side.
 */
package com.calneren.looncangems2.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class GameServicesTest extends GameTest {

    private boolean autoSignIn(Activity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("auto_sign_in", true);
    }

    @Test
    public void signOutAndSignInAgain() throws Exception {
        AppActivity activity = launch();
        // Launch signs in and records one native call; sign-out and sign-in each add one more.
        await(() -> NativeSide.calls.size() == 1);

        AppActivity.gameServiceSignOut();
        assertFalse(AppActivity.isGameServiceSignedIn());
        assertFalse(autoSignIn(activity));
        await(() -> NativeSide.calls.size() == 2);

        AppActivity.gameServiceSignIn();
        assertTrue(AppActivity.isGameServiceSignedIn());
        assertTrue(autoSignIn(activity));
        await(() -> NativeSide.calls.size() == 3);
    }

    @Test
    public void reconnectsAfterStopAndStart() {
        launch();
        // Stopping disconnects, and starting again reconnects with no sign-in step.
        controller.pause().stop();
        assertFalse(AppActivity.isGameServiceSignedIn());
        controller.start().resume();
        assertTrue(AppActivity.isGameServiceSignedIn());
    }

    @Test
    public void signInScreenCancelledThenPassed() throws Exception {
        // Makes the connection need a sign-in screen, so launch starts its resolution with request
        // code 10003.
        GoogleApiClient.signInRequired = true;
        AppActivity activity = launch();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ConnectionResult.ACTION_SIGN_IN, signIn.intent.getAction());
        assertEquals(10003, signIn.requestCode);

        // Cancelling turns auto sign-in off and shows signin_failure, yet the native side still
        // hears that sign-in ended.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertFalse(autoSignIn(activity));
        assertEquals(activity.getString(R.string.signin_failure),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        await(() -> NativeSide.calls.contains("completeGameServiceSign()"));

        AppActivity.gameServiceSignIn();
        signIn = shadowOf(activity).getNextStartedActivityForResult();
        // Cleared before the OK result, so the reconnect that follows succeeds.
        GoogleApiClient.signInRequired = false;
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        assertTrue(AppActivity.isGameServiceSignedIn());
        assertTrue(autoSignIn(activity));
    }

    @Test
    public void achievementsUnlockOnlyWhileSignedIn() {
        launch();
        // Achievement 3 maps to achievement_ouingo; unlocking returns true only while signed in.
        assertTrue(AppActivity.unlockAchievement(3));
        assertTrue(Games.Achievements.unlocked.contains("achievement_ouingo"));

        AppActivity.gameServiceSignOut();
        assertFalse(AppActivity.unlockAchievement(4));
        assertFalse(Games.Achievements.unlocked.contains("achievement_vereca"));
    }

    @Test
    public void submitsBestOfLoadedScorePlusAddAndDefault() {
        Games.Leaderboards.best.put("leaderboard_looncan", 120L);
        AppActivity activity = launch();

        // Fits the larger of the loaded best plus the added amount and the given score: 120+5=125
        // is below 200, so 200 is stored; then 200+5=205 beats 0.
        assertTrue(AppActivity.submitLeaderboardScore(1, 5, 200));
        assertEquals(200L, (long) Games.Leaderboards.best.get("leaderboard_looncan"));
        assertTrue(AppActivity.submitLeaderboardScore(1, 5, 0));
        assertEquals(205L, (long) Games.Leaderboards.best.get("leaderboard_looncan"));
        // Submitting also opens that leaderboard's screen.
        assertEquals("leaderboard_looncan",
                shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("leaderboard_id"));

        AppActivity.gameServiceSignOut();
        // Signed out, nothing is submitted and false is returned.
        assertFalse(AppActivity.submitLeaderboardScore(2, 5, 0));
    }

    @Test
    public void opensAchievementsAndLeaderboardScreens() {
        AppActivity activity = launch();
        AppActivity.openAchievements();
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // Each screen is started for a result; board 2 is leaderboard_thank_you.
        AppActivity.openLeaderboard(2);
        assertEquals("leaderboard_thank_you",
                shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("leaderboard_id"));
    }
}
