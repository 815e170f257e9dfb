/*
 * Starts a CacheSettingSaveTask that writes the ScoreCenter's keepViewCacheEnabled value into
 * Settings off the UI thread.
 */
package jp.maru.scorecenter;

/**
 * Reads the cache flag when run, not when this runnable is built.
 */
final class CacheSettingSaveRunnable implements Runnable {
	final ScoreCenter center;
	
	CacheSettingSaveRunnable(ScoreCenter center) {
		this.center = center;
	}
	
	public final void run() {
		new CacheSettingSaveTask(this).execute(this.center.keepViewCacheEnabled);
	}
}
