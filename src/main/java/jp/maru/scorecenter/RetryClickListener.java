/*
 * Retry button handler that clears the load-failed flag, removes its own error overlay, hides the
 * WebView and reloads, leaving onPageFinished to decide when the view appears again.
 */
package jp.maru.scorecenter;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

final class RetryClickListener implements OnClickListener {
	final ScoreWebViewClient owner;
	private final LinearLayout container;

	RetryClickListener(ScoreWebViewClient owner, LinearLayout container) {
		this.owner = owner;
		this.container = container;
	}

	public final void onClick(View v) {
		owner.activity.loadFailed = false;
		owner.activity.rootLayout.removeView(container);
		owner.activity.webView.setVisibility(View.INVISIBLE);
		owner.activity.webView.reload();
	}
}
