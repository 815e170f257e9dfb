/*
 * Saves a Boolean WebView cache flag to Settings on a background thread. The task gets its context
 * from the ScoreCenter reached through the runnable that started it, and it never returns a result
 * other than null.
 */
package jp.maru.scorecenter;

import android.os.AsyncTask;

final class CacheSettingSaveTask extends AsyncTask {
	final CacheSettingSaveRunnable owner;
	
	CacheSettingSaveTask(CacheSettingSaveRunnable owner) {
		this.owner = owner;
	}
	
	/**
	 * Off the UI thread, stores the single Boolean argument as the WebView cache setting.
	 */
	protected final Object doInBackground(Object... s) {
		Boolean keepViewCacheEnabled = (Boolean)s[0];
		Settings settings = new Settings(this.owner.center.context);
		settings.setWebViewCacheEnable(keepViewCacheEnabled);
		settings.save();
		return null;
	}
}
