/*
 * A background task that stores a log flag in Settings through the owner runnable's ScoreCenter
 * context, saves it, and returns null.
 */
package jp.maru.scorecenter;

import android.os.AsyncTask;

final class LogSettingSaveTask extends AsyncTask {
	final LogSettingSaveRunnable owner;
	
	LogSettingSaveTask(LogSettingSaveRunnable owner) {
		this.owner = owner;
	}
	
	protected final Object doInBackground(Object... s) {
		// The single argument must be a non-null Boolean; unboxing null throws.
		boolean logEnabled = (Boolean)s[0];
		Settings settings = new Settings(this.owner.center.context);
		settings.setLogEnable(logEnabled);
		settings.save();
		return null;
	}
}
