package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashSet;
import java.util.Set;

/** Stand-in for the game server's achievements: the unlocked ids, kept in memory. */
public class Achievements {
    public final Set<String> unlocked = new LinkedHashSet<>();

    public void unlock(GoogleApiClient client, String id) {
        unlocked.add(id);
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
    }
}
