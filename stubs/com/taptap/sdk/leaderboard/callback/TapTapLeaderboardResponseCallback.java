// Stand-in for the TapTap SDK's leaderboard callback: the answer of a leaderboard request.
package com.taptap.sdk.leaderboard.callback;

public interface TapTapLeaderboardResponseCallback<T> {
    void onSuccess(T response);

    void onFailure(int code, String message);
}
