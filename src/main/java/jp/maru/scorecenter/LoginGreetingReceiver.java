/*
 * A one-shot broadcast receiver that greets the user named in the intent's "name" extra with a
 * toast, or says they are not logged in, then unregisters itself.
 */
package jp.maru.scorecenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

final class LoginGreetingReceiver extends BroadcastReceiver {
	final ScoreCenter center;
	
	LoginGreetingReceiver(ScoreCenter center) {
		this.center = center;
	}
	
	public final void onReceive(Context context, Intent intent) {
		if(intent == null) return;
		
		String welcomeName = intent.getStringExtra("name");
		
		String message;
		// A null or empty name both count as not logged in.
		if(welcomeName != null && !"".equals(welcomeName))
			message = String.format("こんにちは。%sさん。", welcomeName);
		else message = "スコアセンターにログインされていません。";
		
		Toast toast = Toast.makeText(this.center.context.getApplicationContext(), message, Toast.LENGTH_SHORT);
		// Without a handler the toast shows on the receiver's thread; otherwise it is posted to
		// ScoreCenter's handler.
		if(this.center.handler == null)
			toast.show();
		else this.center.handler.post(new GreetingToastRunnable(this, toast));
		
		// After this the receiver gets no more broadcasts until it is registered again.
		this.center.context.unregisterReceiver(this);
	}
}
