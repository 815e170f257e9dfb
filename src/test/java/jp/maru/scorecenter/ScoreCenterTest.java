/*
 * Tests the ScoreCenter entry points. It covers posting a score to the server and the checks that
 * throw an Error for a wrong thread, no initialize, no INTERNET or bad arguments. It also covers
 * pending scores kept as per-board min and max in shared preferences until they can be sent, the
 * saved cache and log settings and how a new screen uses them, and the score service. Each test
 * starts from a freshly initialized ScoreCenter.
 */
package jp.maru.scorecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import scoreserver.ScoreServer;

@RunWith(RobolectricTestRunner.class)
public class ScoreCenterTest {
    private final ScoreServer server = SdkHost.server;
    private ScoreCenter center;

    @Before
    public void setUp() throws Exception {
        center = SdkHost.start();
    }

    private static String sentScores() {
        return SdkHost.sentParams("/user/score/insert");
    }

    private static SharedPreferences prefs(String name) {
        return SdkHost.app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static void assertError(Runnable call) {
        try {
            call.run();
            fail("no Error");
        } catch (Error expected) {
        }
    }

    @Test
    public void postScoreSendsTheBoardWithItsMinAndMax() {
        SdkHost.storeToken("tok");
        // With one score, min and max are the same value, so the board goes out as
        // stage1/1200/1200.
        center.postScore("1200", "stage1");
        SdkHost.idle();

        assertEquals(SdkHost.encrypted("tok", "jp.maru.scorecenter", "stage1/1200/1200"), sentScores());
    }

    @Test
    public void callsThrowErrorOffTheUiThreadBeforeInitializeWithoutInternetOrWithoutArguments()
            throws Exception {
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        // initialize is called off the UI thread, and the Error it throws is carried back to the
        // test thread for the assert.
        Thread other = new Thread(() -> {
            try {
                SdkHost.fresh().initialize(SdkHost.app());
            } catch (Throwable t) {
                thrown.set(t);
            }
        });
        other.start();
        other.join();
        assertTrue(thrown.get() instanceof Error);

        // Every public call on a center that was never initialized throws.
        ScoreCenter uninitialized = SdkHost.fresh();
        assertError(() -> uninitialized.postScore("1", "b"));
        assertError(() -> uninitialized.show());
        assertError(() -> uninitialized.hello());
        assertError(() -> uninitialized.setLogEnable(true));
        assertError(() -> uninitialized.setKeepViewCacheEnable(true));

        // Null or blank scores and null or empty board ids are rejected.
        assertError(() -> center.postScore(null, "b"));
        assertError(() -> center.postScore(" ", "b"));
        assertError(() -> center.postScore("1", null));
        assertError(() -> center.postScore("1", ""));

        // Once INTERNET is denied, even an initialized center throws on every call.
        shadowOf(SdkHost.app()).denyPermissions(Manifest.permission.INTERNET);
        assertError(() -> center.postScore("1", "b"));
        assertError(() -> center.show("b"));
        assertError(() -> center.hello());
        assertError(() -> center.setLogEnable(true));
        assertError(() -> center.setKeepViewCacheEnable(true));
    }

    @Test
    public void refusedOrLoggedOutScoresStayPendingWithTheLowestMinAndHighestMax() {
        // With no token yet, the score is not sent.
        center.postScore("1200", "stage1");
        SdkHost.idle();
        assertNull(sentScores());

        SdkHost.storeToken("tok");
        // While the insert is refused, the earlier 1200 and these three scores collapse to the
        // lowest value, 900, and the highest, 1500, in two preference files.
        server.refuse("/user/score/insert");
        center.postScore("900", "stage1");
        center.postScore("1500", "stage1");
        center.postScore("1000", "stage1");
        SdkHost.idle();
        assertEquals("900", prefs("jp.maru.scorecenter.score.min").getString("stage1", null));
        assertEquals("1500", prefs("jp.maru.scorecenter.score.max").getString("stage1", null));

        server.reset();
        // submitPending sends stage1/900/1500 and empties both preference files once the server
        // accepts it.
        PendingScore.submitPending(SdkHost.app(), "tok");
        assertEquals(SdkHost.encrypted("tok", "jp.maru.scorecenter", "stage1/900/1500"), sentScores());
        assertTrue(prefs("jp.maru.scorecenter.score.min").getAll().isEmpty());
        assertTrue(prefs("jp.maru.scorecenter.score.max").getAll().isEmpty());
    }

    /** Destroys a new screen and tells whether it cleared the WebView's cache. */
    private static boolean screenClearsCache() throws Exception {
        // Restarting builds a new ScoreCenter, which reads the saved settings before the screen
        // opens.
        SdkHost.start();
        ActivityController<ScoreCenterActivity> screen = SdkHost.open(null);
        WebView view = screen.get().webView;
        screen.destroy();
        return SdkHost.web(view).wasClearCacheCalled();
    }

    @Test
    public void keepViewCacheIsSavedAndTheScreenClearsTheCacheOnlyWhenItIsOff() throws Exception {
        // false is saved under isWebViewCacheEnable, so a destroyed screen clears the cache and a
        // restarted center reads the flag back as false.
        center.setKeepViewCacheEnable(false);
        SdkHost.idle();
        assertFalse(prefs("jp.maru.scorecenter.settings").getBoolean("isWebViewCacheEnable", true));
        assertTrue(screenClearsCache());
        assertFalse(ScoreCenter.getInstance().keepViewCacheEnabled);

        // After true is saved, a destroyed screen leaves the cache alone.
        ScoreCenter.getInstance().setKeepViewCacheEnable(true);
        SdkHost.idle();
        assertFalse(screenClearsCache());
    }

    @Test
    public void logEnableIsSavedAsGivenAndTheScreenTurnsLoggingOnFromIt() throws Exception {
        // The log flag is stored exactly as it was passed.
        center.setLogEnable(false);
        SdkHost.idle();
        assertFalse(prefs("jp.maru.scorecenter.settings").getBoolean("isLogEnable", true));

        center.setKeepViewCacheEnable(false);
        center.setLogEnable(true);
        SdkHost.idle();
        assertTrue(prefs("jp.maru.scorecenter.settings").getBoolean("isLogEnable", false));

        // A restart leaves Logger off, and opening the screen turns it on from the saved true.
        SdkHost.start();
        assertFalse(Logger.enabled);
        SdkHost.open(null);
        assertTrue(Logger.enabled);
    }

    /**
     * Builds the service with the intent and calls onHandleIntent directly, so the work runs on
     * the test thread.
     */
    private void syncScores(String token) {
        Intent intent = new Intent("MARU_SCORE_CENTER_SCORE").putExtra("token", token);
        Robolectric.buildService(ScoreCenterService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void scoreServiceSendsThePendingMinAndMaxOfTheScoreCenterApps() {
        SdkHost.pending("stage1", "10", "90");

        // An empty token sends nothing; with a token, the pending min and max go out as
        // stage1/10/90.
        syncScores("");
        assertNull(sentScores());

        syncScores("tok");
        assertEquals(SdkHost.encrypted("tok", "jp.maru.scorecenter", "stage1/10/90"), sentScores());
    }
}
