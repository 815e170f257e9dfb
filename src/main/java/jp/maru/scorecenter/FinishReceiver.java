/*
 * Handles finish broadcasts for one ScoreCenterActivity. It reads the package extra and finishes
 * that activity when the extra names a package other than the activity's own.
 */
package jp.maru.scorecenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class FinishReceiver extends BroadcastReceiver {
	final ScoreCenterActivity activity;
	
	FinishReceiver(ScoreCenterActivity activity) {
		this.activity = activity;
	}
	
	public final void onReceive(Context context, Intent intent) {
		// A missing intent or package extra ends handling at once, so the activity is never
		// finished on incomplete input.
		if(intent == null) return;
		String packageName = intent.getStringExtra("package");
		if(packageName == null || "".equals(packageName)) return;
		
		// Closes the activity when a broadcast names another package; null, empty or own package
		// names are ignored.
		if(!this.activity.getPackageName().equals(packageName))
			this.activity.finish();
	}
}
