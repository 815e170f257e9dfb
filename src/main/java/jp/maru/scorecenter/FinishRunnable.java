/*
 * Runnable that finishes the owner's activity when run, so the finish can be posted to a handler.
 */
package jp.maru.scorecenter;

final class FinishRunnable implements Runnable {
	final ScoreCenterActionHandler owner;

	FinishRunnable(ScoreCenterActionHandler actionHandler) {
		this.owner = actionHandler;
	}

	@Override
	public final void run() {
		owner.activity.finish();
	}
}
