/*
 * Clears the saved token in the background through a TokenStore built on the application context,
 * then calls broadcastSync on that same store; the UI thread has nothing to do afterwards.
 */
package jp.maru.scorecenter;

import android.os.AsyncTask;

final class TokenClearTask extends AsyncTask<Object, Object, Object> {
	final ScoreCenterActionHandler owner;

	TokenClearTask(ScoreCenterActionHandler owner) {
		this.owner = owner;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		final TokenStore store = new TokenStore(owner.activity.getApplicationContext());
		store.clearToken();
		store.broadcastSync();
		return null;
	}

	@Override
	protected final void onPostExecute(Object result) {
		// 特になにもしない
	}
}
