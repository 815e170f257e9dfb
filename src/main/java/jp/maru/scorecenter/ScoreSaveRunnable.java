package jp.maru.scorecenter;

/**
 * Reads the cache flag when run, not when this runnable is built.
 */
final class ScoreSaveRunnable implements Runnable {
	final ScoreCenter center;
	
	ScoreSaveRunnable(ScoreCenter center) {
		this.center = center;
	}
	
	public final void run() {
		new ScoreSaveTask(this).execute(this.center.keepViewCacheEnabled);
	}
}
