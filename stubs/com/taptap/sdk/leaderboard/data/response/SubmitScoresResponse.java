// Stand-in for the TapTap SDK's SubmitScoresResponse: the answer to submitted scores.
package com.taptap.sdk.leaderboard.data.response;

public class SubmitScoresResponse {
}
