/*
 * Base for the app's Robolectric tests. Each test starts from reset static state and launches
 * AppActivity through a controller that teardown then destroys. await polls for results that
 * arrive from other threads or as posted main-thread work.
 */
package com.calneren.looncangems2.play;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Starts AppActivity as Android does, with the stand-ins' static state reset. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    protected ActivityController<AppActivity> controller;

    @Before
    public void resetStandIns() {
        NativeSide.reset();
        GoogleApiClient.signInRequired = false;
        Games.Achievements.unlocked.clear();
        Games.Leaderboards.best.clear();
    }

    protected AppActivity launch() {
        // setup runs create, start and resume before the activity is returned.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        return controller.get();
    }

    @After
    public void destroy() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Runs the main thread until the condition holds, while background work finishes. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of about 10 ms each, so roughly three seconds before the final
        // assertion fails.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            // Idling runs posted main-thread work, such as billing answers posted from background
            // threads.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
