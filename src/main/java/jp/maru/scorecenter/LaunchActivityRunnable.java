/*
 * Opens ScoreCenterActivity from the ScoreCenter's context and passes the board id, which may be
 * null, as the "scoreBoardId" extra.
 */
package jp.maru.scorecenter;

import android.content.Intent;

final class LaunchActivityRunnable implements Runnable {
	final ScoreCenter center;
	private final String scoreBoardId;
	
	LaunchActivityRunnable(ScoreCenter center, String scoreBoardId) {
		this.center = center;
		this.scoreBoardId = scoreBoardId;
	}
	
	public final void run() {
		Intent i = new Intent(this.center.context, ScoreCenterActivity.class);
		// Required when the context is not an Activity, where startActivity without a new task
		// throws.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("scoreBoardId", this.scoreBoardId);
		this.center.context.startActivity(i);
	}
}
