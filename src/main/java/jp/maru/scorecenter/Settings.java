/*
 * Holds two boolean preferences, WebView caching (default on) and logging (default off), loaded
 * once from a private preferences file when the object is built. Setters change only the in-memory
 * values; nothing reaches storage until save(), which writes both keys and commits synchronously.
 */
package jp.maru.scorecenter;

import android.content.Context;
import android.content.SharedPreferences;

public final class Settings {
	private Context context;

	private boolean webViewCacheEnable;
	private boolean logEnable;

	Settings(Context context) {
		this.context = context;
		final SharedPreferences settings = this.context.getSharedPreferences("jp.maru.scorecenter.settings", Context.MODE_PRIVATE);
		webViewCacheEnable = settings.getBoolean("isWebViewCacheEnable", true);
		logEnable = settings.getBoolean("isLogEnable", false);
	}

	final void setWebViewCacheEnable(boolean isEnable) {
		webViewCacheEnable = isEnable;
	}

	final boolean getWebViewCacheEnable() {
		return webViewCacheEnable;
	}

	final void setLogEnable(boolean isEnable) {
		logEnable = isEnable;
	}

	final boolean getLogEnable() {
		return logEnable;
	}

	final void save() {
		final SharedPreferences settings = this.context.getSharedPreferences("jp.maru.scorecenter.settings", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isWebViewCacheEnable", webViewCacheEnable);
		editor.putBoolean("isLogEnable", logEnable);
		// Both values are written on every save, even if only one of them changed.
		editor.commit();
	}
}
