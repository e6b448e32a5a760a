// Stand-in for TapTap achievements (TapTap's servers and screens are not rebuilt): keeps unlocked
// achievements and incremented steps; the achievements screen is only noted.
package com.taptap.sdk.achievement;

import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class TapTapAchievement {
    private static final String TAG = "TapTapAchievement";
    private static final Set<String> unlocked = new HashSet<>();
    private static final Map<String, Integer> steps = new HashMap<>();

    private TapTapAchievement() {
    }

    public static synchronized void unlock(String achievementId) {
        unlocked.add(achievementId);
    }

    public static synchronized void increment(String achievementId, int count) {
        steps.merge(achievementId, count, Integer::sum);
    }

    public static void showAchievements() {
        Log.i(TAG, "achievements screen opened");
    }
}
