package jp.maru.scorecenter;

final class ScoreboardRequestRunnable implements Runnable {
	final ScoreCenter center;
	private final String boardId;
	private final String score;
	
	ScoreboardRequestRunnable(ScoreCenter center, String boardId, String score) {
		this.center = center;
		this.boardId = boardId;
		this.score = score;
	}
	
	public final void run() {
		// The board id is the task argument; the score rides in the constructor.
		new ScoreboardRequestTask(this, this.score).execute(new String[]{ this.boardId });
	}
}
