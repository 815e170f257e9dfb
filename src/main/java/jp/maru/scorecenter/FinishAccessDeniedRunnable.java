/*
 * Finishes the owner's activity, then shows a short access-failure toast through the application
 * context, which stays usable after the activity is finished.
 */
package jp.maru.scorecenter;

import android.content.Context;
import android.widget.Toast;

final class FinishAccessDeniedRunnable implements Runnable {
	final ScoreCenterActionHandler owner;

	FinishAccessDeniedRunnable(ScoreCenterActionHandler owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.activity.finish();
		final Context context = owner.activity.getApplicationContext();
		Toast.makeText(context, "アクセスできません", Toast.LENGTH_SHORT).show();
	}
}
