/*
 * Builds the request the activity posts to load a ranking page. In the background it first submits
 * any pending score, then assembles the URL and an encrypted parameter string. On the UI thread it
 * sends them as a "params=" form body through activity.postToUrl.
 */
package jp.maru.scorecenter;

import android.os.AsyncTask;
import android.os.Build;

import java.util.Arrays;
import java.util.Locale;

final class RankingUrlTask extends AsyncTask {
	final ScoreCenterActivity activity;
	
	RankingUrlTask(ScoreCenterActivity activity) {
		this.activity = activity;
	}
	
	protected final Object doInBackground(Object... s) {
		// The single task argument is the board id, and it may be null.
		String boardId = ((String[])s)[0];
		
		TokenStore tokenStore = new TokenStore(this.activity.getApplicationContext());
		
		PendingScore.submitPending(this.activity.getApplicationContext(), tokenStore.getToken());
		
		this.activity.initCallback();
		
		// With a board id the path is BASE_URL + "/user/game/ranking"; with null it is BASE_URL +
		// "/user/game/mode", and the board id sent is empty.
		String url = new StringBuilder(ApiEndpoints.BASE_URL).append("/user/game/").append(boardId != null ? "ranking" : "mode").toString();
		String packageName = this.activity.getPackageName();
		String scoreboardId = boardId != null ? boardId : "";
		
		String language;
		Locale locale = Locale.getDefault();
		if(locale != null)
			language = locale.toString();
		else language = "";
		
		Integer release = Build.VERSION.SDK_INT;
		
		String token = tokenStore.getToken();
		
		// The five values are encrypted in this order into one string, which becomes the second
		// element of the result.
		return new String[]{ url, ParamEncryptor.encryptParams(Arrays.asList(packageName, scoreboardId, language, release.toString(), token)) };
	}
	
	protected final void onPostExecute(Object result) {
		String[] urlAndParams = (String[])result;
		// Anything other than a two-element array is dropped, and nothing is posted.
		if(urlAndParams == null || urlAndParams.length != 2) return;
		
		String url = urlAndParams[0];
		String params = urlAndParams[1];
		
		StringBuilder sb = new StringBuilder("params").append("=").append(params);
		this.activity.postToUrl(url, sb.toString());
	}
}
