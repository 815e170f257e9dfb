/*
 * Drives the SDK's session handling under Robolectric against the in-process ScoreServer: logging
 * in through the WebView's login page, greeting the player, logging out, and passing the token to
 * and from other installed apps by broadcast. Each test starts from SdkHost.start() and an empty
 * cookie jar, so a session exists only after loginPageLeavesASession plants the cookie that the
 * server's request-token and logout paths read. Queued SDK work runs only when SdkHost.idle() is
 * called. Services are not run by themselves, so runStartedService takes a started intent and
 * calls onHandleIntent directly. Broadcasts are read back from the shadow application.
 */
package jp.maru.scorecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import scoreserver.ScoreServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Toast text the tests expect whenever no token is stored or get-name fails.
     */
    private static final String NOT_LOGGED_IN = "スコアセンターにログインされていません。";
    private final ScoreServer server = SdkHost.server;
    /**
     * Login URL on the stub server; the client still answers it by loading my page on
     * ApiEndpoints.BASE_URL.
     */
    private final String login = server.baseUrl() + "/login";
    private ScoreCenter center;

    @Before
    public void setUp() throws Exception {
        center = SdkHost.start();
        // Clears cookies left by an earlier test, so every session here begins only when a test
        // plants one.
        CookieManager.getInstance().removeAllCookie();
    }

    private static void loginPageLeavesASession() {
        // The only session cookie the tests use; the server ends it on logout and refuses
        // request-token for it afterwards.
        CookieManager.getInstance().setCookie(ApiEndpoints.BASE_URL, "session=abc");
    }

    private static String token() {
        // Reads through a new TokenStore, so the assertion checks the stored value; an empty
        // string means no token.
        return new TokenStore(SdkHost.app()).getToken();
    }

    private static Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(SdkHost.app()).getBroadcastIntents();
        Intent found = null;
        for (Intent intent : sent) {
            // Keeps scanning to the end so the newest matching intent wins; null when none
            // matches.
            found = action.equals(intent.getAction()) ? intent : found;
        }
        return found;
    }

    /** The SYNC broadcasts that a receiver in another installed app hears. */
    private static List<Intent> overheard(String packageName, String... granted) throws Exception {
        // Installs the package as a score center app, granting only the permissions passed;
        // without the SYNC permission its receiver hears nothing.
        install(packageName, true, granted);
        List<Intent> heard = new ArrayList<>();
        SdkHost.app().createPackageContext(packageName, 0).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("MARU_SCORE_CENTER_SYNC"));
        // The list fills as broadcasts are delivered, so it is read only after SdkHost.idle().
        return heard;
    }

    /** Runs the service as Android would on the intent that was started last. */
    private static void runStartedService(String action) {
        Intent intent = shadowOf(SdkHost.app()).getNextStartedService();
        // Fails the test when the popped intent carries another action.
        assertEquals(action, intent.getAction());
        // Creates the service with the intent and calls onHandleIntent on the test thread; the
        // following idle lets posted work such as toasts run.
        Robolectric.buildService(ScoreCenterService.class, intent).create().get().onHandleIntent(intent);
        SdkHost.idle();
    }

    @Test
    public void aLoginPageStoresTheSessionsTokenSyncsItSendsScoresGreetsAndShowsMyPage() throws Exception {
        ScoreCenterActivity screen = SdkHost.open(null).get();
        WebView view = screen.webView;
        WebViewClient client = SdkHost.web(view).getWebViewClient();
        // Queues a score whose three values are sent after login as the encrypted params text
        // "stage1/10/90".
        SdkHost.pending("stage1", "10", "90");
        List<Intent> otherGame = overheard("com.example.game", "jp.maru.scorecenter.permission.SYNC");
        List<Intent> otherApp = overheard("com.example.other");
        String myPage = ScoreWebViewClient.appendDeviceParams(ApiEndpoints.BASE_URL + "/user/me/index");

        // With no session cookie, the login page gets no token, yet the view still moves to my
        // page.
        client.shouldOverrideUrlLoading(view, login);
        SdkHost.idle();
        assertEquals("", token());
        assertEquals(myPage, SdkHost.web(view).getLastLoadedUrl());

        loginPageLeavesASession();
        // With the cookie, the server issues its first token, "token1", because its counter starts
        // at zero after reset.
        client.shouldOverrideUrlLoading(view, login);
        SdkHost.idle();
        assertEquals("session=abc", server.last("/user/account/request-token").cookie);
        assertEquals("token1", token());
        // The same token reaches this app's own SYNC broadcast and the receiver of the app holding
        // the SYNC permission, but not the app without it.
        assertEquals("token1", lastBroadcast("MARU_SCORE_CENTER_SYNC").getStringExtra("token"));
        assertEquals("token1", otherGame.get(0).getStringExtra("token"));
        assertTrue(otherApp.isEmpty());
        assertEquals(SdkHost.encrypted("token1", "jp.maru.scorecenter", "stage1/10/90"),
                SdkHost.sentParams("/user/score/insert"));
        // Login also starts the name service, which greets the player.
        assertEquals("MARU_SCORE_CENTER_NAME", shadowOf(SdkHost.app()).getNextStartedService().getAction());
        assertEquals(myPage, SdkHost.web(view).getLastLoadedUrl());

        // A login page that merely starts loading also requests a token; the server's counter
        // makes it "token2".
        client.onPageStarted(view, login, null);
        SdkHost.idle();
        assertEquals("token2", token());
    }

    @Test
    public void helloGreetsByTheServersNameOrSaysNoOneIsLoggedIn() {
        // Without a token, hello toasts at once and starts no service, so idling alone shows the
        // message.
        center.hello();
        SdkHost.idle();
        assertEquals(NOT_LOGGED_IN, ShadowToast.getTextOfLatestToast());

        SdkHost.storeToken("tok");
        server.accountName = "はなこ";
        center.hello();
        // With a token, hello starts the name service; running it calls get-name and greets with
        // the server's accountName.
        runStartedService("MARU_SCORE_CENTER_NAME");
        assertEquals("こんにちは。はなこさん。", ShadowToast.getTextOfLatestToast());

        server.refuse("/user/account/get-name");
        // A 500 from get-name gives the not-logged-in toast instead of a greeting.
        center.hello();
        runStartedService("MARU_SCORE_CENTER_NAME");
        assertEquals(NOT_LOGGED_IN, ShadowToast.getTextOfLatestToast());
    }

    private static ScoreCenterActivity askToLogOut() {
        ScoreCenterActivity screen = SdkHost.open(null).get();
        SdkHost.web(screen.webView).getWebViewClient().shouldOverrideUrlLoading(screen.webView, "app://action/logout");
        return screen;
    }

    @Test
    public void logoutEndsTheSessionWhenConfirmed() {
        SdkHost.storeToken("tok");
        loginPageLeavesASession();
        ScoreCenterActivity screen = askToLogOut();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Cancelling closes the dialog and leaves the stored token untouched.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        SdkHost.idle();
        assertFalse(confirm.isShowing());
        assertEquals("tok", token());

        screen = askToLogOut();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SdkHost.idle();
        assertEquals("session=abc", server.last("/user/auth/logout").cookie);
        assertEquals("", token());
        assertEquals("", lastBroadcast("MARU_SCORE_CENTER_SYNC").getStringExtra("token"));
        assertTrue(screen.isFinishing());
        assertEquals("ログアウトしました。", ShadowToast.getTextOfLatestToast());

        // With no session cookie left, a confirmed logout keeps the screen open and shows a
        // different toast.
        CookieManager.getInstance().removeAllCookie();
        screen = askToLogOut();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SdkHost.idle();
        assertFalse(screen.isFinishing());
        assertEquals("アクセスできません", ShadowToast.getTextOfLatestToast());
    }

    private static void install(String packageName, boolean scoreCenterApp, String... granted) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Every requested permission is flagged as granted, so the list passed in is exactly what
        // the app holds.
        info.requestedPermissions = granted;
        info.requestedPermissionsFlags = new int[granted.length];
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = new Bundle();
        // This metadata flag is what separates score center apps from other packages in the
        // welcome test.
        info.applicationInfo.metaData.putBoolean("maru-scorecenter_app", scoreCenterApp);
        shadowOf(SdkHost.app().getPackageManager()).installPackage(info);
    }

    private static Intent greet(String packageName) {
        // Robolectric registers the manifest's receivers without their data schemes, so that an
        // intent with data reaches none: it is handed to the receiver registered for the action.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
        for (ShadowApplication.Wrapper wrapper : shadowOf(SdkHost.app()).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(Intent.ACTION_PACKAGE_ADDED)) {
                wrapper.getBroadcastReceiver().onReceive(SdkHost.app(), added);
            }
        }
        // The package-added receiver starts the greeting service, which is run here; its reply, if
        // any, uses an action prefixed with the package name.
        runStartedService("MARU_SCORE_CENTER_GREETING");
        return lastBroadcast(packageName + ".MARU_SCORE_CENTER_WELCOME");
    }

    @Test
    public void anAddedScoreCenterAppIsWelcomedWithTheToken() {
        SdkHost.storeToken("tok");
        install("com.example.game", true);
        install("com.example.other", false);

        Intent welcome = greet("com.example.game");
        // The welcome is addressed to the new package and carries the stored token and its
        // timestamp.
        assertEquals("com.example.game", welcome.getPackage());
        assertEquals("com.example.game", welcome.getStringExtra("target"));
        assertEquals("tok", welcome.getStringExtra("token"));
        assertEquals(new TokenStore(SdkHost.app()).getTimestamp(), welcome.getStringExtra("timestamp"));

        // A package not flagged as a score center app gets no welcome, so lastBroadcast finds
        // none.
        assertNull(greet("com.example.other"));
    }

    private static void welcome(String target, long timestamp) {
        Intent intent = new Intent("jp.maru.scorecenter.MARU_SCORE_CENTER_WELCOME");
        // The timestamp travels as decimal text, matching TokenStore.getTimestamp().
        intent.putExtra("target", target).putExtra("token", "shared").putExtra("timestamp", "" + timestamp);
        SdkHost.app().sendBroadcast(intent);
        SdkHost.idle();
    }

    @Test
    public void aNewerWelcomeToThisAppStoresItsTokenAndGreets() {
        SdkHost.storeToken("tok");
        long stored = Long.parseLong(new TokenStore(SdkHost.app()).getTimestamp());
        // With stored timestamp T, a welcome stamped T-1 for this app is ignored.
        welcome("jp.maru.scorecenter", stored - 1);
        // A welcome stamped T+1000 but aimed at another package is ignored as well.
        welcome("com.example.other", stored + 1000);
        assertEquals("tok", token());
        // Neither welcome changed the token or started the name service.
        assertNull(shadowOf(SdkHost.app()).getNextStartedService());

        // A newer welcome aimed at this package replaces the token and starts the name service to
        // greet.
        welcome("jp.maru.scorecenter", stored + 1000);
        assertEquals("shared", token());
        assertEquals("MARU_SCORE_CENTER_NAME", shadowOf(SdkHost.app()).getNextStartedService().getAction());
    }
}
