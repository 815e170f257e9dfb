package jp.maru.scorecenter;

final class ScoreboardRequestRunnable implements Runnable {
	final ScoreCenter center;
	private final String boardId;
	private final String userId;
	
	ScoreboardRequestRunnable(ScoreCenter center, String boardId, String userId) {
		this.center = center;
		this.boardId = boardId;
		this.userId = userId;
	}
	
	public final void run() {
		// The board id is the task argument; the user id rides in the constructor.
		new ScoreboardRequestTask(this, this.userId).execute(new String[]{ this.boardId });
	}
}
