// Stand-in for the TapTap SDK's SubmitScoresRequest: holds the score item type.
package com.taptap.sdk.leaderboard.data.request;

public class SubmitScoresRequest {
    public static class ScoreItem {
        private final String leaderboardId;
        private final long score;

        public ScoreItem(String leaderboardId, long score) {
            this.leaderboardId = leaderboardId;
            this.score = score;
        }

        public String getLeaderboardId() {
            return leaderboardId;
        }

        public long getScore() {
            return score;
        }
    }
}
