/*
 * Drives the TapSdk plugin through the bridge. It covers init with its consent and credential
 * checks, login and logout with TapDB user syncing, compliance startup and payment limits, the
 * review, leaderboard and achievement screens, and the browser fallback for links. It also covers
 * score and achievement submissions, cloud-save archives, and SDK re-init with callback clean-up.
 * A fresh activity is launched before each test, and a test that depends on sign-in or compliance
 * state first calls init, login, logout or exitCompliance. Results are read from resolved data,
 * rejection messages and the last log line for a tag.
 */
package com.garritia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.WindowInsets;

import com.taptap.sdk.cloudsave.TapTapCloudSave;
import com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback;
import com.taptap.sdk.compliance.TapTapCompliance;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

/**
 * The TapTap stand-in keeps its state in static fields, which live on from test to test: each test
 * sets up the sign-in and compliance state it needs, and every activity is destroyed after it.
 */
@RunWith(RobolectricTestRunner.class)
public class TapSdkPluginTest {
    /**
     * Options that pass the consent and credential checks without naming a region, which init then
     * reports as CN.
     */
    private static final String INIT = "{clientId: 'client', clientToken: 'token', privacyConsentAccepted: true}";
    private GameApp app;

    @Before
    public void launch() {
        app = GameApp.launch();
    }

    @After
    public void close() {
        // The last test closes the activity itself and nulls app, so close is skipped there.
        if (app != null) {
            app.close();
        }
    }

    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Gives an empty string when nothing was logged under the tag, so tests can compare
        // without a null check.
        return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private String[] tempFiles() {
        // Lists cache files whose names start with tap_; the cloud-save tests expect none to be
        // left after a create or a failed update.
        return app.activity.getCacheDir().list((dir, name) -> name.startsWith("tap_"));
    }

    @Test
    public void initNeedsConsentAndCredentialsAndReportsTheRegion() throws Exception {
        assertEquals("TapTap SDK init requires accepted privacy consent",
            app.rejected("TapSdk", "init", "{clientId: 'client', clientToken: 'token'}"));
        assertEquals("clientId and clientToken are required",
            app.rejected("TapSdk", "init", "{clientId: ' ', clientToken: 'token', privacyConsentAccepted: true}"));

        JSONObject global = app.resolved("TapSdk", "init",
            "{clientId: 'client', clientToken: 'token', privacyConsentAccepted: true, region: 'global', showSwitchAccount: false}");
        assertTrue(global.getBoolean("initialized"));
        assertEquals("GLOBAL", global.getString("region"));
        assertFalse(global.getBoolean("showSwitchAccount"));
        // Region 'global' reaches the SDK log as region=1 and the default as region=0, while the
        // answer names them GLOBAL and CN.
        assertTrue(lastLog("TapTapSdk"), lastLog("TapTapSdk").contains("region=1"));
        assertEquals("CN", app.resolved("TapSdk", "init", INIT).getString("region"));
        assertTrue(lastLog("TapTapSdk"), lastLog("TapTapSdk").contains("region=0"));
    }

    @Test
    public void loginKeepsTheAccountAndTheTapDbUserUntilLogout() throws Exception {
        app.resolved("TapSdk", "init", INIT);
        // The blank scope in the list does not make login fail.
        JSONObject account = app.resolved("TapSdk", "login", "{scopes: [' ', 'public_profile']}");
        assertTrue(account.getBoolean("loggedIn"));
        String openId = account.getString("openId");
        // The compliance identifier is the unionId, which startupCompliance later uses as the
        // current user.
        assertEquals(account.getString("unionId"), account.getString("complianceUserIdentifier"));
        assertEquals("TapDB user synced(login): " + openId, lastLog("TapSdkPlugin"));
        assertEquals(openId, app.resolved("TapSdk", "getCurrentAccount", "{}").getString("openId"));

        assertTrue(app.resolved("TapSdk", "logout", "{}").getBoolean("loggedOut"));
        assertEquals("TapDB user cleared(logout)", lastLog("TapSdkPlugin"));
        assertFalse(app.resolved("TapSdk", "getCurrentAccount", "{}").getBoolean("loggedIn"));
    }

    @Test
    public void complianceStartsForTheLoggedInPlayerAndTellsItsListeners() throws Exception {
        app.resolved("TapSdk", "init", INIT);
        // Logging out first makes the rejection below independent of any login left in the static
        // state by an earlier test.
        app.resolved("TapSdk", "logout", "{}");
        assertEquals("TapTap compliance startup requires a logged-in Tap account with unionId/openId",
            app.rejected("TapSdk", "startupCompliance", "{}"));
        String unionId = app.resolved("TapSdk", "login", "{}").getString("unionId");

        JSONObject started = app.resolved("TapSdk", "startupCompliance", "{}");
        assertTrue(started.getBoolean("started"));
        assertTrue(started.getBoolean("ready"));
        assertEquals(unionId, started.getString("currentUserIdentifier"));
        JSONObject status = app.resolved("TapSdk", "getComplianceStatus", "{}");
        // The status keeps the last event code and age range from the compliance start.
        assertEquals(500, status.getInt("lastCode"));
        assertEquals(18, status.getInt("ageRange"));
        // The event came before any listener, so it was kept for the first one.
        JSONObject event = app.resolved("TapSdk", "addListener", "{eventName: 'tapComplianceEvent'}");
        assertEquals(500, event.getInt("code"));
        assertTrue(event.getBoolean("ready"));
        assertFalse(event.getBoolean("restricted"));

        assertTrue(app.resolved("TapSdk", "exitCompliance", "{}").getBoolean("exited"));
        status = app.resolved("TapSdk", "getComplianceStatus", "{}");
        assertFalse(status.getBoolean("ready"));
        assertFalse(status.has("lastCode"));
        assertEquals(-1, status.getInt("ageRange"));
        // Logging out leaves no signed-in account for later tests sharing the static state.
        app.resolved("TapSdk", "logout", "{}");
    }

    @Test
    public void paymentsNeedAPositiveAmountAndAStartedPlayer() throws Exception {
        app.resolved("TapSdk", "init", INIT);
        // Exiting compliance first ensures no player is started, so the 600 check below is refused
        // for that reason.
        app.resolved("TapSdk", "exitCompliance", "{}");
        assertEquals("amount must be a positive integer", app.rejected("TapSdk", "checkPaymentLimit", "{amount: 0}"));
        // 0 is not positive and 2.5 is not an integer, so both are refused with the same message.
        assertEquals("amount must be a positive integer", app.rejected("TapSdk", "submitPayment", "{amount: 2.5}"));
        String refused = app.rejected("TapSdk", "checkPaymentLimit", "{amount: 600}");
        assertTrue(refused, refused.startsWith("TapTap compliance payment limit check failed: "));

        // A nanoTime-based identifier makes a new player on every run, so the payment total starts
        // empty despite the static state.
        app.resolved("TapSdk", "startupCompliance", "{userIdentifier: 'payer-" + System.nanoTime() + "'}");
        JSONObject limit = app.resolved("TapSdk", "checkPaymentLimit", "{amount: 600}");
        assertTrue(limit.getBoolean("allowed"));
        assertTrue(limit.has("title"));
        assertEquals("600", app.resolved("TapSdk", "submitPayment", "{amount: 600}").getString("raw"));
        // Payments add up per player: 600 and then 100 give a raw total of 700.
        assertEquals("700", app.resolved("TapSdk", "submitPayment", "{amount: 100}").getString("raw"));
        app.resolved("TapSdk", "exitCompliance", "{}");
    }

    @Test
    public void reviewLeaderboardAndAchievementScreensOpen() throws Exception {
        assertTrue(app.resolved("TapSdk", "openReview", "{}").getBoolean("opened"));
        assertTrue(app.resolved("TapSdk", "showAchievements", "{}").getBoolean("opened"));
        assertEquals("leaderboardId is required", app.rejected("TapSdk", "openLeaderboard", "{collection: 'public'}"));

        // A blank collection falls back to public, as the log line shows.
        assertTrue(app.resolved("TapSdk", "openLeaderboard", "{leaderboardId: 'weekly', collection: ' '}").getBoolean("opened"));
        assertEquals("leaderboard screen opened: weekly (public)", lastLog("TapTapLeaderboard"));
        // The system bars come back for the leaderboard screen.
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        assertEquals(bars, app.activity.getWindow().getInsetsController().getRequestedVisibleTypes() & bars);
    }

    @Test
    public void repUrlFallsBackToTheSystemBrowser() throws Exception {
        assertEquals("openUrl is required and must start with http:// or https://",
            app.rejected("TapSdk", "openRepUrl", "{openUrl: 'ftp://example.com/rep'}"));

        // The link may come as url instead of openUrl and is trimmed before use; it opens through
        // an ACTION_VIEW intent, reported as system_browser.
        JSONObject opened = app.resolved("TapSdk", "openRepUrl", "{url: ' https://example.com/rep '}");
        assertEquals("system_browser", opened.getString("via"));
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/rep", intent.getDataString());
    }

    @Test
    public void scoresAndAchievementsNeedTheirIds() throws Exception {
        // Only the first item has both a leaderboardId and a usable score, '12' given as a string;
        // the others are skipped and the call still succeeds.
        assertTrue(app.resolved("TapSdk", "submitScores",
            "{scores: [{leaderboardId: 'weekly', score: '12'}, {leaderboardId: 'weekly'}, {score: 3}, 'bad']}").getBoolean("success"));
        // Every item fails here, one on a blank id and one on a score that is not a number, so the
        // whole call is rejected.
        assertEquals("No valid score item found. Each item needs leaderboardId and score",
            app.rejected("TapSdk", "submitScores", "{scores: [{leaderboardId: ' ', score: 1}, {leaderboardId: 'a', score: 'many'}]}"));
        assertEquals("scores is required and must be a non-empty array", app.rejected("TapSdk", "submitScores", "{scores: []}"));

        assertTrue(app.resolved("TapSdk", "unlockAchievement", "{achievementId: 'first_win'}").getBoolean("requested"));
        // A negative steps value is still accepted as a request.
        assertTrue(app.resolved("TapSdk", "incrementAchievement", "{achievementId: 'collector', steps: -3}").getBoolean("requested"));
        assertEquals("achievementId is required", app.rejected("TapSdk", "incrementAchievement", "{achievementId: ' '}"));
    }

    /**
     * Searches the whole archive list by uuid and returns null when the archive is absent, which
     * the delete test uses to confirm removal.
     */
    private JSONObject findArchive(String uuid) throws Exception {
        JSONArray archives = app.resolved("TapSdk", "getArchiveList", "{}").getJSONArray("archives");
        for (int i = 0; i < archives.length(); i++) {
            if (archives.getJSONObject(i).getString("uuid").equals(uuid)) {
                return archives.getJSONObject(i);
            }
        }
        return null;
    }

    private String archiveData(JSONObject archive) throws Exception {
        // Reads an archive's data back as base64, which needs both its uuid and its fileId.
        return app.resolved("TapSdk", "getArchiveData", "{archiveUuid: '" + archive.getString("uuid")
            + "', archiveFileId: '" + archive.getString("fileId") + "'}").getString("data");
    }

    @Test
    public void cloudSaveCreatesListsReadsUpdatesAndDeletesArchives() throws Exception {
        // A playtime of 5000000000 is above Integer.MAX_VALUE and comes back capped at it; the
        // sizes are decoded byte counts, 8 for 'save one' and 5 for 'cover'.
        JSONObject created = app.resolved("TapSdk", "createArchive", "{name: 'slot1', summary: 'Day 3', playtime: 5000000000, "
            + "archiveData: '" + base64("save one") + "', coverData: '" + base64("cover") + "'}");
        String uuid = created.getString("uuid");
        // With no extra given, the archive gets 'bundle_v2'.
        assertEquals("bundle_v2", created.getString("extra"));
        assertEquals(Integer.MAX_VALUE, created.getLong("playtime"));
        assertEquals(8, created.getLong("saveSize"));
        assertEquals(5, created.getLong("coverSize"));
        assertEquals(0, tempFiles().length);
        assertEquals("Day 3", findArchive(uuid).getString("summary"));
        assertEquals(base64("save one"), archiveData(created));

        JSONObject updated = app.resolved("TapSdk", "updateArchive", "{archiveUuid: '" + uuid
            + "', name: 'slot1', summary: 'Day 4', archiveData: '" + base64("save two") + "'}");
        assertEquals(uuid, updated.getString("uuid"));
        assertEquals("Day 4", updated.getString("summary"));
        assertEquals(base64("save two"), archiveData(updated));

        assertTrue(app.resolved("TapSdk", "deleteArchive", "{archiveUuid: '" + uuid + "'}").getBoolean("deleted"));
        assertEquals(null, findArchive(uuid));
        // Deleting the same uuid a second time fails with code 400002.
        String gone = app.rejected("TapSdk", "deleteArchive", "{archiveUuid: '" + uuid + "'}");
        assertTrue(gone, gone.startsWith("Delete archive failed: code=400002, message="));
    }

    @Test
    public void cloudSaveErrorsCarryTheCodeHintAndSizes() throws Exception {
        assertEquals("name, summary and archiveData are required",
            app.rejected("TapSdk", "createArchive", "{name: 'slot1', summary: 'Day 1'}"));
        // A single 'A' is not valid base64, so decoding fails and the error is reported as an
        // invoke failure.
        String badData = app.rejected("TapSdk", "createArchive", "{name: 'slot1', summary: 'Day 1', archiveData: 'A'}");
        assertTrue(badData, badData.startsWith("Create archive invoke failed: "));

        String error = app.rejected("TapSdk", "updateArchive", "{archiveUuid: 'missing', name: 'slot9', summary: 'abc', "
            + "extra: 'e', playtime: -4, archiveData: '" + base64("1234") + "', coverData: '" + base64("12") + "'}");
        assertTrue(error, error.startsWith("Update archive failed: code=400002, message="));
        // The message lists what was sent: playtime -4 clamped to 0, summary 'abc' with length 3,
        // and decoded data and cover of 4 and 2 bytes.
        assertTrue(error, error.endsWith(", hint=archive_not_found, name=slot9, summaryLength=3, extraLength=1, "
            + "playtime=0, archiveBytes=4, coverBytes=2"));
        // The cache files are removed even though the update failed.
        assertEquals(0, tempFiles().length);
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> registered(Class<?> sdk, String fieldName) throws Exception {
        Field field = sdk.getDeclaredField(fieldName);
        field.setAccessible(true);
        return (List<T>) field.get(null);
    }

    @Test
    public void status300002ReinitialisesTheSdkAndDestroyUnregistersTheCallbacks() throws Exception {
        app.resolved("TapSdk", "init", INIT);
        // Calling init twice must still leave exactly one compliance callback and one cloud-save
        // callback.
        app.resolved("TapSdk", "init", INIT);
        List<Object> complianceCallbacks = registered(TapTapCompliance.class, "callbacks");
        List<TapCloudSaveCallback> cloudSaveCallbacks = registered(TapTapCloudSave.class, "statusCallbacks");
        assertEquals(1, complianceCallbacks.size());
        assertEquals(1, cloudSaveCallbacks.size());

        // Clearing the log lets the empty-string check below show that code 300001 logged nothing.
        ShadowLog.clear();
        cloudSaveCallbacks.get(0).onResult(300001);
        assertEquals("", lastLog("TapTapSdk"));
        cloudSaveCallbacks.get(0).onResult(300002);
        // The re-init is posted to the main looper, so it only runs once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastLog("TapTapSdk"), lastLog("TapTapSdk").contains("clientId=client"));
        assertEquals("TapTap SDK reinitialized after cloud save code=300002", lastLog("TapSdkPlugin"));
        // Re-initialising does not register a second compliance callback.
        assertEquals(1, complianceCallbacks.size());

        // Closing destroys the activity, which empties both lists; app is then nulled so the
        // @After hook does not close it again.
        app.close();
        assertTrue(complianceCallbacks.isEmpty());
        assertTrue(cloudSaveCallbacks.isEmpty());
        app = null;
    }
}
