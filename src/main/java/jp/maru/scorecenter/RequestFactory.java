/*
 * Builds an HttpPost that carries the device's SDK level and default locale as headers, with the
 * locale header empty if there is no default. Callers must set the URI themselves.
 */
package jp.maru.scorecenter;

import android.os.Build;

import java.util.Locale;

import org.apache.http.client.methods.HttpPost;

public final class RequestFactory {

	static HttpPost createPost() {
		Locale locale = Locale.getDefault();
		String localizedLang = "";
		if (locale != null) {
			localizedLang = locale.toString();
		}

		HttpPost post = new HttpPost();
		post.setHeader("sdkInt", String.valueOf(Build.VERSION.SDK_INT));
		post.setHeader("locale", localizedLang);

		return post;
	}
}
