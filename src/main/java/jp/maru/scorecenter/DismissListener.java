/*
 * Dialog button listener whose click simply dismisses the clicked dialog, whichever button was
 * pressed.
 */
package jp.maru.scorecenter;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

final class DismissListener implements OnClickListener {
	final ScoreCenterActionHandler owner;

	DismissListener(ScoreCenterActionHandler owner) {
		this.owner = owner;
	}

	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
