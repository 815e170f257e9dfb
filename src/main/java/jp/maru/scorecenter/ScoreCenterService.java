/*
 * Background worker that handles three actions, one intent at a time, on the IntentService worker
 * thread. A name request turns a token into an account name and broadcasts it back. A score
 * request finds every app with a receiver for the sync action, reads each app's min and max score
 * tables and posts three parallel lists in a single call. A greeting checks that the named package
 * declares the score-center metadata flag, then sends that package a welcome broadcast carrying
 * the token and timestamp. Nothing is kept between intents.
 */
package jp.maru.scorecenter;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScoreCenterService extends IntentService {
	private static final String logTag = ScoreCenterService.class.getSimpleName();

	public ScoreCenterService() {
		// The simple class name doubles as the name of the IntentService worker thread.
		super(logTag);
	}

	/**
	 * Stops silently on a missing or empty token. collectScores fills the three lists in step, so
	 * index i in each list refers to the same board. Any exception from posting is swallowed, so a
	 * failed upload leaves no trace here.
	 */
	private void syncScores(Intent intent) {
		Logger.log(Log.INFO, "action score");
		final String token = intent.getStringExtra("token");
		if (token == null || "".equals(token)) {
			return;
		}

		// インストールされているScoreCenterアプリを検索
		final Intent queryIntent = new Intent("MARU_SCORE_CENTER_SYNC");
		final PackageManager pm = getPackageManager();
		// Any package with a receiver for this action counts as a source. Unlike the greeting
		// path, no metadata check is done here.
		List<ResolveInfo> receivers = pm.queryBroadcastReceivers(queryIntent, 0);

		final int receiverSize = receivers.size();
		ArrayList<String> scoreBoardIds = new ArrayList<String>(receiverSize);
		ArrayList<String> minScoreArray = new ArrayList<String>(receiverSize);
		ArrayList<String> maxScoreArray = new ArrayList<String>(receiverSize);

		// 各アプリからポイントを収集
		for (int i = 0; i < receiverSize; i++) {
			final ResolveInfo receiverInfo = receivers.get(i);
			// An entry without activityInfo carries no package name to read, so it is skipped.
			if (receiverInfo.activityInfo == null) continue;
			final String targetPackage = receiverInfo.activityInfo.packageName;

			collectScores(targetPackage, scoreBoardIds, minScoreArray, maxScoreArray);
		}

		try {
			PendingScore.postScores(getApplicationContext(), token,
				scoreBoardIds.toArray(new String[scoreBoardIds.size()]),
				minScoreArray.toArray(new String[minScoreArray.size()]),
				maxScoreArray.toArray(new String[maxScoreArray.size()]));
		} catch (Exception e) {
		}
	}

	@SuppressWarnings("deprecation")
	private void collectScores(String targetPackage, ArrayList<String> scoreBoardIds, ArrayList<String> minScoreArray, ArrayList<String> maxScoreArray) {
		Context appContext;
		try {
			// CONTEXT_IGNORE_SECURITY asks for the context to be created without that package's
			// security restrictions. A NameNotFoundException ends collection for this package
			// only.
			appContext = createPackageContext(targetPackage, Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e1) {
			return;
		}
		if (appContext == null) {
			return;
		}

		// These table names must match the ones the scoring app writes to.
		SharedPreferences minScoreTable = appContext.getSharedPreferences("jp.maru.scorecenter.score.min", Context.MODE_PRIVATE);
		SharedPreferences maxScoreTable = appContext.getSharedPreferences("jp.maru.scorecenter.score.max", Context.MODE_PRIVATE);

		Map<String, ?> minScorePrefs = minScoreTable.getAll();
		Map<String, ?> maxScorePrefs = maxScoreTable.getAll();

		if (minScorePrefs == null || minScorePrefs.isEmpty() ||
			maxScorePrefs == null || maxScorePrefs.isEmpty()) {
			return;
		}

		for (String scoreBoardId: minScorePrefs.keySet()) {
			// Values are cast to String, so scores must be stored as strings.
			String minScore = (String) minScorePrefs.get(scoreBoardId);
			String maxScore = (String) maxScorePrefs.get(scoreBoardId);
			if (scoreBoardId == null || "".equals(scoreBoardId) ||
				minScore == null || "".equals(minScore) ||
				maxScore == null || "".equals(maxScore)) {
				continue;
			}
			scoreBoardIds.add(scoreBoardId);
			minScoreArray.add(minScore);
			maxScoreArray.add(maxScore);

			Logger.log(Log.INFO, "target package = " + targetPackage + " / min score = " + minScore + " / max score = " + maxScore + " / scoreBoardId = " + scoreBoardId);
		}
	}

	/**
	 * Reads the boolean application metadata flag through getPackageInfo. Any lookup failure or
	 * missing piece yields false rather than an exception.
	 */
	private boolean isScoreCenterPackage(String targetPackage) {
		PackageInfo packageInfo;
		try {
			packageInfo = getPackageManager().getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
		} catch (Exception e) {
			Logger.log(Log.INFO, "package " + targetPackage + " is not found.");
			return false;
		}
		if (packageInfo == null) {
			Logger.log(Log.INFO, "packageInfo is null");
			return false;
		}
		if (packageInfo.applicationInfo == null) {
			Logger.log(Log.INFO, "packageInfo.applicationInfo is null");
			return false;
		}
		if (packageInfo.applicationInfo.metaData == null) {
			Logger.log(Log.INFO, "packageInfo.applicationInfo.metaData is null");
			return false;
		}
		return packageInfo.applicationInfo.metaData.getBoolean("maru-scorecenter_app", false);
	}

	/**
	 * Same flag check through getApplicationInfo, used as the second attempt when the package-info
	 * route gives false.
	 */
	private boolean isScoreCenterApplication(String targetPackage) {
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = getPackageManager().getApplicationInfo(targetPackage, PackageManager.GET_META_DATA);
		} catch (Exception e) {
			Logger.log(Log.INFO, "package " + targetPackage + " is not found.");
			return false;
		}
		if (applicationInfo == null) {
			Logger.log(Log.INFO, "applicationInfo is null");
			return false;
		}
		if (applicationInfo.metaData == null) {
			Logger.log(Log.INFO, "applicationInfo.metaData is null");
			return false;
		}
		return applicationInfo.metaData.getBoolean("maru-scorecenter_app", false);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Logger.log(Log.INFO, "start");

		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		if ("MARU_SCORE_CENTER_NAME".equals(action)) {
			Logger.log(Log.INFO, "action name");
			// アカウント名の取得
			final String token = intent.getStringExtra("token");
			if (token == null || "".equals(token)) {
				return;
			}
			// This lookup runs on the worker thread. The reply is broadcast under the same action
			// name, so listeners match on that action.
			String accountName = ScoreCenter.fetchAccountName(token);

			Intent sendIntent = new Intent();
			sendIntent.setAction("MARU_SCORE_CENTER_NAME");
			sendIntent.putExtra("name", accountName);
			getBaseContext().sendBroadcast(sendIntent);
		} else if ("MARU_SCORE_CENTER_SCORE".equals(action)) {
			syncScores(intent);
		} else if ("MARU_SCORE_CENTER_GREETING".equals(action)) {
			Logger.log(Log.INFO, "action greeting");

			// The welcome is addressed to this package, so a missing one ends the greeting at
			// once.
			String targetPackage = intent.getStringExtra("package");
			Logger.log(Log.INFO, "handle intent. target package = " + targetPackage);
			if (targetPackage == null) {
				return;
			}

			// 情報の取得
			String ownerToken = intent.getStringExtra("token");
			String timeStamp = intent.getStringExtra("timestamp");
			// An empty token or timestamp ends the greeting; otherwise both are passed through
			// unchanged in the welcome.
			if ("".equals(ownerToken) || "".equals(timeStamp)) {
				// token or timeStamp is empty.
				Logger.log(Log.INFO, "token or timeStamp is empty.");
				Logger.log(Log.INFO, "exit");
				return;
			}

			// そのアプリがScoreCenterアプリか確認
			boolean isScoreCenterPackage = isScoreCenterPackage(targetPackage);
			if (!isScoreCenterPackage) {
				isScoreCenterPackage = isScoreCenterApplication(targetPackage);
			}
			if (!isScoreCenterPackage) {
				// not a scorecenter app.
				Logger.log(Log.INFO, "package " + targetPackage + " is not a scorecnter app.");
				Logger.log(Log.INFO, "exit");
				return;
			}

			// WELCOMEアクションを投げる
			Intent sendIntent = new Intent();
			// The stopped-packages flag exists from API 12 on. It lets the broadcast reach an app
			// that was never launched or was force-stopped.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				int value = Intent.FLAG_INCLUDE_STOPPED_PACKAGES;
				try {
					// The value is read by reflection at runtime. If the field can't be read, the
					// compile-time constant stays in place.
					Field field = Intent.class.getField("FLAG_INCLUDE_STOPPED_PACKAGES");
					value = field.getInt(Intent.class);
				} catch (NoSuchFieldException e) {
				} catch (IllegalAccessException e) {
				}
				sendIntent.addFlags(value);
			}
			sendIntent.putExtra("token", ownerToken);
			sendIntent.putExtra("timestamp", timeStamp);
			sendIntent.putExtra("target", targetPackage);
			// The action is prefixed with the target package, and setPackage limits delivery to
			// that package, so only the target receives the welcome.
			sendIntent.setAction(targetPackage + ".MARU_SCORE_CENTER_WELCOME");
			sendIntent.setPackage(targetPackage);
			sendBroadcast(sendIntent);
			Logger.log(Log.INFO, "sync broadcast send!");
		}
	}
}
