package jp.maru.scorecenter;

final class ScoreUploadRunnable implements Runnable {
	final ScoreCenter center;
	
	ScoreUploadRunnable(ScoreCenter center) {
		this.center = center;
	}
	
	/**
	 * The log flag is read at run time and handed to the task.
	 */
	public final void run() {
		new ScoreUploadTask(this).execute(Logger.enabled);
	}
}
