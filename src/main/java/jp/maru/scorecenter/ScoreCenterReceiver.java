/*
 * Handles three broadcasts that keep the stored login token in step with other packages. A sync
 * broadcast copies another package's token into the local TokenStore and then sends
 * "MARU_SCORE_CENTER_FINISH". A welcome broadcast addressed to this package replaces the token
 * only when its timestamp is newer, then greets through ScoreCenter.hello. A package-added
 * broadcast passes the local token and timestamp to a running ScoreCenterService, or starts this
 * app's own service if none can be reached.
 */
package jp.maru.scorecenter;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

/**バックグラウンドからのアプリの同期を司るブロードキャストレシーバーです。
 */
public class ScoreCenterReceiver extends BroadcastReceiver {
    private static final String TAG = ScoreCenterReceiver.class.getSimpleName();
    /**
     * 同期・ウェルカム・パッケージ追加のブロードキャストを処理します。
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null) {
            return;
        }
        String action = intent.getAction();
        // A broadcast whose "package" extra names this app is ignored, so an app never re-applies
        // its own sync.
        if("MARU_SCORE_CENTER_SYNC".equals(action)) {
            // 更新時の同期内容のブロードキャスト。
            String target = intent.getStringExtra("package");
            // 自分宛には処理をしない。
            if(context.getPackageName().equals(target)) {
                return;
            }
            String token = intent.getStringExtra("token");
            TokenStore store = new TokenStore(context);
            // The token is stored exactly as received, without the empty check used in the welcome
            // branch.
            store.setToken(token);
            store.saveToken();
            Intent finishIntent = new Intent("MARU_SCORE_CENTER_FINISH");
            finishIntent.putExtra("package", target);
            // The finish broadcast carries the same "package" value and uses the action that
            // ScoreCenterActivity's finish receiver listens for.
            context.sendBroadcast(finishIntent);

        }
        else if((context.getPackageName() + ".MARU_SCORE_CENTER_WELCOME").equals(action)) {
            // 自分宛のウェルカム通知を処理する。
            String target = intent.getStringExtra("target");
            if(target == null) {
                return;
            }
            if(! target.equals(context.getPackageName())) {
                return;
            }
            Logger.log(Log.INFO, "receive broadcast. target = " + target);

            TokenStore store = new TokenStore(context);
            // タイムスタンプが新しければトークンを置き換える。
            long remote = 0;
            try {
                // Long.valueOf throws NumberFormatException for a missing or non-numeric extra,
                // which leaves remote at 0 and ends the handling below.
                remote = Long.valueOf(intent.getStringExtra("timestamp"));
            } catch(NumberFormatException ex) {
            }
            if(remote == 0) {
                return;
            }
            long local = 0;
            String timestamp = store.getTimestamp();
            try {
                // An unreadable local timestamp counts as 0, so any positive remote value wins.
                // For example, local "100" and remote "250" replace the token, while a remote
                // value of "100" matches local, is not newer, and returns.
                local = Long.parseLong(timestamp);
            } catch(NumberFormatException ex) {
            }
            if(local < remote) {
                String token = intent.getStringExtra("token");
                if("".equals(token)) {
                    return;
                }
                store.setToken(token);
                store.saveToken();
                // 最後に、挨拶処理。
                Logger.log(Log.INFO, "welcome task is complete!");
            }
            else {
                return;
            }

            ScoreCenter sc = ScoreCenter.getInstance();
            if(sc == null) {
                return;
            }
            // The greeting runs only when the host app has already called initialize. Without this
            // check, hello would throw Error from checkInitialized inside the receiver.
            if(sc.handler == null) {
                return;
            }
            if(sc.context == null) {
                return;
            }
            // 挨拶開始。
            sc.hello();

        }
        else if(Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            handlePackageAdded(context, intent);
        }

    }

    /**
     * Does nothing unless both the stored token and its timestamp are non-empty, so the greeting
     * always carries a usable pair.
     */
    private static void handlePackageAdded(Context context, Intent intent) {
        final TokenStore store = new TokenStore(context);
        String token = store.getToken();
        String timestamp = store.getTimestamp();
        if("".equals(token) || "".equals(timestamp)) {
            return;
        }

        // The data string has the form "package:com.example.app"; removing the prefix leaves
        // "com.example.app".
        String packageName = intent.getDataString();
        if(packageName != null) {
            packageName = packageName.replace("package:", "");
        }
        else {
            return;
        }
        Logger.log(Log.INFO, "receive broadcast. new package = " + packageName);

        boolean sent = false;
        // 挨拶サービスの開始。
        // 起動中の挨拶サービスがあれば、そちらに依頼する。なければ自前で起動する。
        ActivityManager manager = (ActivityManager)context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Looks at up to 100 running services. A match is by class name only, so a
        // ScoreCenterService running in any package can receive the greeting.
        List<RunningServiceInfo> serviceList = manager.getRunningServices(100);
        if(serviceList != null) {
            for(RunningServiceInfo service : serviceList) {
                if(service == null) {
                    continue;
                }
                if(service.service == null) {
                    continue;
                }
                if(ScoreCenterService.class.getName().equals(service.service.getClassName())
                        && service.service.getPackageName() != null
                        && !"".equals(service.service.getPackageName())
                        && service.service.getClassName() != null
                        && !"".equals(service.service.getClassName())) {
                    Intent serviceIntent = new Intent();
                    serviceIntent.putExtra("package", packageName);
                    serviceIntent.putExtra("token", token);
                    serviceIntent.putExtra("timestamp", timestamp);
                    serviceIntent.setAction("MARU_SCORE_CENTER_GREETING");
                    // The explicit component sends the intent to that package's service, not to
                    // this app's copy.
                    serviceIntent.setComponent(new ComponentName(
                            service.service.getPackageName(),
                            service.service.getClassName()));
                    try {
                        context.startService(serviceIntent);
                        sent = true;
                    } catch(Exception ex) {
                        // If one service cannot be started, the loop moves on to the next match;
                        // the first successful start ends the search.
                        continue;
                    }
                    Logger.log(Log.INFO, "start service." + service.service.getShortClassName()
                            + " component name = " + service.service.getPackageName());
                    break;
                }
            }
        }
        // Falls back to this app's own service with the same extras when no running service
        // accepted the intent.
        if(!sent) {
            Intent serviceIntent = new Intent(context, ScoreCenterService.class);
            serviceIntent.putExtra("package", packageName);
            serviceIntent.putExtra("token", token);
            serviceIntent.putExtra("timestamp", timestamp);
            serviceIntent.setAction("MARU_SCORE_CENTER_GREETING");
            context.startService(serviceIntent);
            Logger.log(Log.INFO, "start service." + ScoreCenterService.class.getSimpleName()
                    + " component name = " + context.getPackageName());
        }
    }
}
