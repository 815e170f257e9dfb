package jp.maru.scorecenter;

import android.os.AsyncTask;

final class ScoreboardRequestTask extends AsyncTask {
	final ScoreboardRequestRunnable owner;
	private final String userId;
	
	ScoreboardRequestTask(ScoreboardRequestRunnable owner, String userId) {
		this.owner = owner;
		this.userId = userId;
	}
	
	protected final Object doInBackground(Object... s) {
		// The caller passes a String[], so the cast holds; the board id is its first element.
		String boardId = ((String[])s)[0];
		
		TokenStore store = new TokenStore(this.owner.center.context);
		
		PendingScore pendingScore = new PendingScore(this.owner.center.context);
		
		pendingScore.setScoreBoardId(boardId);
		pendingScore.setMinScore(pendingScore.pickMinScore(this.userId));
		pendingScore.setMaxScore(pendingScore.pickMaxScore(this.userId));
		// Sent with the current stored token.
		pendingScore.submit(store.getToken());
		
		return null;
	}
}
