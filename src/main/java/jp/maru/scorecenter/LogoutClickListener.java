/*
 * Handles the confirming button of the logout dialog: it closes that dialog, shows the activity's
 * progress dialog, and starts LogoutTask, which dismisses the progress dialog when it is done.
 */
package jp.maru.scorecenter;

import android.content.DialogInterface;

final class LogoutClickListener implements DialogInterface.OnClickListener {
	final ScoreCenterActionHandler owner;
	
	LogoutClickListener(ScoreCenterActionHandler owner) {
		this.owner = owner;
	}
	
	public final void onClick(DialogInterface dialog, int whichButton) {
		dialog.dismiss();
		
		this.owner.activity.progressDialog.show();
		
		new LogoutTask(this).execute((Void)null);
	}
}
