/*
 * Handles requests for a new window by creating a fresh JavaScript-enabled WebView and handing it
 * back through the WebViewTransport in the result message. The new view gets this same chrome
 * client, so nested popups are handled alike. Alerts keep the default WebChromeClient behaviour.
 */
package jp.maru.scorecenter;

import android.os.Message;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

final class PopupChromeClient extends WebChromeClient {
	final ScoreCenterActivity activity;

	PopupChromeClient(ScoreCenterActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
		final WebView popup = new WebView(activity);

		final WebSettings settings = popup.getSettings();
		settings.setJavaScriptEnabled(true);

		popup.setWebChromeClient(this);
		final WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		transport.setWebView(popup);
		// The requesting page gets the new view only once this message is sent; returning true
		// reports that a window was created.
		resultMsg.sendToTarget();

		return true;
	}

	@Override
	public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		return super.onJsAlert(view, url, message, result);
	}
}
