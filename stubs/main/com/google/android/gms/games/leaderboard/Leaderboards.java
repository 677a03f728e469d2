package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game server's leaderboards: the player's best score on each, kept in memory.
 * A score load answers from it, with no score when none was submitted.
 */
public class Leaderboards {
    public interface LoadPlayerScoreResult {
        Status getStatus();

        LeaderboardScore getScore();
    }

    public final Map<String, Long> best = new HashMap<>();

    public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client, String id, int timeSpan, int collection) {
        final Long score = best.get(id);
        return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult() {
            @Override
            public Status getStatus() {
                return new Status(0);
            }

            @Override
            public LeaderboardScore getScore() {
                return score == null ? null : new LeaderboardScore(score);
            }
        });
    }

    public void submitScore(GoogleApiClient client, String id, long score) {
        // Keeps the higher score on every board, unlike Play games services, where a board can be
        // set to rank lower scores as better.
        best.merge(id, score, Math::max);
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String id) {
        return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboard_id", id);
    }
}
