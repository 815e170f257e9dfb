/*
 * Starts a LogSettingSaveTask that writes the static Logger.enabled flag into Settings off the UI
 * thread.
 */
package jp.maru.scorecenter;

final class LogSettingSaveRunnable implements Runnable {
	final ScoreCenter center;
	
	LogSettingSaveRunnable(ScoreCenter center) {
		this.center = center;
	}
	
	/**
	 * The log flag is read at run time and handed to the task.
	 */
	public final void run() {
		new LogSettingSaveTask(this).execute(Logger.enabled);
	}
}
