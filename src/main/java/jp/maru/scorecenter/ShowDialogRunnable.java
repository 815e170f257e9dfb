/*
 * Shows the dialog that LoginCheckTask stored on the activity, run through the activity's handler.
 */
package jp.maru.scorecenter;

final class ShowDialogRunnable implements Runnable {
	final LoginCheckTask owner;
	
	ShowDialogRunnable(LoginCheckTask owner) {
		this.owner = owner;
	}
	
	public final void run() {
		this.owner.owner.activity.dialog.show();
	}
}
