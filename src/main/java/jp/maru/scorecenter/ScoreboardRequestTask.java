/*
 * Submits a score for one board in the background. It stores the board id and min and max values
 * in a PendingScore, both derived by PendingScore from the same score string, then submits that
 * score with the stored token.
 */
package jp.maru.scorecenter;

import android.os.AsyncTask;

final class ScoreboardRequestTask extends AsyncTask {
	final ScoreboardRequestRunnable owner;
	private final String score;
	
	ScoreboardRequestTask(ScoreboardRequestRunnable owner, String score) {
		this.owner = owner;
		this.score = score;
	}
	
	protected final Object doInBackground(Object... s) {
		String boardId = ((String[])s)[0];
		
		TokenStore store = new TokenStore(this.owner.center.context);
		
		PendingScore pendingScore = new PendingScore(this.owner.center.context);
		
		pendingScore.setScoreBoardId(boardId);
		pendingScore.setMinScore(pendingScore.pickMinScore(this.score));
		pendingScore.setMaxScore(pendingScore.pickMaxScore(this.score));
		pendingScore.submit(store.getToken());
		
		// Without an onPostExecute override, nothing runs on the UI thread after the submit.
		return null;
	}
}
