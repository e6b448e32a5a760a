/*
 * Bridges a Capacitor web layer to the TapTap Android SDK for login, compliance checks, payments,
 * review, leaderboards, achievements and cloud saves. Each plugin method reads and trims its
 * arguments from the PluginCall, rejects bad input early, calls the SDK (mostly inside
 * runOnUiThread), and settles the call with a JSObject built from the result. init stores its
 * credentials and options in fields so tryReInitTapSdk can repeat the same init when the
 * cloud-save status callback reports 300002. Compliance state (current user identifier, last code
 * and message) is written by login, startupCompliance, the compliance callback and logout, and is
 * read by buildComplianceStatusPayload. Cloud-save bytes arrive as base64 and are written to cache
 * temp files, which are deleted in the SDK callbacks or in the catch block.
 */
package com.garritia.game;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.taptap.sdk.achievement.TapTapAchievement;
import com.taptap.sdk.cloudsave.ArchiveData;
import com.taptap.sdk.cloudsave.ArchiveMetadata;
import com.taptap.sdk.cloudsave.TapTapCloudSave;
import com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback;
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.compliance.bean.CheckPaymentResult;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapEvent;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.leaderboard.androidx.TapTapLeaderboard;
import com.taptap.sdk.leaderboard.callback.TapTapLeaderboardResponseCallback;
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest;
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;
import com.taptap.sdk.review.TapTapReview;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kotlinx.serialization.json.JsonElement;

import org.json.JSONObject;

@CapacitorPlugin(name = "TapSdk")
public class TapSdkPlugin extends Plugin {
    private static final String TAG = "TapSdkPlugin";
    /**
     * Accepts 1 to 160 characters taken from letters, digits and _ - + / = . , : only. For example
     * "abc_12+x=" matches, while "a b" fails on the space and an empty id fails on the length.
     */
    private static final Pattern TAP_DB_USER_ID_PATTERN = Pattern.compile("^[0-9A-Za-z_\\-+/=\\.,:]{1,160}$");
    /**
     * The six last* fields copy init's arguments so that tryReInitTapSdk can rebuild identical SDK
     * options. They are written only inside init's UI-thread block, so an empty lastClientId or
     * lastClientToken means no init got that far, and reinit is then skipped.
     */
    private String lastClientId = "";
    private String lastClientToken = "";
    private int lastRegion = 0;
    private boolean lastEnableLog = false;
    private boolean lastComplianceShowSwitchAccount = true;
    private boolean lastComplianceUseAgeRange = false;
    /**
     * Holds the id used for compliance. login, startupCompliance and the account sync set it, and
     * exitComplianceQuietly and clearTapDbUser clear it. When it is empty, the status payload
     * falls back to the current account's unionId or openId.
     */
    private String currentComplianceUserIdentifier = "";
    /**
     * Non-null only while registered with the SDK. The register and unregister helpers check this
     * field, so the same listener is not added twice.
     */
    private TapTapComplianceCallback complianceCallback;
    private TapCloudSaveCallback cloudSaveCallback;
    /**
     * Null until the first compliance event arrives, and set back to null by
     * exitComplianceQuietly. While it is null, the status payload reports ready and restricted as
     * false.
     */
    private Integer lastComplianceCode = null;
    private String lastComplianceMessage = "";

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
    }

    @PluginMethod
    public void init(PluginCall call) {
        String clientId = safeTrim(call.getString("clientId"));
        String clientToken = safeTrim(call.getString("clientToken"));
        String region = safeTrim(call.getString("region", "CN"));
        boolean enableLog = call.getBoolean("enableLog", false);
        boolean showSwitchAccount = call.getBoolean("showSwitchAccount", true);
        boolean useAgeRange = call.getBoolean("useAgeRange", false);
        // Consent is checked before the credentials, so a call without privacyConsentAccepted true
        // is rejected even when clientId and clientToken are valid, and the SDK is not touched.
        boolean privacyConsentAccepted = call.getBoolean("privacyConsentAccepted", false);

        if (!privacyConsentAccepted) {
            call.reject("TapTap SDK init requires accepted privacy consent");
            return;
        }

        if (clientId.isEmpty() || clientToken.isEmpty()) {
            call.reject("clientId and clientToken are required");
            return;
        }

        // requireActivity has already rejected the call when there is no activity, so returning
        // here is enough to settle it.
        final Activity activity = requireActivity(call);
        if (activity == null) {
            return;
        }

        // 1 selects the global region, 0 the CN region.
        final int regionType = "GLOBAL".equalsIgnoreCase(region) ? 1 : 0;

        // The stored fields, SDK init and listener registration all run together on the UI thread,
        // so the fields only ever describe an init that was actually attempted.
        activity.runOnUiThread(() -> {
            try {
                lastClientId = clientId;
                lastClientToken = clientToken;
                lastRegion = regionType;
                lastEnableLog = enableLog;
                lastComplianceShowSwitchAccount = showSwitchAccount;
                lastComplianceUseAgeRange = useAgeRange;

                TapTapSdkOptions options = new TapTapSdkOptions(clientId, clientToken, regionType);
                options.setEnableLog(enableLog);
                TapTapComplianceOptions complianceOptions = new TapTapComplianceOptions(showSwitchAccount, useAgeRange);
                // The application context is passed rather than the activity itself, so the SDK
                // does not hold the activity that started init.
                TapTapSdk.init(activity.getApplicationContext(), options, complianceOptions);

                // Both helpers return early when a listener is already stored, so calling init
                // again does not stack duplicate compliance or cloud-save listeners.
                registerComplianceCallbackIfNeeded();
                registerCloudSaveCallbackIfNeeded();
                // Aligns the TapDB user and the compliance identifier with whatever account the
                // SDK holds right after init. With no account, both are cleared.
                syncTapDbUserWithCurrentAccount("init");

                JSObject payload = new JSObject();
                payload.put("initialized", true);
                // region was trimmed and defaults to CN when absent. An explicit empty string
                // still falls back to "CN" here, and any other value is echoed back uppercased.
                payload.put("region", region.isEmpty() ? "CN" : region.toUpperCase());
                payload.put("showSwitchAccount", showSwitchAccount);
                payload.put("useAgeRange", useAgeRange);
                call.resolve(payload);
            } catch (Throwable e) {
                // Throwable is caught so that Errors from the SDK also reject the call.
                // toException wraps them, because reject expects an Exception.
                call.reject("TapTap SDK init failed: " + safeMessage(e), toException(e));
            }
        });
    }

    @PluginMethod
    public void login(PluginCall call) {
        Activity activity = requireActivity(call);
        if (activity == null) {
            return;
        }

        JSArray scopesArray = call.getArray("scopes");
        // Blank or missing scopes fall back to public_profile, so the SDK always receives at least
        // one scope.
        final String[] scopes = parseScopes(scopesArray);

        activity.runOnUiThread(() -> {
            try {
                TapTapLogin.loginWithScopes(
                    activity,
                    scopes,
                    new TapTapCallback<TapTapAccount>() {
                        @Override
                        public void onSuccess(@NonNull TapTapAccount account) {
                            // The identifier is stored before the TapDB sync and resolve, so a
                            // getComplianceStatus issued after the login promise settles already
                            // sees it.
                            currentComplianceUserIdentifier = resolveComplianceUserIdentifier(account);
                            syncTapDbUser(account, "login");
                            call.resolve(buildAccountPayload(account));
                        }

                        @Override
                        public void onFail(@NonNull TapTapException error) {
                            // onSuccess, onFail and onCancel each settle the call once. A failure
                            // carries only the message text, without an exception attached.
                            call.reject("TapTap login failed: " + safeMessage(error));
                        }

                        @Override
                        public void onCancel() {
                            call.reject("TapTap login canceled");
                        }
                    }
                );
            } catch (Throwable e) {
                call.reject("TapTap login invoke failed: " + safeMessage(e), toException(e));
            }
        });
    }

    @PluginMethod
    public void getCurrentAccount(PluginCall call) {
        try {
            TapTapAccount account = TapTapLogin.getCurrentTapAccount();
            // A null account resolves with loggedIn false instead of rejecting, so "not logged in"
            // is a normal result for this call.
            call.resolve(buildAccountPayload(account));
        } catch (Throwable e) {
            call.reject("Read TapTap account failed: " + safeMessage(e), toException(e));
        }
    }

    @PluginMethod
    public void logout(PluginCall call) {
        try {
            // Clear compliance state before logging out.
            exitComplianceQuietly("logout");
            // The order matters. Compliance exits first while the account still exists, then the
            // SDK logs out, and then clearTapDbUser empties the stored identifier.
            // exitComplianceQuietly swallows its own errors, so a compliance failure does not stop
            // the logout.
            TapTapLogin.logout();
            clearTapDbUser("logout");
            JSObject result = new JSObject();
            result.put("loggedOut", true);
            call.resolve(result);
        } catch (Throwable e) {
            call.reject("TapTap logout failed: " + safeMessage(e), toException(e));
        }
    }

    @PluginMethod
    public void startupCompliance(PluginCall call) {
        Activity activity = requireActivity(call);
        if (activity == null) {
            return;
        }

        String userIdentifier = safeTrim(call.getString("userIdentifier"));
        // An explicit userIdentifier wins. Otherwise the current account's unionId is used, or its
        // openId when the unionId is blank.
        if (userIdentifier.isEmpty()) {
            userIdentifier = resolveComplianceUserIdentifier(TapTapLogin.getCurrentTapAccount());
        }

        if (userIdentifier.isEmpty()) {
            // Rejects when no identifier can be found, which includes the case of no logged-in
            // account.
            call.reject("TapTap compliance startup requires a logged-in Tap account with unionId/openId");
            return;
        }

        final String resolvedIdentifier = userIdentifier;

        activity.runOnUiThread(() -> {
            try {
                // The identifier is stored before startup is called, so compliance events raised
                // during startup are reported with it.
                currentComplianceUserIdentifier = resolvedIdentifier;
                TapTapCompliance.startup(activity, resolvedIdentifier);

                // The payload is built when startup returns. ready and lastCode therefore reflect
                // only the compliance events that have arrived by then.
                JSObject payload = buildComplianceStatusPayload();
                payload.put("started", true);
                payload.put("currentUserIdentifier", resolvedIdentifier);
                call.resolve(payload);
            } catch (Throwable e) {
                call.reject("TapTap compliance startup failed: " + safeMessage(e), toException(e));
            }
        });
    }

    @PluginMethod
    public void getComplianceStatus(PluginCall call) {
        try {
            // The status comes from the stored fields plus the SDK's age-range and remaining-time
            // getters. Those getters return -1 instead of throwing.
            call.resolve(buildComplianceStatusPayload());
        } catch (Throwable e) {
            call.reject("Read TapTap compliance status failed: " + safeMessage(e), toException(e));
        }
    }

    @PluginMethod
    public void exitCompliance(PluginCall call) {
        try {
            // The reason string is used only in the warning log. The stored compliance state is
            // reset even when the SDK exit fails.
            exitComplianceQuietly("manual_exit");
            JSObject result = new JSObject();
            result.put("exited", true);
            call.resolve(result);
        } catch (Throwable e) {
            call.reject("Exit TapTap compliance failed: " + safeMessage(e), toException(e));
        }
    }

    @PluginMethod
    public void checkPaymentLimit(PluginCall call) {
        Activity activity = requireActivity(call);
        if (activity == null) {
            return;
        }

        Integer amount = call.getInt("amount");
        // A missing or non-integer amount reads as null, and zero or negative amounts are
        // rejected. For example 0 and -5 are both rejected, while 6 passes.
        if (amount == null || amount <= 0) {
            call.reject("amount must be a positive integer");
            return;
        }

        activity.runOnUiThread(() -> {
            try {
                TapTapCompliance.checkPaymentLimit(activity, amount, new TapTapCallback<CheckPaymentResult>() {
                    @Override
                    public void onSuccess(@NonNull CheckPaymentResult result) {
                        // buildPaymentLimitPayload turns a null result into allowed false rather
                        // than rejecting the call.
                        call.resolve(buildPaymentLimitPayload(result));
                    }

                    @Override
                    public void onFail(@NonNull TapTapException error) {
                        call.reject("TapTap compliance payment limit check failed: " + safeMessage(error));
                    }

                    @Override
                    public void onCancel() {
                        call.reject("TapTap compliance payment limit check canceled");
                    }
                });
            } catch (Throwable e) {
                call.reject("TapTap compliance payment limit invoke failed: " + safeMessage(e), toException(e));
            }
        });
    }

    @PluginMethod
    public void submitPayment(PluginCall call) {
        Integer amount = call.getInt("amount");
        if (amount == null || amount <= 0) {
            call.reject("amount must be a positive integer");
            return;
        }

        try {
            // Unlike checkPaymentLimit, this runs on the calling thread and needs no activity, so
            // it is not gated by requireActivity.
            TapTapCompliance.submitPayment(amount, new TapTapCallback<JsonElement>() {
                @Override
                public void onSuccess(@NonNull JsonElement data) {
                    JSObject result = new JSObject();
                    result.put("submitted", true);
                    result.put("amount", amount);
                    if (data != null) {
                        // The SDK's JSON element is passed through as its string form under "raw".
                        // It is not parsed into a nested object.
                        result.put("raw", String.valueOf(data));
                    }
                    call.resolve(result);
                }

                @Override
                public void onFail(@NonNull TapTapException error) {
                    call.reject("TapTap compliance submit payment failed: " + safeMessage(error));
                }

                @Override
                public void onCancel() {
                    call.reject("TapTap compliance submit payment canceled");
                }
            });
        } catch (Throwable e) {
            call.reject("TapTap compliance submit payment invoke failed: " + safeMessage(e), toException(e));
        }
    }

    @PluginMethod
    public void openReview(PluginCall call) {
        Activity activity = requireActivity(call);
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> {
            try {
                // openReview takes no arguments. The call resolves as soon as it returns, without
                // waiting for any user action.
                TapTapReview.openReview();
                JSObject result = new JSObject();
                result.put("opened", true);
                call.resolve(result);
            } catch (Throwable e) {
                call.reject("Open TapTap review failed: " + safeMessage(e), toException(e));
            }
        });
    }

    @PluginMethod
    public void openLeaderboard(PluginCall call) {
        Activity activity = requireActivity(call);
        if (activity == null) {
            return;
        }

        String leaderboardId = safeTrim(call.getString("leaderboardId"));
        // collection defaults to "public". An explicit blank value is replaced by "public" again
        // when openLeaderboard is called.
        String collection = safeTrim(call.getString("collection", "public"));

        if (leaderboardId.isEmpty()) {
            call.reject("leaderboardId is required");
            return;
        }

        activity.runOnUiThread(() -> {
            try {
                // Shows the status and navigation bars before the leaderboard UI opens.
                restoreSystemUi(activity);
                TapTapLeaderboard.openLeaderboard(activity, leaderboardId, collection.isEmpty() ? "public" : collection);
                JSObject result = new JSObject();
                result.put("opened", true);
                call.resolve(result);
            } catch (Throwable e) {
                call.reject("Open leaderboard failed: " + safeMessage(e), toException(e));
            }
        });
    }

    @PluginMethod
    public void openRepUrl(PluginCall call) {
        Activity activity = requireActivity(call);
        if (activity == null) {
            return;
        }

        String openUrl = safeTrim(call.getString("openUrl", call.getString("url")));
        if (openUrl.isEmpty() || !(openUrl.startsWith("http://") || openUrl.startsWith("https://"))) {
            call.reject("openUrl is required and must start with http:// or https://");
            return;
        }

        activity.runOnUiThread(() -> {
            try {
                // The reflective attempt comes first. When it returns false the system browser is
                // used, and "via" in the result reports which path ran.
                boolean openedBySdk = tryOpenRepUrlBySdk(activity, openUrl);
                if (!openedBySdk) {
                    openUrlBySystem(activity, openUrl);
                }

                JSObject result = new JSObject();
                result.put("opened", true);
                result.put("via", openedBySdk ? "tap_rep_sdk" : "system_browser");
                call.resolve(result);
            } catch (Throwable e) {
                call.reject("Open REP url failed: " + safeMessage(e), toException(e));
            }
        });
    }

    /**
     * Tries the three class names in order. Within a class, the first static method named open,
     * openUrl or Open that takes (String) or (Activity, String) is invoked. A missing class or a
     * failed invoke is swallowed, and the search moves on to the next class name. It returns false
     * when no candidate could be invoked.
     */
    private static boolean tryOpenRepUrlBySdk(@NonNull Activity activity, @NonNull String openUrl) {
        // Looks up a REP SDK class by reflection and calls its static open method, if one is present.
        final String[] classCandidates = new String[] {
            "com.taptap.sdk.rep.TapTapRep",
            "com.taptap.sdk.rep.TapRep",
            "com.taptap.sdk.rep.TapRepClient"
        };

        for (String className : classCandidates) {
            try {
                Class<?> clazz = Class.forName(className);
                for (Method method : clazz.getMethods()) {
                    if (!Modifier.isStatic(method.getModifiers())) {
                        continue;
                    }

                    String name = method.getName();
                    if (!"open".equals(name) && !"openUrl".equals(name) && !"Open".equals(name)) {
                        continue;
                    }

                    Class<?>[] params = method.getParameterTypes();
                    // Only these two exact signatures are accepted. An open method with other
                    // parameters is passed over, and the loop keeps looking in the same class.
                    if (params.length == 1 && params[0] == String.class) {
                        method.invoke(null, openUrl);
                        return true;
                    }
                    if (params.length == 2 && params[0] == Activity.class && params[1] == String.class) {
                        method.invoke(null, activity, openUrl);
                        return true;
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        return false;
    }

    private static void openUrlBySystem(@NonNull Activity activity, @NonNull String openUrl) {
        // If no app can handle the intent, startActivity throws. That exception reaches
        // openRepUrl's catch block, which rejects the call.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private static void restoreSystemUi(@NonNull Activity activity) {
        // From API 30 the WindowInsetsController shows the bars directly. The early return skips
        // the flag-based path used on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = activity.getWindow().getInsetsController();
            if (controller != null) {
                controller.show(
                    WindowInsets.Type.statusBars()
                        | WindowInsets.Type.navigationBars()
                );
            }
            return;
        }

        View decor = activity.getWindow().getDecorView();
        // The existing flags are read and then cleared bit by bit, so any other visibility flags
        // already set on the decor view are kept.
        int currentFlags = decor.getSystemUiVisibility();
        // Remove fullscreen, hide-navigation and sticky immersive flags so the system bars show again.
        currentFlags &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
        currentFlags &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        currentFlags &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decor.setSystemUiVisibility(currentFlags);
    }

    @PluginMethod
    public void submitScores(PluginCall call) {
        JSArray scoresArray = call.getArray("scores");
        // A missing or empty array is rejected before any item is examined.
        if (scoresArray == null || scoresArray.length() == 0) {
            call.reject("scores is required and must be a non-empty array");
            return;
        }

        List<SubmitScoresRequest.ScoreItem> scoreItems = new ArrayList<>();
        for (int i = 0; i < scoresArray.length(); i++) {
            // Items are skipped silently when they are not objects, have a blank leaderboardId,
            // have no score key, or have a score that optLong cannot read. For example
            // [{"leaderboardId":"a","score":10},{"score":5},"x"] yields one item.
            JSONObject item = scoresArray.optJSONObject(i);
            if (item == null) {
                continue;
            }

            String leaderboardId = safeTrim(item.optString("leaderboardId", ""));
            if (leaderboardId.isEmpty() || !item.has("score")) {
                continue;
            }

            // Long.MIN_VALUE is the marker for "unreadable", so a non-numeric score such as "abc"
            // is skipped. A literal score of Long.MIN_VALUE is skipped too. Numeric strings such
            // as "12" are read as 12.
            long scoreValue = item.optLong("score", Long.MIN_VALUE);
            if (scoreValue == Long.MIN_VALUE) {
                continue;
            }

            scoreItems.add(new SubmitScoresRequest.ScoreItem(leaderboardId, scoreValue));
        }

        // The call is rejected only when every item was skipped. Partially valid arrays are
        // submitted with just their valid items.
        if (scoreItems.isEmpty()) {
            call.reject("No valid score item found. Each item needs leaderboardId and score");
            return;
        }

        try {
            TapTapLeaderboard.submitScores(
                scoreItems,
                new TapTapLeaderboardResponseCallback<SubmitScoresResponse>() {
                    @Override
                    public void onSuccess(@Nullable SubmitScoresResponse submitScoresResponse) {
                        JSObject result = new JSObject();
                        result.put("success", true);
                        call.resolve(result);
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        // The SDK's numeric code and its message are embedded in the rejection
                        // text, and no exception is attached.
                        call.reject("Submit scores failed: code=" + code + ", message=" + message);
                    }
                }
            );
        } catch (Throwable e) {
            call.reject("Submit scores invoke failed: " + safeMessage(e), toException(e));
        }
    }

    @PluginMethod
    public void unlockAchievement(PluginCall call) {
        String achievementId = safeTrim(call.getString("achievementId"));
        if (achievementId.isEmpty()) {
            call.reject("achievementId is required");
            return;
        }

        try {
            // Resolves with requested true as soon as unlock returns, without waiting for the
            // server outcome.
            TapTapAchievement.unlock(achievementId);
            JSObject result = new JSObject();
            result.put("requested", true);
            call.resolve(result);
        } catch (Throwable e) {
            call.reject("Unlock achievement failed: " + safeMessage(e), toException(e));
        }
    }

    @PluginMethod
    public void incrementAchievement(PluginCall call) {
        String achievementId = safeTrim(call.getString("achievementId"));
        Integer steps = call.getInt("steps", 1);
        if (achievementId.isEmpty()) {
            call.reject("achievementId is required");
            return;
        }

        // Steps that are missing, zero or negative become 1. For example steps -3 increments by 1,
        // and steps 4 increments by 4.
        int resolvedSteps = (steps != null && steps > 0) ? steps : 1;
        try {
            TapTapAchievement.increment(achievementId, resolvedSteps);
            JSObject result = new JSObject();
            result.put("requested", true);
            call.resolve(result);
        } catch (Throwable e) {
            call.reject("Increment achievement failed: " + safeMessage(e), toException(e));
        }
    }

    @PluginMethod
    public void showAchievements(PluginCall call) {
        try {
            // The call resolves as soon as showAchievements returns, with opened true.
            TapTapAchievement.showAchievements();
            JSObject result = new JSObject();
            result.put("opened", true);
            call.resolve(result);
        } catch (Throwable e) {
            call.reject("Show achievements failed: " + safeMessage(e), toException(e));
        }
    }

    @PluginMethod
    public void createArchive(PluginCall call) {
        String metadataName = safeTrim(call.getString("name"));
        String metadataSummary = safeTrim(call.getString("summary"));
        // extra is not trimmed here. buildArchiveMetadata trims it and falls back to a default
        // when it is blank.
        String metadataExtra = call.getString("extra");
        Long playtime = call.getLong("playtime");
        String archiveDataBase64 = safeTrim(call.getString("archiveData"));
        String coverDataBase64 = safeTrim(call.getString("coverData"));

        // Argument validation runs before requireActivity, so a bad-argument rejection does not
        // depend on whether an activity exists.
        if (metadataName.isEmpty() || metadataSummary.isEmpty() || archiveDataBase64.isEmpty()) {
            call.reject("name, summary and archiveData are required");
            return;
        }

        Activity activity = requireActivity(call);
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> {
            // One-element arrays let the anonymous callback and the catch below read temp files
            // that are assigned after the declaration. Captured locals must be effectively final.
            final File[] archiveTempFileRef = new File[1];
            final File[] coverTempFileRef = new File[1];
            try {
                ArchiveMetadata metadata = buildArchiveMetadata(metadataName, metadataSummary, metadataExtra, playtime);
                // A bad base64 string or a write failure throws into the catch below, which
                // deletes the temp files already written and rejects the call.
                File archiveTempFile = archiveTempFileRef[0] = writeBase64ToTempFile(archiveDataBase64, "tap_archive_", ".bin");
                // The cover is optional. With no coverData, the SDK receives a null cover path.
                if (!coverDataBase64.isEmpty()) {
                    coverTempFileRef[0] = writeBase64ToTempFile(coverDataBase64, "tap_cover_", ".png");
                }

                TapTapCloudSave.createArchive(
                    metadata,
                    archiveTempFile.getAbsolutePath(),
                    coverTempFileRef[0] == null ? null : coverTempFileRef[0].getAbsolutePath(),
                    new CloudSaveRequestAdapter() {
                        @Override
                        public void onArchiveCreated(@Nullable ArchiveData archive) {
                            // Once the SDK has taken them, temp files are deleted only inside
                            // its callbacks, on both success and error, since the SDK reads them
                            // by path after createArchive returns.
                            safeDeleteTempFile(archiveTempFile);
                            safeDeleteTempFile(coverTempFileRef[0]);
                            // The uuid is read through readArchiveUuid, which returns an empty
                            // string for a null archive or a failing getter.
                            Log.i(TAG, "Cloud archive created: name=" + metadata.getName() + ", uuid=" + safeTrim(readArchiveUuid(archive)));
                            call.resolve(toArchivePayload(archive));
                        }

                        @Override
                        public void onRequestError(int code, @Nullable String message) {
                            // The error text is built before the deletes because
                            // buildCloudSaveRequestError reads each temp file's size. Once a file
                            // is deleted, it would report 0 bytes.
                            String errorText = buildCloudSaveRequestError("Create archive failed", code, message, metadata, archiveTempFile, coverTempFileRef[0]);
                            safeDeleteTempFile(archiveTempFile);
                            safeDeleteTempFile(coverTempFileRef[0]);
                            Log.w(TAG, errorText);
                            call.reject(errorText);
                        }
                    }
                );
            } catch (Throwable e) {
                // Only the files created before the throw are non-null here. safeDeleteTempFile
                // ignores nulls, so a failure before any file exists is handled as well.
                safeDeleteTempFile(archiveTempFileRef[0]);
                safeDeleteTempFile(coverTempFileRef[0]);
                call.reject("Create archive invoke failed: " + safeMessage(e), toException(e));
            }
        });
    }

    @PluginMethod
    public void getArchiveList(PluginCall call) {
        Activity activity = requireActivity(call);
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> {
            try {
                TapTapCloudSave.getArchiveList(new CloudSaveRequestAdapter() {
                    @Override
                    public void onArchiveListResult(@Nullable List<ArchiveData> archives) {
                        JSArray payloadArray = new JSArray();
                        // A null list resolves with an empty "archives" array instead of
                        // rejecting.
                        if (archives != null) {
                            for (ArchiveData archive : archives) {
                                payloadArray.put(toArchivePayload(archive));
                            }
                        }
                        JSObject result = new JSObject();
                        result.put("archives", payloadArray);
                        call.resolve(result);
                    }

                    @Override
                    public void onRequestError(int code, @Nullable String message) {
                        call.reject("Get archive list failed: code=" + code + ", message=" + safeTrim(message));
                    }
                });
            } catch (Throwable e) {
                call.reject("Get archive list invoke failed: " + safeMessage(e), toException(e));
            }
        });
    }

    @PluginMethod
    public void getArchiveData(PluginCall call) {
        String uuid = safeTrim(call.getString("archiveUuid"));
        String fileId = safeTrim(call.getString("archiveFileId"));

        if (uuid.isEmpty() || fileId.isEmpty()) {
            call.reject("archiveUuid and archiveFileId are required");
            return;
        }

        Activity activity = requireActivity(call);
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> {
            try {
                TapTapCloudSave.getArchiveData(uuid, fileId, new CloudSaveRequestAdapter() {
                    @Override
                    public void onArchiveDataResult(@Nullable byte[] data) {
                        // NO_WRAP yields a single-line base64 string. A null data array resolves
                        // as an empty string.
                        String encoded = data == null ? "" : Base64.encodeToString(data, Base64.NO_WRAP);
                        JSObject result = new JSObject();
                        result.put("data", encoded);
                        call.resolve(result);
                    }

                    @Override
                    public void onRequestError(int code, @Nullable String message) {
                        call.reject("Get archive data failed: code=" + code + ", message=" + safeTrim(message));
                    }
                });
            } catch (Throwable e) {
                call.reject("Get archive data invoke failed: " + safeMessage(e), toException(e));
            }
        });
    }

    @PluginMethod
    public void updateArchive(PluginCall call) {
        String uuid = safeTrim(call.getString("archiveUuid"));
        String metadataName = safeTrim(call.getString("name"));
        String metadataSummary = safeTrim(call.getString("summary"));
        String metadataExtra = call.getString("extra");
        Long playtime = call.getLong("playtime");
        String archiveDataBase64 = safeTrim(call.getString("archiveData"));
        String coverDataBase64 = safeTrim(call.getString("coverData"));
        if (uuid.isEmpty() || metadataName.isEmpty() || metadataSummary.isEmpty() || archiveDataBase64.isEmpty()) {
            call.reject("archiveUuid, name, summary and archiveData are required");
            return;
        }

        Activity activity = requireActivity(call);
        if (activity == null) {
            return;
        }

        // Same temp-file handling as createArchive. The files are deleted in the SDK callbacks
        // after the handoff, and in the catch block if something throws before it.
        activity.runOnUiThread(() -> {
            final File[] archiveTempFileRef = new File[1];
            final File[] coverTempFileRef = new File[1];
            try {
                ArchiveMetadata metadata = buildArchiveMetadata(metadataName, metadataSummary, metadataExtra, playtime);
                // Both the chained assignment and the catch block need the archive file reference.
                // The local variable lets the callbacks use it directly.
                File archiveTempFile = archiveTempFileRef[0] = writeBase64ToTempFile(archiveDataBase64, "tap_archive_", ".bin");
                if (!coverDataBase64.isEmpty()) {
                    coverTempFileRef[0] = writeBase64ToTempFile(coverDataBase64, "tap_cover_", ".png");
                }

                TapTapCloudSave.updateArchive(
                    uuid,
                    metadata,
                    archiveTempFile.getAbsolutePath(),
                    coverTempFileRef[0] == null ? null : coverTempFileRef[0].getAbsolutePath(),
                    new CloudSaveRequestAdapter() {
                        @Override
                        public void onArchiveUpdated(@Nullable ArchiveData archive) {
                            safeDeleteTempFile(archiveTempFile);
                            safeDeleteTempFile(coverTempFileRef[0]);
                            Log.i(TAG, "Cloud archive updated: uuid=" + uuid + ", name=" + metadata.getName());
                            call.resolve(toArchivePayload(archive));
                        }

                        @Override
                        public void onRequestError(int code, @Nullable String message) {
                            // As in createArchive, the error text is built before the files are
                            // deleted so that the byte counts it reports are still real.
                            String errorText = buildCloudSaveRequestError("Update archive failed", code, message, metadata, archiveTempFile, coverTempFileRef[0]);
                            safeDeleteTempFile(archiveTempFile);
                            safeDeleteTempFile(coverTempFileRef[0]);
                            Log.w(TAG, errorText);
                            call.reject(errorText);
                        }
                    }
                );
            } catch (Throwable e) {
                safeDeleteTempFile(archiveTempFileRef[0]);
                safeDeleteTempFile(coverTempFileRef[0]);
                call.reject("Update archive invoke failed: " + safeMessage(e), toException(e));
            }
        });
    }

    @PluginMethod
    public void deleteArchive(PluginCall call) {
        String uuid = safeTrim(call.getString("archiveUuid"));
        if (uuid.isEmpty()) {
            call.reject("archiveUuid is required");
            return;
        }

        Activity activity = requireActivity(call);
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> {
            try {
                TapTapCloudSave.deleteArchive(uuid, new CloudSaveRequestAdapter() {
                    @Override
                    public void onArchiveDeleted(@Nullable ArchiveData archive) {
                        // The deleted archive returned by the SDK is ignored, and the caller gets
                        // only deleted true.
                        JSObject result = new JSObject();
                        result.put("deleted", true);
                        call.resolve(result);
                    }

                    @Override
                    public void onRequestError(int code, @Nullable String message) {
                        call.reject("Delete archive failed: code=" + code + ", message=" + safeTrim(message));
                    }
                });
            } catch (Throwable e) {
                call.reject("Delete archive invoke failed: " + safeMessage(e), toException(e));
            }
        });
    }

    /**
     * Both listeners are unregistered and their fields nulled before super runs. A later init
     * therefore registers fresh listeners instead of finding stale ones.
     */
    @Override
    protected void handleOnDestroy() {
        unregisterComplianceCallbackIfNeeded();
        unregisterCloudSaveCallbackIfNeeded();
        super.handleOnDestroy();
    }

    private void registerComplianceCallbackIfNeeded() {
        if (complianceCallback != null) {
            return;
        }

        // Stores the code and its message first, so that buildComplianceEventPayload and any later
        // status reads see the new state. The event is then sent to JS listeners.
        complianceCallback = (code, extra) -> {
            lastComplianceCode = code;
            lastComplianceMessage = describeComplianceCode(code);

            JSObject payload = buildComplianceEventPayload(code, extra);
            Activity activity = getActivity();
            if (activity != null) {
                // Posted to the UI thread when an activity exists, and sent directly otherwise.
                // The retain flag makes Capacitor keep the event when no JS listener is attached
                // yet.
                activity.runOnUiThread(() -> notifyListeners("tapComplianceEvent", payload, true));
                return;
            }
            notifyListeners("tapComplianceEvent", payload, true);
        };

        TapTapCompliance.registerComplianceCallback(complianceCallback);
    }

    private void unregisterComplianceCallbackIfNeeded() {
        if (complianceCallback == null) {
            return;
        }

        try {
            // Unregister errors are swallowed, and the field is nulled whatever happens, so
            // teardown always completes.
            TapTapCompliance.unregisterComplianceCallback(complianceCallback);
        } catch (Throwable ignored) {
        }
        complianceCallback = null;
    }

    private void registerCloudSaveCallbackIfNeeded() {
        if (cloudSaveCallback != null) {
            return;
        }

        // Every status code is logged. Only 300002 triggers a reinit with the stored init
        // arguments.
        cloudSaveCallback = new TapCloudSaveCallback() {
            @Override
            public void onResult(int code) {
                Log.w(TAG, "TapCloudSave status code: " + code);
                if (code == 300002) {
                    tryReInitTapSdk();
                }
            }
        };

        TapTapCloudSave.registerCloudSaveCallback(cloudSaveCallback);
    }

    private void unregisterCloudSaveCallbackIfNeeded() {
        if (cloudSaveCallback == null) {
            return;
        }

        try {
            // As with the compliance listener, failures are ignored and the field is cleared
            // afterwards.
            TapTapCloudSave.unregisterCloudSaveCallback(cloudSaveCallback);
        } catch (Throwable ignored) {
        }
        cloudSaveCallback = null;
    }

    private void tryReInitTapSdk() {
        // No reinit happens without stored credentials from an earlier init, or without an
        // activity to run it on.
        if (lastClientId.isEmpty() || lastClientToken.isEmpty()) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> {
            try {
                TapTapSdkOptions options = new TapTapSdkOptions(lastClientId, lastClientToken, lastRegion);
                options.setEnableLog(lastEnableLog);
                TapTapComplianceOptions complianceOptions =
                    new TapTapComplianceOptions(lastComplianceShowSwitchAccount, lastComplianceUseAgeRange);
                TapTapSdk.init(activity.getApplicationContext(), options, complianceOptions);
                // The cloud-save listener stays registered through the reinit, so only the
                // compliance listener is re-registered when missing, and the TapDB user is synced
                // again.
                registerComplianceCallbackIfNeeded();
                syncTapDbUserWithCurrentAccount("reinit");
                Log.w(TAG, "TapTap SDK reinitialized after cloud save code=300002");
            } catch (Throwable e) {
                Log.w(TAG, "TapTap SDK reinit failed: " + safeMessage(e));
            }
        });
    }

    private void syncTapDbUserWithCurrentAccount(@NonNull String reason) {
        try {
            TapTapAccount account = TapTapLogin.getCurrentTapAccount();
            // With no account, the TapDB user and the compliance identifier are cleared, and the
            // reason is suffixed, for example "init_no_account".
            if (account == null) {
                clearTapDbUser(reason + "_no_account");
                return;
            }
            // The identifier is updated before the TapDB sync. It comes from the unionId, or the
            // openId when the unionId is blank.
            currentComplianceUserIdentifier = resolveComplianceUserIdentifier(account);
            syncTapDbUser(account, reason);
        } catch (Throwable e) {
            Log.w(TAG, "TapDB current account sync skipped(" + reason + "): " + safeMessage(e));
        }
    }

    private void syncTapDbUser(@Nullable TapTapAccount account, @NonNull String reason) {
        // The TapDB user id is always the openId, even when a unionId exists. A blank id or one
        // failing the pattern is logged and skipped.
        String tapDbUserId = extractTapDbUserId(account);
        if (tapDbUserId.isEmpty()) {
            Log.w(TAG, "TapDB setUser skipped(" + reason + "): missing openId");
            return;
        }
        if (!TAP_DB_USER_ID_PATTERN.matcher(tapDbUserId).matches()) {
            Log.w(TAG, "TapDB setUser skipped(" + reason + "): invalid openId format");
            return;
        }

        try {
            // Sent with an empty property object. Failures are only logged, so login and init
            // continue.
            TapTapEvent.setUserId(tapDbUserId, new JSONObject());
            Log.i(TAG, "TapDB user synced(" + reason + "): " + tapDbUserId);
        } catch (Throwable e) {
            Log.w(TAG, "TapDB setUser failed(" + reason + "): " + safeMessage(e));
        }
    }

    private void clearTapDbUser(@NonNull String reason) {
        try {
            // The compliance identifier is cleared only when clearUser does not throw, because the
            // reset follows that call inside the try block.
            TapTapEvent.clearUser();
            currentComplianceUserIdentifier = "";
            Log.i(TAG, "TapDB user cleared(" + reason + ")");
        } catch (Throwable e) {
            Log.w(TAG, "TapDB clearUser failed(" + reason + "): " + safeMessage(e));
        }
    }

    private String resolveComplianceUserIdentifier(@Nullable TapTapAccount account) {
        // The unionId is preferred and the openId is the fallback. The result is empty for a null
        // account or when neither getter yields a value.
        String unionId = readReflectiveString(account, "getUnionId");
        if (!unionId.isEmpty()) {
            return unionId;
        }
        return readReflectiveString(account, "getOpenId");
    }

    private void exitComplianceQuietly(@NonNull String reason) {
        try {
            // The finally block resets the identifier, code and message even when exit throws.
            // Afterwards the status payload reports ready and restricted as false.
            TapTapCompliance.exit();
        } catch (Throwable e) {
            Log.w(TAG, "TapTap compliance exit failed(" + reason + "): " + safeMessage(e));
        } finally {
            currentComplianceUserIdentifier = "";
            lastComplianceCode = null;
            lastComplianceMessage = "";
        }
    }

    @NonNull
    private JSObject buildComplianceStatusPayload() {
        JSObject payload = new JSObject();
        // loggedIn reflects the SDK's current account. It is independent of whether compliance has
        // started.
        TapTapAccount account = TapTapLogin.getCurrentTapAccount();
        payload.put("loggedIn", account != null);
        payload.put("ageRange", readComplianceAgeRange());
        payload.put("remainingTime", readComplianceRemainingTime());

        String userIdentifier = currentComplianceUserIdentifier;
        // With no stored identifier, the one from the current account is used. The key is omitted
        // altogether when that is also blank.
        if (userIdentifier.isEmpty()) {
            userIdentifier = resolveComplianceUserIdentifier(TapTapLogin.getCurrentTapAccount());
        }
        if (!userIdentifier.isEmpty()) {
            payload.put("currentUserIdentifier", userIdentifier);
        }

        if (lastComplianceCode != null) {
            payload.put("lastCode", lastComplianceCode);
            // ready is true only when the last code is 500. restricted is true only for the codes
            // listed in isRestrictedComplianceCode.
            payload.put("ready", lastComplianceCode == 500);
            payload.put("restricted", isRestrictedComplianceCode(lastComplianceCode));
        } else {
            payload.put("ready", false);
            payload.put("restricted", false);
        }

        if (!lastComplianceMessage.isEmpty()) {
            // The same description is written under both message and lastMessage.
            payload.put("message", lastComplianceMessage);
            payload.put("lastMessage", lastComplianceMessage);
        }

        return payload;
    }

    @NonNull
    private JSObject buildComplianceEventPayload(int code, @Nullable Map<String, ?> extra) {
        // The status payload is built first, and then code, message, ready and restricted are
        // overwritten with values derived from this event's code.
        JSObject payload = buildComplianceStatusPayload();
        payload.put("code", code);
        payload.put("message", describeComplianceCode(code));
        payload.put("ready", code == 500);
        payload.put("restricted", isRestrictedComplianceCode(code));

        JSObject extraPayload = convertMapToJsObject(extra);
        if (extraPayload.length() > 0) {
            payload.put("extra", extraPayload);
            // opt returns null for a missing key, and String.valueOf turns that into "null", which
            // the checks below filter out. For example, extra {"title":"T"} adds title "T" but no
            // description.
            String title = safeTrim(String.valueOf(extraPayload.opt("title")));
            String description = safeTrim(String.valueOf(extraPayload.opt("description")));
            if (!title.isEmpty() && !"null".equalsIgnoreCase(title)) {
                payload.put("title", title);
            }
            if (!description.isEmpty() && !"null".equalsIgnoreCase(description)) {
                payload.put("description", description);
            }
        }

        return payload;
    }

    @NonNull
    private JSObject buildPaymentLimitPayload(@Nullable CheckPaymentResult paymentResult) {
        JSObject payload = new JSObject();
        // A null result means allowed false and nothing more, with no age range or remaining time.
        if (paymentResult == null) {
            payload.put("allowed", false);
            return payload;
        }

        // allowed copies getStatus directly. The title and description are added only when
        // non-null.
        payload.put("allowed", paymentResult.getStatus());
        if (paymentResult.getTitle() != null) {
            payload.put("title", paymentResult.getTitle());
        }
        if (paymentResult.getDescription() != null) {
            payload.put("description", paymentResult.getDescription());
        }
        payload.put("ageRange", readComplianceAgeRange());
        payload.put("remainingTime", readComplianceRemainingTime());
        return payload;
    }

    @NonNull
    private JSObject convertMapToJsObject(@Nullable Map<String, ?> raw) {
        // A null map gives an empty object. The event builder then omits the "extra" key because
        // the object's length is 0.
        JSObject result = new JSObject();
        if (raw == null) {
            return result;
        }

        for (Map.Entry<String, ?> entry : raw.entrySet()) {
            putAnyValue(result, entry.getKey(), entry.getValue());
        }
        return result;
    }

    private void putAnyValue(@Nullable JSObject object, @Nullable String key, @Nullable Object value) {
        // Null objects, null or blank keys, and null values are dropped, so those keys never
        // appear in the output.
        if (object == null || key == null || key.trim().isEmpty() || value == null) {
            return;
        }

        if (value instanceof Boolean || value instanceof Number || value instanceof String) {
            object.put(key, value);
            return;
        }

        // Nested maps recurse with their keys stringified. Null keys are skipped, so a map entry
        // keyed null does not reach the output.
        if (value instanceof Map<?, ?>) {
            JSObject nested = new JSObject();
            for (Map.Entry<?, ?> nestedEntry : ((Map<?, ?>) value).entrySet()) {
                if (nestedEntry.getKey() == null) {
                    continue;
                }
                putAnyValue(nested, String.valueOf(nestedEntry.getKey()), nestedEntry.getValue());
            }
            object.put(key, nested);
            return;
        }

        // Elements of an iterable are not recursed into. Primitives and strings are kept, null
        // becomes JSON null, and anything else becomes its String.valueOf text.
        if (value instanceof Iterable<?>) {
            JSArray array = new JSArray();
            for (Object item : (Iterable<?>) value) {
                if (item == null) {
                    array.put(JSObject.NULL);
                    continue;
                }
                if (item instanceof Boolean || item instanceof Number || item instanceof String) {
                    array.put(item);
                    continue;
                }
                array.put(String.valueOf(item));
            }
            object.put(key, array);
            return;
        }

        // Any remaining type, such as an array or a custom object, is stored as its String.valueOf
        // text.
        object.put(key, String.valueOf(value));
    }

    private int readComplianceAgeRange() {
        try {
            return TapTapCompliance.getAgeRange();
        } catch (Throwable ignored) {
            // -1 stands for "unavailable" whenever the SDK getter throws. Both payloads pass that
            // value through as it is.
            return -1;
        }
    }

    /**
     * Same fallback as the age range: -1 when the remaining-time getter throws.
     */
    private int readComplianceRemainingTime() {
        try {
            return TapTapCompliance.getRemainingTime();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    @NonNull
    private String describeComplianceCode(int code) {
        // Returns a fixed user-facing message for each listed code, and a generic status-updated
        // message for any other code.
        switch (code) {
            case 500:
                return "TapTap 实名防沉迷校验通过";
            case 1000:
                return "你已退出实名认证流程，请重新登录后继续";
            case 1001:
                return "TapTap 账号已切换，请重新登录后继续";
            case 1030:
                return "当前账号处于防沉迷时段限制，暂时无法继续游戏";
            case 1050:
                return "当前账号今日游戏时长已耗尽，请明天再来";
            case 1095:
                return "TapTap 防沉迷提醒";
            case 1100:
                return "当前年龄段受限制，暂无法继续游戏";
            case 1200:
                return "TapTap 合规服务初始化失败或网络异常";
            case 9001:
                return "TapTap 合规凭证已过期，正在尝试重新校验";
            case 9002:
                return "实名认证已中断，请重新登录并完成验证";
            default:
                return "TapTap 合规状态已更新";
        }
    }

    // The account's openId is used as the TapDB user id.
    private String extractTapDbUserId(@Nullable TapTapAccount account) {
        // Reads only the openId by reflection. A null account, a missing getter or a null value
        // gives an empty string, and no unionId fallback is applied.
        if (account == null) {
            return "";
        }

        try {
            Object openId = account.getClass().getMethod("getOpenId").invoke(account);
            if (openId != null) {
                return safeTrim(String.valueOf(openId));
            }
        } catch (Throwable ignored) {
        }

        return "";
    }

    /**
     * Calls the named public no-argument method and returns its trimmed string form. Any
     * reflection failure or null result gives an empty string.
     */
    private String readReflectiveString(@Nullable Object instance, @NonNull String methodName) {
        if (instance == null) {
            return "";
        }

        try {
            Method method = instance.getClass().getMethod(methodName);
            Object value = method.invoke(instance);
            if (value != null) {
                return safeTrim(String.valueOf(value));
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    @NonNull
    private ArchiveMetadata buildArchiveMetadata(@NonNull String name, @NonNull String summary, @Nullable String extra, @Nullable Long playtime) {
        // Blank name, summary or extra values are replaced by fixed defaults, so the metadata
        // built here never has a blank field.
        String safeName = safeTrim(name).isEmpty() ? "rebirth_hoarder_meta" : safeTrim(name);
        String safeSummary = safeTrim(summary).isEmpty() ? "save_meta" : safeTrim(summary);
        String safeExtra = safeTrim(extra).isEmpty() ? "bundle_v2" : safeTrim(extra);
        int safePlaytime = 0;
        // playtime is clamped into int range. For example 5000000000 becomes Integer.MAX_VALUE,
        // while null or negative values become 0.
        if (playtime != null && playtime >= 0) {
            safePlaytime = playtime > Integer.MAX_VALUE ? Integer.MAX_VALUE : playtime.intValue();
        }

        return new ArchiveMetadata.Builder()
            .setName(safeName)
            .setSummary(safeSummary)
            .setExtra(safeExtra)
            .setPlaytime(Math.max(0, safePlaytime))
            .build();
    }

    @NonNull
    private String buildCloudSaveRequestError(
        @NonNull String prefix,
        int code,
        @Nullable String message,
        @Nullable ArchiveMetadata metadata,
        @Nullable File archiveFile,
        @Nullable File coverFile
    ) {
        // The result has the form "Create archive failed: code=400001, message=...,
        // hint=rate_limit, name=..., summaryLength=..., extraLength=..., playtime=...,
        // archiveBytes=..., coverBytes=...". A missing file or null metadata contributes 0 or an
        // empty value.
        StringBuilder builder = new StringBuilder();
        builder.append(prefix)
            .append(": code=")
            .append(code)
            .append(", message=")
            .append(safeTrim(message))
            .append(", hint=")
            .append(describeCloudSaveErrorCode(code))
            .append(", name=")
            .append(metadata == null ? "" : safeTrim(metadata.getName()))
            .append(", summaryLength=")
            .append(metadata == null || metadata.getSummary() == null ? 0 : metadata.getSummary().length())
            .append(", extraLength=")
            .append(metadata == null || metadata.getExtra() == null ? 0 : metadata.getExtra().length())
            .append(", playtime=")
            .append(metadata == null ? 0 : metadata.getPlaytime())
            .append(", archiveBytes=")
            .append(archiveFile == null || !archiveFile.exists() ? 0L : archiveFile.length())
            .append(", coverBytes=")
            .append(coverFile == null || !coverFile.exists() ? 0L : coverFile.length());
        return builder.toString();
    }

    @NonNull
    private String describeCloudSaveErrorCode(int code) {
        // Maps known cloud-save error codes to short hint labels, and any other code to "unknown".
        // The labels appear only inside error text.
        switch (code) {
            case -1:
                return "invalid_metadata";
            case 400000:
                return "invalid_file_size";
            case 400001:
                return "rate_limit";
            case 400002:
                return "archive_not_found";
            case 400003:
                return "archive_count_limit";
            case 400004:
                return "app_storage_limit";
            case 400005:
                return "account_storage_limit";
            case 400006:
                return "request_timeout";
            case 400007:
                return "too_many_concurrent_requests";
            case 400008:
                return "service_unavailable";
            case 400009:
                return "invalid_archive_name";
            default:
                return "unknown";
        }
    }

    @NonNull
    private String readArchiveUuid(@Nullable ArchiveData archive) {
        if (archive == null) {
            return "";
        }
        // Getter failures are swallowed, so the log line at the call site always gets a string.
        try {
            return safeTrim(archive.getUuid());
        } catch (Throwable ignored) {
            return "";
        }
    }

    @NonNull
    private File writeBase64ToTempFile(@NonNull String base64, @NonNull String prefix, @NonNull String suffix) throws Exception {
        // Base64.decode throws IllegalArgumentException on malformed input. Callers let that reach
        // their catch block, which rejects the call.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        // createTempFile gives each call a unique name in the app cache directory, so concurrent
        // saves do not overwrite each other's files.
        File file = File.createTempFile(prefix, suffix, getContext().getCacheDir());
        // try-with-resources closes the stream before the path is handed to the SDK.
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(bytes);
            stream.flush();
        }
        return file;
    }

    /**
     * A null file or a failed delete is ignored. The result of delete is not checked.
     */
    private void safeDeleteTempFile(@Nullable File file) {
        if (file == null) {
            return;
        }
        try {
            if (file.exists()) {
                file.delete();
            }
        } catch (Throwable ignored) {
        }
    }

    private JSObject toArchivePayload(@Nullable ArchiveData archive) {
        JSObject payload = new JSObject();
        if (archive == null) {
            return payload;
        }

        // Each key is tried with two getter names. A later getter that exists overwrites the
        // earlier one, so if both getUuid and getArchiveUUID exist, getArchiveUUID's value wins.
        putReflectiveString(payload, "uuid", archive, "getUuid");
        putReflectiveString(payload, "uuid", archive, "getArchiveUUID");
        putReflectiveString(payload, "name", archive, "getName");
        putReflectiveString(payload, "summary", archive, "getSummary");
        putReflectiveString(payload, "extra", archive, "getExtra");
        putReflectiveString(payload, "fileId", archive, "getFileId");
        putReflectiveString(payload, "fileId", archive, "getArchiveFileID");
        putReflectiveString(payload, "coverFileId", archive, "getCoverFileId");
        putReflectiveString(payload, "coverFileId", archive, "getArchiveCoverFileID");
        // Numeric fields go through putReflectiveLong, so numbers and numeric strings both end up
        // as long values.
        putReflectiveLong(payload, "playtime", archive, "getPlaytime");
        putReflectiveLong(payload, "createdAt", archive, "getCreatedAt");
        putReflectiveLong(payload, "createdAt", archive, "getCreatedTime");
        putReflectiveLong(payload, "updatedAt", archive, "getUpdatedAt");
        putReflectiveLong(payload, "updatedAt", archive, "getModifiedTime");
        putReflectiveLong(payload, "saveSize", archive, "getSaveSize");
        putReflectiveLong(payload, "coverSize", archive, "getCoverSize");
        return payload;
    }

    private Activity requireActivity(PluginCall call) {
        // Rejects the call itself when there is no activity. Callers only need to return on null.
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            call.reject("Activity is not available");
            return null;
        }
        return activity;
    }

    private String[] parseScopes(JSArray scopesArray) {
        // Blank entries are dropped after trimming. For example [" user ", "", "  "] gives
        // ["user"], and a list with only blank entries falls back to public_profile.
        if (scopesArray == null || scopesArray.length() == 0) {
            return new String[] { "public_profile" };
        }

        List<String> scopes = new ArrayList<>();
        for (int i = 0; i < scopesArray.length(); i++) {
            String scope = safeTrim(scopesArray.optString(i));
            if (!scope.isEmpty()) {
                scopes.add(scope);
            }
        }

        if (scopes.isEmpty()) {
            scopes.add("public_profile");
        }
        return scopes.toArray(new String[0]);
    }

    /**
     * Missing getters leave their keys out. complianceUserIdentifier is added only when a unionId
     * or openId resolves to a non-blank value.
     */
    private JSObject buildAccountPayload(@Nullable TapTapAccount account) {
        JSObject payload = new JSObject();
        boolean loggedIn = account != null;
        payload.put("loggedIn", loggedIn);
        if (!loggedIn) {
            return payload;
        }

        putReflectiveString(payload, "openId", account, "getOpenId");
        putReflectiveString(payload, "unionId", account, "getUnionId");
        putReflectiveString(payload, "name", account, "getName");
        putReflectiveString(payload, "avatar", account, "getAvatar");
        String complianceUserIdentifier = resolveComplianceUserIdentifier(account);
        if (!complianceUserIdentifier.isEmpty()) {
            payload.put("complianceUserIdentifier", complianceUserIdentifier);
        }
        return payload;
    }

    /**
     * Stores the untrimmed string form of the getter's result. A missing getter, a null result or
     * a null instance leaves the key unset.
     */
    private void putReflectiveString(JSObject payload, String key, Object instance, String methodName) {
        try {
            Method method = instance.getClass().getMethod(methodName);
            Object value = method.invoke(instance);
            if (value != null) {
                payload.put(key, String.valueOf(value));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * A Number is stored as its long value, and other values are parsed, so "1700" becomes 1700.
     * Text that cannot be parsed throws inside the try and leaves the key unset.
     */
    private void putReflectiveLong(JSObject payload, String key, Object instance, String methodName) {
        try {
            Method method = instance.getClass().getMethod(methodName);
            Object value = method.invoke(instance);
            if (value instanceof Number) {
                payload.put(key, ((Number) value).longValue());
            } else if (value != null) {
                payload.put(key, Long.parseLong(String.valueOf(value)));
            }
        } catch (Throwable ignored) {
        }
    }

    private String safeTrim(String value) {
        // Maps null to an empty string, so the isEmpty checks throughout need no separate null
        // test.
        return value == null ? "" : value.trim();
    }

    private String safeMessage(Throwable throwable) {
        // Falls back to toString when the message is null or empty, so the rejection text still
        // names the exception class.
        String message = throwable.getMessage();
        if (message == null || message.isEmpty()) {
            return throwable.toString();
        }
        return message;
    }

    private Exception toException(Throwable throwable) {
        // Exceptions pass through as they are, and Errors or other Throwables are wrapped so they
        // can be given to reject.
        if (throwable instanceof Exception) {
            return (Exception) throwable;
        }
        return new Exception(throwable);
    }

    private boolean isRestrictedComplianceCode(int code) {
        // Codes 500 and 1095, and any unlisted code, count as not restricted.
        return code == 1030
            || code == 1050
            || code == 1100
            || code == 1000
            || code == 1001
            || code == 9002
            || code == 1200;
    }

    /**
     * Gives every callback a no-op default, so each anonymous subclass overrides only the result
     * it expects plus onRequestError.
     */
    private abstract static class CloudSaveRequestAdapter implements TapCloudSaveRequestCallback {
        @Override
        public void onArchiveCreated(@Nullable ArchiveData archive) {
        }

        @Override
        public void onArchiveUpdated(@Nullable ArchiveData archive) {
        }

        @Override
        public void onArchiveDeleted(@Nullable ArchiveData archive) {
        }

        @Override
        public void onArchiveDataResult(@Nullable byte[] data) {
        }

        @Override
        public void onArchiveCoverResult(@Nullable byte[] data) {
        }

        @Override
        public void onArchiveListResult(@Nullable List<ArchiveData> archives) {
        }

        @Override
        public void onRequestError(int code, @Nullable String message) {
        }
    }
}
