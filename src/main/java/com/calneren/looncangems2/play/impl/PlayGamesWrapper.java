/*
 * Wraps a GoogleApiClient for Play Games sign-in, achievements and leaderboards behind one shared
 * instance. setup binds the activity and listener, reads the saved auto-sign-in flag, fills the
 * maps from game codes to Play Games IDs from string resources, seeds the cached scores and builds
 * the client, whose callbacks drive the sign-in state. connect, signIn and signOut set
 * inSignInFlow and autoStartSignInFlow. A connection failure during sign-in may open a resolution
 * activity, whose outcome comes back through handleActivityResult. Leaderboard submissions add to
 * a score cached locally, which is loaded on each connect, and the listener hears every change of
 * sign-in state.
 */
package com.calneren.looncangems2.play.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.calneren.looncangems2.play.R;
import com.calneren.looncangems2.play.impl.playgames.BaseGameUtils;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class PlayGamesWrapper {

    /**
     * One instance for the whole process; it keeps a reference to the activity until release
     * clears it.
     */
    @SuppressLint("StaticFieldLeak")
    private static PlayGamesWrapper instance;

    private Activity activity;
    private GoogleApiClient googleApiClient;
    private GameServiceListener listener;

    /**
     * Saved in default shared preferences so a player's choice to stay signed out lasts across
     * launches; if the key is absent it counts as true.
     */
    private static final String AUTO_SIGN_IN_KEY = "auto_sign_in";
    private SharedPreferences preferences;

    /**
     * True while a resolution activity is pending, so failures reported in the meantime are
     * ignored.
     */
    private boolean resolvingConnectionFailure = false;
    /**
     * Whether connect() may start a sign-in; it is cleared when sign-in fails, is cancelled or the
     * player signs out, and is set again only by signIn.
     */
    private boolean autoStartSignInFlow = true;
    /**
     * True while an attempt started by connect or signIn is running; only failures during such an
     * attempt lead to resolution.
     */
    private boolean inSignInFlow = false;

    /**
     * Only REQUEST_CODE is handled by handleActivityResult; the other two just identify the
     * screens opened.
     */
    private static final int REQUEST_CODE = 10003;
    private static final int REQUEST_ACHIEVEMENTS = 10004;
    private static final int REQUEST_LEADERBOARD = 10005;

    /**
     * Maps the game's codes (1 to 12 for achievements, 1 and 2 for leaderboards) to the Play Games
     * IDs; the capacities match those counts.
     */
    private SparseArray<String> achievementMap = new SparseArray<>(12);
    private SparseArray<String> leaderboardMap = new SparseArray<>(2);
    /**
     * Keyed by leaderboard ID rather than by game code.
     */
    private Map<String, Long> leaderboardScore = new HashMap<>(2);

    /**
     * Created lazily on the first call and reused after that.
     */
    public static PlayGamesWrapper getInstance() {
        if(instance == null) {
            instance = new PlayGamesWrapper();
        }

        return instance;
    }

    private PlayGamesWrapper() {

    }

    public void setup(Activity activity, GameServiceListener listener) {
        this.activity = activity;
        this.listener = listener;

        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // With nothing saved, sign-in starts automatically.
        autoStartSignInFlow = preferences.getBoolean(AUTO_SIGN_IN_KEY, true);

        // achievements
        achievementMap.put(1, activity.getResources().getString(R.string.achievement_first_step));
        achievementMap.put(2, activity.getResources().getString(R.string.achievement_torati));
        achievementMap.put(3, activity.getResources().getString(R.string.achievement_ouingo));
        achievementMap.put(4, activity.getResources().getString(R.string.achievement_vereca));
        achievementMap.put(5, activity.getResources().getString(R.string.achievement_tampar));
        achievementMap.put(6, activity.getResources().getString(R.string.achievement_looncan));
        achievementMap.put(7, activity.getResources().getString(R.string.achievement_looncan_x3));
        achievementMap.put(8, activity.getResources().getString(R.string.achievement_super));
        achievementMap.put(9, activity.getResources().getString(R.string.achievement_awesome));
        achievementMap.put(10, activity.getResources().getString(R.string.achievement_what));
        achievementMap.put(11, activity.getResources().getString(R.string.achievement_triple_x3));
        achievementMap.put(12, activity.getResources().getString(R.string.achievement_double_x5));

        // leaderboards
        leaderboardMap.put(1, activity.getResources().getString(R.string.leaderboard_looncan));
        leaderboardMap.put(2, activity.getResources().getString(R.string.leaderboard_thank_you));

        // -1 marks a score not yet loaded from the server. onConnected replaces it with the
        // player's stored score, or 0 when there is none; a failed load leaves it as it was.
        leaderboardScore.put(activity.getResources().getString(R.string.leaderboard_looncan), -1L);
        leaderboardScore.put(activity.getResources().getString(R.string.leaderboard_thank_you), -1L);

        googleApiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        // The sign-in attempt has ended, so a later connect() can start another.
                        inSignInFlow = false;
                        listener.onSignChanged();

                        // Starts one asynchronous load per leaderboard; the results arrive later,
                        // so a submission made before they arrive adds to -1.
                        for (int i = 0; i < leaderboardMap.size(); i++) {
                            int key = leaderboardMap.keyAt(i);
                            final String leaderboard = leaderboardMap.get(key);
                            Games.Leaderboards
                                    .loadCurrentPlayerLeaderboardScore(googleApiClient, leaderboard,
                                            LeaderboardVariant.TIME_SPAN_ALL_TIME,
                                            LeaderboardVariant.COLLECTION_PUBLIC)
                                    .setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
                                        @Override
                                        public void onResult(@NonNull Leaderboards.LoadPlayerScoreResult loadPlayerScoreResult) {
                                            // A failed load keeps the cached score; no stored score yet counts as zero
                                            if (loadPlayerScoreResult.getStatus().isSuccess())
                                                leaderboardScore.put(leaderboard, loadPlayerScoreResult.getScore() == null ? 0 : loadPlayerScoreResult.getScore().getRawScore());
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        // Reconnects straight away after a suspension, without going through
                        // connect()'s checks.
                        googleApiClient.connect();
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        if (resolvingConnectionFailure) {
                            return;
                        }

                        // Failures outside a sign-in attempt, such as after a suspension, are
                        // dropped without notifying the listener.
                        if (inSignInFlow) {
                            inSignInFlow = false;
                            resolvingConnectionFailure = true;
                            // If no resolution could be started, auto sign-in is switched off and
                            // saved so later connect() calls stop retrying, and the listener is
                            // told.
                            if (!BaseGameUtils.resolveConnectionFailure(activity, googleApiClient, connectionResult, REQUEST_CODE, "Play Games Sign In Failed")) {
                                resolvingConnectionFailure = false;

                                autoStartSignInFlow = false;
                                preferences.edit().putBoolean(AUTO_SIGN_IN_KEY, autoStartSignInFlow).apply();
                                listener.onSignChanged();
                            }
                        }
                    }
                })
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .build();
    }

    public void connect() {
        // Starts an attempt only when auto sign-in is allowed and none is already running.
        if (googleApiClient != null && !inSignInFlow && autoStartSignInFlow) {
            inSignInFlow = true;
            googleApiClient.connect();
        }
    }

    public void disconnect() {
        if (googleApiClient != null)
            googleApiClient.disconnect();
    }

    /**
     * Returns true when it consumed the result of the sign-in resolution activity, false for any
     * other request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            inSignInFlow = false;
            resolvingConnectionFailure = false;

            if (resultCode == Activity.RESULT_OK) {
                // Reconnects directly, not through connect(); because inSignInFlow is already
                // false, a failure of this retry is not resolved again.
                googleApiClient.connect();
            } else {
                // A cancelled or failed resolution turns auto sign-in off, saves that, shows an
                // error and notifies the listener.
                autoStartSignInFlow = false;
                preferences.edit().putBoolean(AUTO_SIGN_IN_KEY, autoStartSignInFlow).apply();
                BaseGameUtils.showActivityResultError(activity, requestCode, resultCode, R.string.signin_failure);
                listener.onSignChanged();
            }

            return true;
        }

        return false;
    }

    /**
     * Only drops the activity; the client and listener stay set.
     */
    public void release() {
        this.activity = null;
    }

    /**
     * Returns true once the unlock request has been sent, not when the server confirms it; false
     * when not connected.
     */
    public boolean unlockAchievement(int achCode) {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            String achKey = achievementMap.get(achCode);
            Games.Achievements.unlock(googleApiClient, achKey);
            return true;
        }

        return false;
    }

    /**
     * Adds add to the cached score, with def as a lower bound, submits the result and opens that
     * leaderboard. For example, a cache of 40 with add 10 and def 0 submits 50; a cache still at
     * -1 with add 3 and def 10 submits max(2, 10) = 10.
     */
    public boolean submitLeaderboardScore(int code, int add, int def) {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            String key = leaderboardMap.get(code);
            long current = leaderboardScore.get(key);
            long value = Math.max(current + add, def);
            Games.Leaderboards.submitScore(googleApiClient, key, value);
            // Updating the cache at once lets repeated submissions build on each other without
            // reloading from the server.
            leaderboardScore.put(key, value);
            activity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(googleApiClient, key), REQUEST_LEADERBOARD);
            return true;
        }

        return false;
    }

    public boolean isSignedIn() {
        return googleApiClient != null && googleApiClient.isConnected();
    }

    /**
     * An explicit sign-in turns auto sign-in back on and saves it, so later connect() calls start
     * sign-in again.
     */
    public void signIn() {
        if (googleApiClient != null) {
            inSignInFlow = true;
            autoStartSignInFlow = true;
            preferences.edit().putBoolean(AUTO_SIGN_IN_KEY, autoStartSignInFlow).apply();
            googleApiClient.connect();
        }
    }

    /**
     * The flags are cleared and saved before the sign-out result arrives; disconnecting and
     * notifying the listener happen only if the sign-out succeeds.
     */
    public void signOut() {
        if (googleApiClient != null) {
            inSignInFlow = false;
            autoStartSignInFlow = false;
            preferences.edit().putBoolean(AUTO_SIGN_IN_KEY, autoStartSignInFlow).apply();
            Games.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    if (status.isSuccess()) {
                        googleApiClient.disconnect();
                        PlayGamesWrapper.this.listener.onSignChanged();
                    }
                }
            });
        }
    }

    /**
     * Does nothing without an activity or a connected client; its result code is not handled by
     * handleActivityResult.
     */
    public void openAchievements() {
        if (activity != null && googleApiClient != null && googleApiClient.isConnected()) {
            activity.startActivityForResult(Games.Achievements.getAchievementsIntent(googleApiClient), REQUEST_ACHIEVEMENTS);
        }
    }

    public void openLeaderboard(int code) {
        if (activity != null && googleApiClient != null && googleApiClient.isConnected()) {
            activity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(googleApiClient, leaderboardMap.get(code)), REQUEST_LEADERBOARD);
        }
    }

    /**
     * Called after a connection, after a failure that could not be resolved, after a cancelled
     * resolution, and after a successful sign-out.
     */
    public interface GameServiceListener {
        void onSignChanged();
    }

}
