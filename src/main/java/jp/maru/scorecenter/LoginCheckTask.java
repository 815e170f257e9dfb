/*
 * Looks up the account name for the stored token off the UI thread. Back on the UI thread it
 * dismisses the progress dialog, then either reports error 5 to the activity callback or builds a
 * ProfileEditDialog and posts its display through the activity handler.
 */
package jp.maru.scorecenter;

import android.os.AsyncTask;

final class LoginCheckTask extends AsyncTask {
	final ScoreCenterActionHandler owner;
	
	LoginCheckTask(ScoreCenterActionHandler owner) {
		this.owner = owner;
	}
	
	protected final Object doInBackground(Object... s) {
		TokenStore tokenStore = new TokenStore(this.owner.activity.getApplicationContext());
		return ScoreCenter.fetchAccountName(tokenStore.getToken());
	}
	
	protected final void onPostExecute(Object result) {
		String accountName = (String)result;
		
		this.owner.activity.progressDialog.dismiss();
		
		// A null name means the lookup failed, and the callback may be absent, so it is checked
		// first.
		if(accountName == null) {
			if(this.owner.activity.callback != null)
				this.owner.activity.callback.onError(5);
			return;
		}
		
		TokenStore tokenStore = new TokenStore(this.owner.activity.getApplicationContext());
		this.owner.activity.dialog = new ProfileEditDialog(this.owner.activity, tokenStore.getToken(), accountName, this.owner.activity.createDialogCallback());
		
		// ShowDialogRunnable reads activity.dialog when it runs, so the assignment above must come
		// first.
		this.owner.activity.handler.post(new ShowDialogRunnable(this));
		
		super.onPostExecute(result);
	}
}
