package jp.maru.scorecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import scoreserver.ScoreServer;

@RunWith(RobolectricTestRunner.class)
public class ScoreCenterActionTest {
    /**
     * The server is shared through SdkHost, and SdkHost.start resets it in setUp, so recorded
     * requests do not carry over between tests.
     */
    private final ScoreServer server = SdkHost.server;
    private ScoreCenterActivity screen;
    private WebView view;
    private RecordingWebView web;

    @Before
    public void setUp() throws Exception {
        // start must run first because it resets the server and the ScoreCenter singleton; only
        // then are the token and the screen set up.
        SdkHost.start();
        SdkHost.storeToken("tok");
        // open shows the board, builds the activity from the started intent and idles, so the
        // screen's first post has already happened here.
        screen = SdkHost.open("stage1").get();
        view = screen.webView;
        web = SdkHost.web(view);
    }

    /**
     * Returns whether the client consumed the URL. Idling afterwards lets the onPostExecute steps
     * and other posted UI work finish before the asserts.
     */
    private boolean go(String url) {
        boolean handled = web.getWebViewClient().shouldOverrideUrlLoading(view, url);
        SdkHost.idle();
        return handled;
    }

    private static ShadowPackageManager packages() {
        return shadowOf(SdkHost.app().getPackageManager());
    }

    /** Installs an activity that answers the filter. */
    private static void install(String packageName, IntentFilter filter) {
        // The component's class is the package name plus ".Main", which the run test checks as the
        // launched class name.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        packages().addActivityIfNotPresent(component);
        packages().addIntentFilterForActivity(component, filter);
    }

    /**
     * Searches the view tree depth-first for the first Button whose text equals the label, and
     * returns null when none matches.
     */
    private static Button button(View root, String text) {
        if (root instanceof Button && text.equals(((TextView) root).getText().toString())) {
            return (Button) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = button(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void listPostsTheInstalledScoreCenterApps() {
        // The list link is consumed and posts the encrypted token followed by this package name
        // twice to the game index page, with the device parameters appended to the URL.
        assertTrue(go("app://action/list"));
        assertEquals(ScoreWebViewClient.appendDeviceParams(ApiEndpoints.BASE_URL + "/user/game/index"),
                web.postedUrl);
        assertEquals("params=" + SdkHost.encrypted("tok", "jp.maru.scorecenter", "jp.maru.scorecenter"),
                new String(web.postedData));
    }

    @Test
    public void runClosesForThisAppOpensTheMarketForAMissingOneAndLaunchesAnInstalledOne() {
        // A package that is not installed opens its market details page, and the screen stays
        // open.
        go("app://action/run=com.example.missing");
        assertEquals("market://details?id=com.example.missing",
                shadowOf(screen).getNextStartedActivity().getDataString());
        assertFalse(screen.isFinishing());

        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Once an activity with MAIN and LAUNCHER is installed, run starts that activity and
        // finishes the screen.
        install("com.example.game", launcher);
        go("app://action/run=com.example.game");
        assertEquals("com.example.game.Main",
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // A new screen is opened because the first one is already finishing. Naming this app's own
        // package finishes it.
        ScoreCenterActivity again = SdkHost.open(null).get();
        SdkHost.web(again.webView).getWebViewClient()
                .shouldOverrideUrlLoading(again.webView, "app://action/run=jp.maru.scorecenter");
        assertTrue(again.isFinishing());
    }

    @Test
    public void runStaysOpenWhenNoMarketOrLauncherActivityAnswers() {
        // checkActivities(true) makes startActivity throw when nothing resolves, so neither the
        // market page nor a launch can start. In both cases below the screen stays open.
        shadowOf(SdkHost.app()).checkActivities(true);
        go("app://action/run=com.example.missing");
        assertFalse(screen.isFinishing());

        // An installed package with no activities has no launcher activity to start.
        PackageInfo noLauncher = new PackageInfo();
        noLauncher.packageName = "com.example.service";
        packages().installPackage(noLauncher);
        go("app://action/run=com.example.service");
        assertFalse(screen.isFinishing());
    }

    @Test
    public void returnToAppClosesTheScreen() {
        go("app://action/return_to_app");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anUnknownUserLosesTheTokenAndOtherErrorsCloseTheScreen() {
        // unknown_user empties the stored token but leaves the screen open.
        go("app://error/unknown_user");
        assertEquals("", new TokenStore(SdkHost.app()).getToken());
        assertFalse(screen.isFinishing());

        // Other error codes are consumed, finish the screen and show the access-denied toast.
        assertTrue(go("app://error/unknown_package"));
        assertTrue(screen.isFinishing());
        assertEquals("アクセスできません", ShadowToast.getTextOfLatestToast());

        ScoreCenterActivity again = SdkHost.open(null).get();
        // Resetting the toasts proves that invalid_parameter shows its own toast and does not just
        // leave the earlier one.
        ShadowToast.reset();
        assertTrue(SdkHost.web(again.webView).getWebViewClient()
                .shouldOverrideUrlLoading(again.webView, "app://error/invalid_parameter"));
        SdkHost.idle();
        assertTrue(again.isFinishing());
        assertEquals("アクセスできません", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateOpensTheProfileWithTheNameOrTellsAccessIsDenied() {
        // When the server refuses get-name, no dialog is created and the access-denied toast is
        // shown.
        server.refuse("/user/account/get-name");
        go("app://action/update");
        assertNull(screen.dialog);
        assertEquals("アクセスできません", ShadowToast.getTextOfLatestToast());

        // After the reset the dialog gets its name from the server. The second recorded request is
        // get-icon, so the icon is fetched after the name.
        server.reset();
        server.accountName = "たろう";
        go("app://action/update");
        assertTrue(screen.dialog.isShowing());
        assertEquals("たろう", screen.dialog.nameEdit.getText().toString());
        assertEquals("/user/account/get-icon", server.requests().get(1).path);
    }

    @Test
    public void theProfileSavesTheNameAndAPickedIconOrCancels() throws Exception {
        // With a name made only of whitespace, clicking save sends no update and the save button
        // is disabled.
        server.accountName = " ";
        go("app://action/update");
        ProfileEditDialog dialog = screen.dialog;
        dialog.saveButton.performClick();
        SdkHost.idle();
        assertFalse(dialog.saveButton.isEnabled());
        assertNull(server.last("/user/account/update"));
        // This name only affects later get-name replies; it is the name expected when the dialog
        // is opened again below.
        server.accountName = "player";
        // An empty name disables save and a real name enables it again.
        dialog.nameEdit.setText("");
        assertFalse(dialog.saveButton.isEnabled());
        dialog.nameEdit.setText("じろう");
        assertTrue(dialog.saveButton.isEnabled());
        dialog.saveButton.performClick();
        SdkHost.idle();
        // A successful save sends the encrypted token and new name, closes the dialog and reloads
        // the page once.
        assertEquals(SdkHost.encrypted("tok", "じろう"), SdkHost.sentParams("/user/account/update"));
        assertFalse(dialog.isShowing());
        assertEquals(1, web.getReloadInvocations());

        go("app://action/update");
        dialog = screen.dialog;
        // Request code 0 with a picked image URI leads to a crop intent. Request code 1 delivers
        // the cropped bitmap in the data extra.
        screen.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/icon.png")));
        assertEquals("com.android.camera.action.CROP", shadowOf(screen).getNextStartedActivity().getAction());
        Bitmap cropped = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        screen.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        // A later result without a bitmap does not drop the image already picked, because the
        // update below still carries image_data.
        screen.onActivityResult(1, Activity.RESULT_OK, new Intent());
        dialog.saveButton.performClick();
        SdkHost.idle();
        ScoreServer.Request update = server.last("/user/account/update");
        assertTrue(update.files.get("image_data") > 0);
        // params holds only the token and the name, while the image travels as a separate file
        // part.
        assertEquals(SdkHost.encrypted("tok", "player"), update.fields.get("params"));
        assertEquals(2, web.getReloadInvocations());

        // When the server refuses the update, the page is not reloaded and the count stays at 2.
        server.refuse("/user/account/update");
        go("app://action/update");
        screen.onActivityResult(1, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        screen.dialog.saveButton.performClick();
        SdkHost.idle();
        assertEquals(2, web.getReloadInvocations());

        go("app://action/update");
        // Cancel closes the dialog without saving.
        button(screen.dialog.getWindow().getDecorView(), "キャンセル").performClick();
        assertFalse(screen.dialog.isShowing());
    }

    @Test
    public void theGalleryNeedsACropAndAPickApp() throws Exception {
        // The gallery needs both a CROP handler and a PICK handler for images; while either one is
        // missing, clicking shows the unsupported-feature toast.
        go("app://action/update");
        Button gallery = button(screen.dialog.getWindow().getDecorView(), "ギャラリーから選択");
        gallery.performClick();
        SdkHost.idle();
        assertEquals("お使いの端末ではこの機能は使えません。", ShadowToast.getTextOfLatestToast());

        // The reset proves that the crop-only state shows the toast again on its own.
        ShadowToast.reset();
        install("com.example.crop", new IntentFilter("com.android.camera.action.CROP", "image/*"));
        gallery.performClick();
        SdkHost.idle();
        assertEquals("お使いの端末ではこの機能は使えません。", ShadowToast.getTextOfLatestToast());

        // Once PICK also resolves, the click starts the pick activity.
        install("com.example.gallery", new IntentFilter("android.intent.action.PICK", "image/*"));
        gallery.performClick();
        assertEquals("android.intent.action.PICK", shadowOf(screen).getNextStartedActivity().getAction());
    }
}
