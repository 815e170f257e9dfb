package jp.maru.scorecenter;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class ScoreWebViewClient extends WebViewClient {
	final ScoreCenterActivity activity;
	/**
	 * Kept only when a call arrives with a null resend message. The next call sends this stored
	 * message instead of handling its own pair.
	 */
	private Message resubmitMessage;

	ScoreWebViewClient(ScoreCenterActivity activity) {
		this.activity = activity;
	}

	static String appendDeviceParams(String url) {
		final Locale locale = Locale.getDefault();
		final String lang = locale != null ? locale.toString() : "";
		final String deviceParameter = "sdkInt=" + Build.VERSION.SDK_INT + "&locale=" + lang;

		final String query;
		if (url.contains("?")) {
			query = "&" + deviceParameter;
		} else {
			query = "?" + deviceParameter;
		}
		return url + query;
	}

	@Override
	public final void onFormResubmission(WebView view, Message dontResend, Message resend) {
		if (resubmitMessage != null) {
			resubmitMessage.sendToTarget();
			return;
		}
		resubmitMessage = dontResend;

		if (resend != null) {
			resend.sendToTarget();
			resubmitMessage = null;
		}

		// The default WebViewClient handling then runs with the same pair of messages.
		super.onFormResubmission(view, dontResend, resend);
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		// While a LoginTask runs the progress dialog stays up, so the login detour shows as one
		// continuous load.
		if (!activity.reloading) {
			activity.progressDialog.dismiss();
		}

		activity.finishRefreshing();

		// Cleared on every finish, so the restore flag covers only the single load started below.
		activity.restoringUrl = false;

		// After a load error the retry overlay owns the screen; RetryClickListener clears this
		// flag before it reloads.
		if (activity.loadFailed) {
			return;
		}

		// The page title is the success signal; any other title is reported as error code 4.
		if ("Score Center".equals(view.getTitle())) {
			if (activity.currentUrl == null || "".equals(activity.currentUrl)) {
				view.setVisibility(View.VISIBLE);
				return;
			}
			// The landing page is swapped for the saved URL while it stays hidden. Setting
			// restoringUrl keeps onPageStarted from showing the progress dialog for that load.
			activity.loadUrl(activity.currentUrl);
			activity.focusWebView();
			view.setVisibility(View.INVISIBLE);
			activity.restoringUrl = true;
			return;
		}

		if (activity.callback != null) {
			activity.callback.onError(4);
		}
		Logger.log(Log.ERROR, view.getTitle());
	}

	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (!activity.navigatedBack && !activity.restoringUrl) {
			activity.progressDialog.show();
		}

		// A login URL can arrive here as well as through shouldOverrideUrlLoading. Both paths stop
		// the page and start the token fetch.
		if (url.contains("/login")) {
			// リロード中のページを止める
			activity.reloading = true;
			view.stopLoading();
			new LoginTask(this).execute((Void)null);
		}
	}

	@Override
	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);

		// Set before the overlay is built, so onPageFinished for the failed load leaves the view
		// hidden.
		activity.loadFailed = true;

		activity.webView.setVisibility(View.INVISIBLE);

		// Each error adds a new overlay to rootLayout, and each retry listener removes only the
		// overlay it was built with.
		final LinearLayout linear = new LinearLayout(activity.getApplicationContext());
		linear.setVerticalScrollBarEnabled(true);
		linear.setHorizontalScrollBarEnabled(true);
		linear.setLayoutParams(ScoreCenterActivity.MATCH_PARENT_PARAMS);
		linear.setVisibility(View.VISIBLE);
		linear.setBackgroundColor(Color.BLACK);
		linear.setGravity(Gravity.CENTER);

		final TextView errorMessage = new TextView(activity.getApplicationContext());
		errorMessage.setText("アクセスできません");

		final Button retry = new Button(activity.getApplicationContext());
		retry.setText("再試行");

		linear.addView(errorMessage);
		linear.addView(retry);

		activity.rootLayout.addView(linear);

		activity.clickListener = new RetryClickListener(this, linear);
		retry.setOnClickListener(activity.clickListener);
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("app://error")) {
			if (url.startsWith("app://error/unknown_user")) {
				// ユーザ認証エラー
				Logger.log(Log.ERROR, "unknown user!");
				if (activity.callback != null) {
					activity.callback.onError(1);
				}
			} else if (url.startsWith("app://error/unknown_package")) {
				// パッケージチェックエラー
				Logger.log(Log.ERROR, "unknown package!");
				if (activity.callback != null) {
					activity.callback.onError(2);
					return true;
				}
			} else if (url.startsWith("app://error/invalid_parameter")) {
				// パラメータチェックエラー
				Logger.log(Log.ERROR, "invalid parameter!");
				if (activity.callback != null) {
					activity.callback.onError(3);
					return true;
				}
			}
		} else if (url.startsWith("app://action")) {
			view.stopLoading();

			if (url.startsWith("app://action/run")) {
				String[] array = url.split("=", -1);
				String packageName = array[1];
				if (activity.callback != null) {
					activity.callback.onRunAction(packageName);
					return true;
				}
			} else if (url.startsWith("app://action/list")) {
				final TokenStore session = new TokenStore(activity.getApplicationContext());

				// インストールされているScoreCenterアプリを検索
				final List<ResolveInfo> receivers = activity.getPackageManager().
					queryBroadcastReceivers(new Intent("MARU_SCORE_CENTER_SYNC"), 0);

				final int packageCount = receivers.size();
				// The parameter order is fixed: token, this app's package, then each syncing
				// package. With two receivers, the list holds four entries before encryption.
				final ArrayList<String> sendParams = new ArrayList<String>(packageCount + 2);
				sendParams.add(session.getToken());
				sendParams.add(activity.getPackageName());

				for (int i = 0; i < packageCount; i++) {
					if (receivers.get(i).activityInfo != null) {
						sendParams.add(receivers.get(i).activityInfo.packageName);
					}
				}

				final String encryptedParam = ParamEncryptor.encryptParams(sendParams);

				// The encrypted list is posted as the params form field to the game list page.
				activity.postToUrl(appendDeviceParams(ApiEndpoints.BASE_URL + "/user/game/index"), "params=" + encryptedParam);
				return true;
			} else if (url.startsWith("app://action/update")) {
				if (activity.callback != null) {
					activity.callback.onUpdate();
					return true;
				}
			} else if (url.startsWith("app://action/logout")) {
				if (activity.callback != null) {
					activity.callback.onLogout();
					return true;
				}
			} else if (url.startsWith("app://action/return_to_app")) {
				if (activity.callback != null) {
					activity.callback.onReturnToApp();
					return true;
				}
			}
			// Unrecognised actions, and known ones with no callback, are still consumed here.
			return true;
		} else if (!url.startsWith(ApiEndpoints.BASE_URL)) {
			// 外部URLはブラウザで開く
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			return true;
		} else if (!url.contains("/login")) {
			// ログイン以外のページロード
			activity.loadUrl(appendDeviceParams(url));
			return true;
		}

		// A token fetch is already running, and its onPostExecute will load the next page.
		if (activity.reloading) {
			return true;
		}

		// アクセストークンの取得と保存
		view.stopLoading();

		activity.reloading = true;
		new LoginTask(this).execute((Void)null);

		return true;
	}
}
