/*
 * Shows, when run, a toast that LoginGreetingReceiver built, so the receiver can hand display to a
 * handler's thread.
 */
package jp.maru.scorecenter;

import android.widget.Toast;

final class GreetingToastRunnable implements Runnable {
	final LoginGreetingReceiver owner;
	private final Toast toast;
	
	GreetingToastRunnable(LoginGreetingReceiver owner, Toast toast) {
		this.owner = owner;
		this.toast = toast;
	}
	
	public final void run() {
		this.toast.show();
	}
}
