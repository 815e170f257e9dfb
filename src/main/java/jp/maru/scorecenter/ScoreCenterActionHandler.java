/*
 * Reacts to events from the score center screen for ScoreCenterActivity. An update starts a login
 * check that opens the profile editor. Error types map to token clearing or access-denied
 * handling. A run-action request opens another app or its store page. Logout asks for confirmation
 * before LogoutTask runs. Work that touches the UI is posted through the activity's handler.
 */
package jp.maru.scorecenter;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

final class ScoreCenterActionHandler implements ScoreCenterListener {
	final ScoreCenterActivity activity;
	
	ScoreCenterActionHandler(ScoreCenterActivity activity) {
		this.activity = activity;
	}
	
	public final void onUpdate() {
		// LoginCheckTask dismisses this progress dialog when it finishes.
		this.activity.progressDialog.show();
		
		new LoginCheckTask(this).execute((Void)null);
	}
	
	/**
	 * Type 1 clears the token, 5 posts AccessDeniedToast, 2 to 4 post FinishAccessDeniedRunnable;
	 * other types do nothing.
	 */
	public final void onError(int type) {
		switch(type) {
			case 1:
				new TokenClearTask(this).execute((Void)null);
				break;
			case 5:
				this.activity.handler.post(new AccessDeniedToast(this));
				break;
			case 2:
			case 3:
			case 4:
				this.activity.handler.post(new FinishAccessDeniedRunnable(this));
				break;
		}
	}
	
	public final void onRunAction(String packageName) {
		// A request to run this same app just closes the screen.
		if(this.activity.getPackageName().equals(packageName)) {
			this.activity.finish();
			return;
		}
		
		PackageManager pm = this.activity.getPackageManager();
		try {
			// This serves only as an installed check; a missing package goes to the store link
			// instead.
			pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
		} catch(PackageManager.NameNotFoundException e) {
			StringBuilder sb = new StringBuilder("market://details?id=").append(packageName);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
			// Without a market app nothing opens.
			try {
				this.activity.startActivity(intent);
			} catch (ActivityNotFoundException e2) {
			}
			return;
		}
		
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mainIntent.setPackage(packageName);
		List<ResolveInfo> list = pm.queryIntentActivities(mainIntent, 0);
		
		Intent intent = new Intent();
		if(list.size() != 1) {
			// No or several launcher activities: leave this screen open
			return;
		}
		else {
			// The single launcher activity starts in a new task, and SINGLE_TOP reuses it if it is
			// already on top.
			intent.setClassName(packageName, list.get(0).activityInfo.name);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			try {
				this.activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
			}
		}
		
		// This is reached after any launch attempt, even one that threw, so the screen closes.
		this.activity.finish();
	}
	
	public final void onLogout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setTitle("ログアウトしますか？");
		builder.setPositiveButton("はい", new LogoutClickListener(this));
		builder.setNegativeButton("いいえ", new DismissListener(this));
		builder.create().show();
	}
	
	public final void onReturnToApp() {
		this.activity.handler.post(new FinishRunnable(this));
	}
}
