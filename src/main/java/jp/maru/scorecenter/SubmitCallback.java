/*
 * Dialog callback for profile editing. A save shows the dialog's progress and starts a
 * ProfileUpdateTask with the stored session and data. An unavailable picker posts a toast through
 * the activity's handler.
 */
package jp.maru.scorecenter;

final class SubmitCallback implements DialogCallback {
	final ScoreCenterActivity activity;
	private final TokenStore session;

	SubmitCallback(ScoreCenterActivity activity, TokenStore session) {
		this.activity = activity;
		this.session = session;
	}

	@Override
	public final void onPickUnavailable() {
		activity.handler.post(new UnsupportedFeatureToast(this));
	}

	@Override
	public final void onSave(ProfileEditDialog dialog, ProfileData data) {
		dialog.showProgress();

		final ProfileUpdateTask task = new ProfileUpdateTask(this, session, data, dialog);
		task.execute((Void)null);
	}
}
