/*
 * Runnable that shows a short access-failure toast through the application context of the owner's
 * activity, so it can be posted to a handler.
 */
package jp.maru.scorecenter;

import android.content.Context;
import android.widget.Toast;

final class AccessDeniedToast implements Runnable {
	final ScoreCenterActionHandler owner;

	AccessDeniedToast(ScoreCenterActionHandler owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		final Context context = owner.activity.getApplicationContext();
		Toast.makeText(context, "アクセスできません", Toast.LENGTH_SHORT).show();
	}
}
