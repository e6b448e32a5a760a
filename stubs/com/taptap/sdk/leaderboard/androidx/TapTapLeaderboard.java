// Stand-in for TapTap leaderboards (TapTap's servers and screens are not rebuilt): keeps each
// leaderboard's best score; the leaderboard screen is only noted.
package com.taptap.sdk.leaderboard.androidx;

import android.app.Activity;
import android.util.Log;

import com.taptap.sdk.leaderboard.callback.TapTapLeaderboardResponseCallback;
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest;
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TapTapLeaderboard {
    private static final String TAG = "TapTapLeaderboard";
    private static final Map<String, Long> bestScores = new HashMap<>();

    private TapTapLeaderboard() {
    }

    public static void openLeaderboard(Activity activity, String leaderboardId, String collection) {
        Log.i(TAG, "leaderboard screen opened: " + leaderboardId + " (" + collection + ")");
    }

    public static void submitScores(
        List<SubmitScoresRequest.ScoreItem> scores,
        TapTapLeaderboardResponseCallback<SubmitScoresResponse> callback
    ) {
        synchronized (bestScores) {
            for (SubmitScoresRequest.ScoreItem item : scores) {
                bestScores.merge(item.getLeaderboardId(), item.getScore(), Math::max);
            }
        }
        // Answers at once on the calling thread with an empty response, while the real SDK answers
        // after its network request.
        callback.onSuccess(new SubmitScoresResponse());
    }
}
