/*
 * Runnable that shows a short toast saying the feature isn't available on this device, using the
 * application context of the owner's activity.
 */
package jp.maru.scorecenter;

import android.content.Context;
import android.widget.Toast;

final class UnsupportedFeatureToast implements Runnable {
	final SubmitCallback owner;

	UnsupportedFeatureToast(SubmitCallback owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		final Context context = owner.activity.getApplicationContext();
		Toast.makeText(context, "お使いの端末ではこの機能は使えません。", Toast.LENGTH_SHORT).show();
	}
}
