/*
 * Runs a whole game session under Robolectric. It starts the local score server, stores a player
 * token, initializes ScoreCenter, posts a score and opens the stage1 board screen. It then waits
 * for the screen's page post and prints the requests the server received and the URL the screen
 * posted to. The scenario asserts nothing; it only prints.
 */
package jp.maru.scorecenter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import scoreserver.ScoreServer;

/**
 * The start: a game that embeds the SDK, with Robolectric as its host and the stand-in of the
 * score center server. Run it with: mvn -B -q test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    @Test
    public void play() throws Exception {
        ScoreServer server = ScoreServer.start();
        Application game = RuntimeEnvironment.getApplication();
        // ScoreCenter calls throw an Error when INTERNET is denied, so the permission is granted
        // before initialize.
        shadowOf(game).grantPermissions(Manifest.permission.INTERNET);

        // A login has left a token.
        TokenStore store = new TokenStore(game);
        store.setToken("token-of-the-player");
        // The token is saved before initialize, so the score post finds a logged-in player instead
        // of leaving the score pending.
        store.saveToken();

        ScoreCenter scoreCenter = ScoreCenter.getInstance();
        scoreCenter.initialize(game);
        scoreCenter.postScore("1200", "stage1");
        scoreCenter.show("stage1");
        // Idling the main looper runs the posted work, which queues the activity start that show
        // asked for.
        shadowOf(Looper.getMainLooper()).idle();

        // Android starts the screen that show() asked for.
        ScoreCenterActivity screen = Robolectric.buildActivity(ScoreCenterActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        RecordingWebView web = Shadow.extract(screen.webView);
        // Polls up to 500 times at 10 ms each, about 5 seconds in all, idling the looper each time
        // until the screen has posted its page.
        for (int i = 0; i < 500 && web.postedUrl == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        for (ScoreServer.Request request : server.requests()) {
            System.out.println("server received: " + request);
        }
        System.out.println("screen posted to: " + web.postedUrl);
    }
}
