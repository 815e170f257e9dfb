/*
 * A Robolectric shadow for WebView. It keeps the URL and body of the last postUrl call,
 * overwriting earlier ones, and returns a title that tests set, so tests can check what the screen
 * posted and drive its title check.
 */
package jp.maru.scorecenter;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The host's WebView: Robolectric's, which also records what is posted to it, with a page title. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    String postedUrl;
    byte[] postedData;
    String title;

    @Implementation
    @Override
    protected String getTitle() {
        return title;
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        postedData = postData;
    }
}
