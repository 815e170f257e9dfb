/*
 * Fetches an access token off the main thread. When one arrives, it stores and saves the token,
 * broadcasts a sync and submits pending scores. The result is always the my-page URL, even when no
 * token came back.
 */
package jp.maru.scorecenter;

import android.os.AsyncTask;

final class LoginTask extends AsyncTask<Void, Void, String> {
	final ScoreWebViewClient owner;

	LoginTask(ScoreWebViewClient owner) {
		this.owner = owner;
	}

	@Override
	protected final String doInBackground(Void... params) {
		final String fetchedToken = TokenStore.requestToken();
		if (fetchedToken != null) {
			final TokenStore session = new TokenStore(owner.activity.getApplicationContext());
			session.setToken(fetchedToken);

			session.saveToken();

			session.broadcastSync();

			PendingScore.submitPending(owner.activity.getApplicationContext(), fetchedToken);
		}
		return ApiEndpoints.BASE_URL + "/user/me/index";
	}

	/**
	 * Clears reloading before loading the page, so the next login URL can start a new task and the
	 * next finished page dismisses the progress dialog.
	 */
	@Override
	protected final void onPostExecute(String result) {
		// リロード終了フラグ
		owner.activity.reloading = false;

		// hello送信
		ScoreCenter.getInstance().hello();

		// マイページにリロード
		owner.activity.loadUrl(ScoreWebViewClient.appendDeviceParams(result));
	}
}
