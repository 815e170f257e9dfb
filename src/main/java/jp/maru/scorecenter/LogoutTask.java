/*
 * Logs out through the ScoreCenter singleton in the background. On success it clears the stored
 * token and broadcasts the change, then on the UI thread closes the activity and shows a toast; a
 * failure reports error 5 to the callback instead.
 */
package jp.maru.scorecenter;

import android.os.AsyncTask;
import android.widget.Toast;

final class LogoutTask extends AsyncTask {
	final LogoutClickListener owner;
	
	LogoutTask(LogoutClickListener owner) {
		this.owner = owner;
	}
	
	protected final Object doInBackground(Object... s) {
		boolean done = ScoreCenter.getInstance().logout();
		// The stored token is kept when logout fails, so the local sign-in stays as it was.
		if(done) {
			TokenStore tokenStore = new TokenStore(this.owner.owner.activity.getApplicationContext());
			tokenStore.clearToken();
			tokenStore.broadcastSync();
		}
		return done;
	}
	
	protected final void onPostExecute(Object result) {
		Boolean isLoggedOut = (Boolean)result;
		
		this.owner.owner.activity.progressDialog.dismiss();
		
		if(!isLoggedOut.booleanValue()) {
			if(this.owner.owner.activity.callback != null)
				this.owner.owner.activity.callback.onError(5);
			return;
		}
		
		// The activity closes only after a logout that succeeded.
		this.owner.owner.activity.finish();
		
		Toast.makeText(this.owner.owner.activity.getApplicationContext(), "ログアウトしました。", Toast.LENGTH_SHORT).show();
	}
}
