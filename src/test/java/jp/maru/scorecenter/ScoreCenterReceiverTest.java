/*
 * Tests the receiver for MARU_SCORE_CENTER_SYNC broadcasts. A sync from another package stores
 * that package's token and answers with a MARU_SCORE_CENTER_FINISH broadcast naming it. A sync
 * naming this app stores nothing and sends no finish.
 */
package jp.maru.scorecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScoreCenterReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends a sync whose token is "token-from-" plus the package name, idles so the receivers run,
     * and returns every broadcast sent so far.
     */
    private List<Intent> sync(String packageName) {
        Intent intent = new Intent("MARU_SCORE_CENTER_SYNC");
        intent.putExtra("package", packageName);
        intent.putExtra("token", "token-from-" + packageName);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getBroadcastIntents();
    }

    @Test
    public void syncFromAnotherPackageStoresItsTokenAndAsksItToFinish() {
        List<Intent> sent = sync("com.example.other");

        assertEquals("token-from-com.example.other", new TokenStore(app).getToken());
        // The finish broadcast is the last one sent, after the sync itself.
        Intent finish = sent.get(sent.size() - 1);
        assertEquals("MARU_SCORE_CENTER_FINISH", finish.getAction());
        assertEquals("com.example.other", finish.getStringExtra("package"));
    }

    @Test
    public void syncNamingThisPackageChangesNothing() {
        List<Intent> sent = sync(app.getPackageName());

        // Robolectric gives each test a new application, so no token saved in another test can
        // show up here.
        assertEquals("", new TokenStore(app).getToken());
        assertTrue(sent.stream().noneMatch(i -> "MARU_SCORE_CENTER_FINISH".equals(i.getAction())));
    }
}
