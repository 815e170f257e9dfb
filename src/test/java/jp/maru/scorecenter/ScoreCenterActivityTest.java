/*
 * Tests the score screen activity under Robolectric. It covers the first post to the ranking or
 * mode page, which links the WebView client takes over, the title check after each page load,
 * state across recreation, load errors with retry, the back key, popup windows, form resubmission
 * and the finish broadcast. setUp starts a fresh ScoreCenter with token tok and opens board
 * stage1, and open() repoints the fields whenever the activity is replaced.
 */
package jp.maru.scorecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScoreCenterActivityTest {
    /**
     * A page on the local server, used as a link that stays inside the server.
     */
    private final String me = SdkHost.server.baseUrl() + "/user/me/index";
    private ActivityController<ScoreCenterActivity> controller;
    private ScoreCenterActivity screen;
    private WebView view;
    private RecordingWebView web;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        SdkHost.start();
        SdkHost.storeToken("tok");
        open(controller = SdkHost.open("stage1"));
    }

    /**
     * Refreshes the screen, view, shadow and client from a controller. This is needed after
     * recreate() replaces the activity.
     */
    private void open(ActivityController<ScoreCenterActivity> opened) {
        screen = opened.get();
        view = screen.webView;
        web = SdkHost.web(view);
        client = web.getWebViewClient();
    }

    /**
     * Opens a new screen for the board and returns its first post as the URL, a space, and the
     * body.
     */
    private static String posted(String boardId) {
        RecordingWebView web = SdkHost.web(SdkHost.open(boardId).get().webView);
        return web.postedUrl + " " + new String(web.postedData);
    }

    /**
     * Builds the expected first post: the package, board, default locale, SDK level and token,
     * encrypted in that order.
     */
    private static String expected(String path, String board) {
        return ApiEndpoints.BASE_URL + path + " params=" + SdkHost.encrypted("jp.maru.scorecenter", board,
                Locale.getDefault().toString(), String.valueOf(Build.VERSION.SDK_INT), "tok");
    }

    /**
     * Sets the title the shadow will return, fires onPageFinished so the activity checks it, and
     * idles.
     */
    private void finished(String title) {
        web.title = title;
        client.onPageFinished(view, view.getUrl());
        SdkHost.idle();
    }

    @Test
    public void opensTheBoardsRankingOrWithoutABoardTheModePageAfterSendingPendingScores() {
        // The pending score is sent to score/insert as board/min/max, here b/5/7, before the
        // screen posts. A null board goes to the mode page with an empty board value.
        SdkHost.pending("b", "5", "7");
        assertEquals(expected("/user/game/ranking", "stage1"), posted("stage1"));
        assertEquals(SdkHost.encrypted("tok", "jp.maru.scorecenter", "b/5/7"), SdkHost.sentParams("/user/score/insert"));
        assertEquals(expected("/user/game/mode", ""), posted(null));
    }

    @Test
    public void linksOutsideTheServerOpenInABrowserAndServerPagesLoadWithTheDevice() {
        // Links to other hosts are consumed and opened with ACTION_VIEW, and nothing loads in the
        // WebView.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://elsewhere.example/page"));
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://elsewhere.example/page", browser.getDataString());
        assertNull(web.getLastLoadedUrl());

        // Links to server pages are also consumed but load in place with sdkInt and locale
        // appended, such as ?sdkInt=33&locale=en_US.
        assertTrue(client.shouldOverrideUrlLoading(view, me));
        assertEquals(ScoreWebViewClient.appendDeviceParams(me), web.getLastLoadedUrl());
        assertEquals(me + "?sdkInt=" + Build.VERSION.SDK_INT + "&locale=" + Locale.getDefault(),
                web.getLastLoadedUrl());
    }

    @Test
    public void aScoreCenterPageIsShownAndAnyOtherTitleClosesTheScreen() {
        // Only a page titled "Score Center" is shown, and the progress dialog is closed.
        finished("Score Center");
        assertEquals(View.VISIBLE, view.getVisibility());
        assertFalse(screen.progressDialog.isShowing());
        assertFalse(screen.isFinishing());

        // Any other title finishes the screen with the access-denied toast.
        finished("404 Not Found");
        assertTrue(screen.isFinishing());
        assertEquals("アクセスできません", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theUrlAndNameAreSavedAndARestoredUrlIsLoadedOnceThenShown() {
        // Loads a server page and puts in a dialog with an edited name, so recreation has both a
        // URL and a name to save.
        client.shouldOverrideUrlLoading(view, me);
        String shown = web.getLastLoadedUrl();
        screen.dialog = new ProfileEditDialog(screen, "tok", "edited", screen.createDialogCallback());

        // recreate() saves and restores the state, and the restored currentUrl is the URL loaded
        // with its device parameters.
        open(controller.recreate());
        assertEquals(shown, screen.currentUrl);
        // Delivering any activity result brings back the dialog with the saved name.
        screen.onActivityResult(0, 0, null);
        assertEquals("edited", screen.dialog.editName);

        // After the restore, the first Score Center finish loads the saved URL again and keeps the
        // view invisible; the next finish shows the view.
        finished("Score Center");
        assertEquals(shown, web.getLastLoadedUrl());
        assertEquals(View.INVISIBLE, view.getVisibility());
        view.loadUrl(me);
        finished("Score Center");
        assertEquals(me, web.getLastLoadedUrl());
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void aLoadErrorOffersARetryThatReloads() {
        // Error -2 adds an error layout as the root's second child, holding the message and a
        // retry button.
        client.onReceivedError(view, -2, "host lookup", me);
        ViewGroup error = (ViewGroup) screen.rootLayout.getChildAt(1);
        assertEquals("アクセスできません", ((TextView) error.getChildAt(0)).getText().toString());
        Button retry = (Button) error.getChildAt(1);
        assertEquals("再試行", retry.getText().toString());

        // Retry removes the error layout and reloads once.
        retry.performClick();
        assertEquals(1, screen.rootLayout.getChildCount());
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void backGoesBackInThePageHistoryQuietlyOrClosesTheScreen() {
        finished("Score Center");
        // With history, back is consumed and calls goBack. The page started by that back press
        // shows no progress dialog, but a later page start does.
        web.setCanGoBack(true);
        assertTrue(screen.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());
        client.onPageStarted(view, me, null);
        assertFalse(screen.progressDialog.isShowing());
        finished("Score Center");
        client.onPageStarted(view, me, null);
        assertTrue(screen.progressDialog.isShowing());

        // Without history, back finishes the screen.
        web.setCanGoBack(false);
        screen.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void popupWindowsGetAWebViewAndFormsAreResent() {
        List<Integer> delivered = new ArrayList<>();
        // Records the what code of each message handled, to show which callbacks were sent.
        Handler handler = new Handler(Looper.getMainLooper(), message -> delivered.add(message.what));
        WebView.WebViewTransport transport = view.new WebViewTransport();
        Message create = Message.obtain(handler, 1, transport);
        // onCreateWindow returns true, hands a new WebView back through the transport and sends
        // message 1. The popup shares the same chrome client.
        assertTrue(web.getWebChromeClient().onCreateWindow(view, false, true, create));
        assertNotNull(transport.getWebView());
        assertSame(web.getWebChromeClient(), SdkHost.web(transport.getWebView()).getWebChromeClient());

        // Form resubmission sends the resend message, code 3.
        client.onFormResubmission(view, Message.obtain(handler, 2), Message.obtain(handler, 3));
        SdkHost.idle();
        assertTrue(delivered.contains(1));
        assertTrue(delivered.contains(3));
    }

    @Test
    public void aFinishBroadcastForAnotherPackageClosesTheScreen() {
        // The same intent is used for both broadcasts, and putExtra replaces the package extra for
        // the second one.
        Intent finish = new Intent("MARU_SCORE_CENTER_FINISH");
        // Naming this app's own package leaves the screen open.
        SdkHost.app().sendBroadcast(finish.putExtra("package", "jp.maru.scorecenter"));
        SdkHost.idle();
        assertFalse(screen.isFinishing());

        SdkHost.app().sendBroadcast(finish.putExtra("package", "com.example.other"));
        SdkHost.idle();
        assertTrue(screen.isFinishing());
    }
}
