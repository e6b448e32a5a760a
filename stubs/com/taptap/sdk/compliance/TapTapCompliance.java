// Stand-in for TapTap's anti-addiction compliance (TapTap's servers are not rebuilt): the started user
// counts as an adult, and payments add up per user.
package com.taptap.sdk.compliance;

import android.app.Activity;

import com.taptap.sdk.compliance.bean.CheckPaymentResult;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;

public final class TapTapCompliance {
    /** Compliance passed: the player may play. */
    private static final int CODE_PASSED = 500;
    private static final int ADULT_AGE_RANGE = 18;

    private static final List<TapTapComplianceCallback> callbacks = new ArrayList<>();
    private static final Map<String, Integer> paymentTotals = new HashMap<>();
    private static String currentUser;

    private TapTapCompliance() {
    }

    public static synchronized void registerComplianceCallback(TapTapComplianceCallback callback) {
        callbacks.add(callback);
    }

    public static synchronized void unregisterComplianceCallback(TapTapComplianceCallback callback) {
        callbacks.remove(callback);
    }

    public static void startup(Activity activity, String userIdentifier) {
        List<TapTapComplianceCallback> targets;
        synchronized (TapTapCompliance.class) {
            currentUser = userIdentifier;
            targets = new ArrayList<>(callbacks);
        }
        for (TapTapComplianceCallback callback : targets) {
            // Answers at once with no screen, where the real SDK may first show its identity check
            // to the player.
            callback.onComplianceResult(CODE_PASSED, new HashMap<>());
        }
    }

    public static synchronized void exit() {
        currentUser = null;
    }

    public static synchronized int getAgeRange() {
        requireUser();
        return ADULT_AGE_RANGE;
    }

    /** An adult has no play-time limit. */
    public static synchronized int getRemainingTime() {
        requireUser();
        return Integer.MAX_VALUE;
    }

    public static void checkPaymentLimit(Activity activity, int amount, TapTapCallback<CheckPaymentResult> callback) {
        if (startedUser() == null) {
            callback.onFail(new TapTapException("compliance has not been started"));
            return;
        }
        callback.onSuccess(new CheckPaymentResult(true, "Payment allowed", "No payment limit applies to adults"));
    }

    public static void submitPayment(int amount, TapTapCallback<JsonElement> callback) {
        Integer total = addPayment(amount);
        if (total == null) {
            callback.onFail(new TapTapException("compliance has not been started"));
            return;
        }
        callback.onSuccess(JsonElementKt.JsonPrimitive(total));
    }

    private static synchronized String startedUser() {
        return currentUser;
    }

    /** The started user's running total with this amount added, or null while no user is started. */
    private static synchronized Integer addPayment(int amount) {
        return currentUser == null ? null : paymentTotals.merge(currentUser, amount, Integer::sum);
    }

    private static void requireUser() {
        if (currentUser == null) {
            throw new IllegalStateException("compliance has not been started");
        }
    }
}
