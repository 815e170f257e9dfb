/*
 * Shared setup for the tests. It holds one local score server, started when the class first loads,
 * and helpers that reset that server and the ScoreCenter singleton. Other helpers store tokens and
 * pending scores, encrypt expected params, read what the server received, idle the main looper and
 * open the score screen from the Intent that show() starts.
 */
package jp.maru.scorecenter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import scoreserver.ScoreServer;

/** The host's part in the tests: the stand-in server, the permission, a fresh ScoreCenter. */
final class SdkHost {
    /**
     * Started in the static block; a start failure becomes an AssertionError, so the class fails
     * to load.
     */
    static final ScoreServer server;

    static {
        try {
            server = ScoreServer.start();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants INTERNET, runs AsyncTasks where they are started, and makes a new ScoreCenter. */
    static ScoreCenter fresh() throws Exception {
        // Requests reach this server only when BASE_URL matches its URL, so setup stops at once on
        // a mismatch.
        if (!ApiEndpoints.BASE_URL.equals(server.baseUrl())) {
            throw new AssertionError("ApiEndpoints was read before the stand-in started");
        }
        server.reset();
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET);
        // Runs AsyncTask work on the calling thread, so doInBackground finishes before execute
        // returns, while onPostExecute still waits for the looper to idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Clears the private static instance by reflection, so getInstance builds a new,
        // uninitialized center.
        Field instance = ScoreCenter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return ScoreCenter.getInstance();
    }

    /** A new ScoreCenter, initialized as a game does. */
    static ScoreCenter start() throws Exception {
        ScoreCenter center = fresh();
        center.initialize(app());
        return center;
    }

    static void storeToken(String token) {
        TokenStore store = new TokenStore(app());
        store.setToken(token);
        store.saveToken();
    }

    /** A score left pending in the prefs, as PendingScore leaves it. */
    static void pending(String board, String min, String max) {
        // commit() writes at once, so the values are there before the code under test reads them.
        app().getSharedPreferences("jp.maru.scorecenter.score.min", Context.MODE_PRIVATE).edit().putString(board, min).commit();
        app().getSharedPreferences("jp.maru.scorecenter.score.max", Context.MODE_PRIVATE).edit().putString(board, max).commit();
    }

    /**
     * Encrypts the values in the given order with the SDK's encryptor, giving the exact params a
     * request should carry.
     */
    static String encrypted(String... params) {
        return ParamEncryptor.encryptParams(Arrays.asList(params));
    }

    /** The params of the last request that the stand-in received on the path, or null. */
    static String sentParams(String path) {
        ScoreServer.Request request = server.last(path);
        return request == null ? null : request.fields.get("params");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen as Android starts it from the Intent that ScoreCenter.show(boardId) makes. */
    static ActivityController<ScoreCenterActivity> open(String boardId) {
        // show queues an activity start and idling runs it. The started Intent then builds the
        // activity through setup, from create to resume, and a second idle lets its first post
        // finish.
        ScoreCenter.getInstance().show(boardId);
        idle();
        Intent started = shadowOf(app()).getNextStartedActivity();
        ActivityController<ScoreCenterActivity> screen =
                Robolectric.buildActivity(ScoreCenterActivity.class, started).setup();
        idle();
        return screen;
    }

    /**
     * Returns the RecordingWebView shadow behind a real WebView.
     */
    static RecordingWebView web(WebView view) {
        return Shadow.extract(view);
    }
}
