/*
 * Sends the profile data with the session's token to ScoreCenter.updateAccount on a background
 * thread. Back on the UI thread it hides the dialog's progress and dismisses the dialog, and it
 * reloads the activity's page only when the update reports success.
 */
package jp.maru.scorecenter;

import android.os.AsyncTask;

final class ProfileUpdateTask extends AsyncTask<Void, Void, Boolean> {
	final SubmitCallback owner;
	private final TokenStore session;
	private final ProfileData profileData;
	private final ProfileEditDialog dialog;

	ProfileUpdateTask(SubmitCallback owner, TokenStore session, ProfileData data, ProfileEditDialog dialog) {
		this.owner = owner;
		this.session = session;
		this.profileData = data;
		this.dialog = dialog;
	}

	@Override
	protected final Boolean doInBackground(Void... params) {
		return ScoreCenter.getInstance().updateAccount(session.getToken(), profileData);
	}

	@Override
	protected final void onPostExecute(Boolean result) {
		// The dialog closes whether or not the update succeeded, and a failed update leaves the
		// page as it was.
		dialog.hideProgress();
		dialog.dismiss();

		if (result) {
			owner.activity.reloadPage();
		}
	}
}
