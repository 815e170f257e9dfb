/*
 * Shows a prepared toast when run, so ScoreCenter can hand display to its handler's thread.
 */
package jp.maru.scorecenter;

import android.widget.Toast;

final class ToastShowRunnable implements Runnable {
	final ScoreCenter center;
	private final Toast toast;
	
	ToastShowRunnable(ScoreCenter center, Toast toast) {
		this.center = center;
		this.toast = toast;
	}
	
	public final void run() {
		this.toast.show();
	}
}
