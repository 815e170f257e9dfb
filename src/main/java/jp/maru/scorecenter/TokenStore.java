/*
 * Keeps the user token and its save time in private shared preferences, and fetches a fresh token
 * from the API. The constructor loads both values, setToken changes only memory until saveToken
 * writes to storage, and clearToken wipes the file and reloads. requestToken copies the web cookie
 * jar for the API base URL into a new HttpClient, so the token request carries the same cookies.
 * broadcastSync announces the held values to receivers that hold the sync permission.
 */
package jp.maru.scorecenter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;
import android.webkit.CookieManager;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EntityUtils;

final class TokenStore {
    private String timestamp;
    private Context context;
    private String token;

    /**
     * @param context 使用するContext
     */
    TokenStore(final Context context) {
        this.context = context;
        this.loadPreferences();
    }

    /**
     * 最新のトークンをAPIに要求する.
     *
     * @return 最新のトークン
     */
    static String requestToken() {
        // Any failure, including a missing cookie string for the base URL, is caught below,
        // logged, and turned into null.
        try {
            final CookieManager cookie_manager = CookieManager.getInstance();
            final String[] cookie_pairs = cookie_manager.getCookie(
                    ApiEndpoints.BASE_URL
            ).split(";", -1);

            final DefaultHttpClient client = new DefaultHttpClient();

            for (final String cookie_pair : cookie_pairs) {
                // Each "name=value" pair becomes a cookie scoped to the base URL's host and root
                // path; a piece with no '=', such as the empty one after a trailing ';', has no
                // second element and is skipped.
                final String[] tuple = cookie_pair.trim().split("=", -1);
                try {
                    final BasicClientCookie cookie = new BasicClientCookie(tuple[0], tuple[1]);
                    cookie.setDomain(new URI(ApiEndpoints.BASE_URL).getHost());
                    cookie.setPath("/");
                    client.getCookieStore().addCookie(cookie);
                } catch (final ArrayIndexOutOfBoundsException e) {
                    continue;
                }
            }

            final HttpPost post = RequestFactory.createPost();
            post.setURI(new URI(
                    ApiEndpoints.BASE_URL.concat("/user/account/request-token")
            ));
            final HttpResponse response = client.execute(post, HttpContextFactory.createHttpContext());
            // Any status other than 200 gives null; the body of a 200 reply is returned as the
            // token text.
            if (200 != response.getStatusLine().getStatusCode()) {
                return null;
            }
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (final Exception e) {
            Logger.log(Log.ERROR, "fail! " + e.toString());
        }
        return null;
    }

    /**
     * プリファレンスからトークンを読み込む.
     */
    private void loadPreferences() {
        SharedPreferences pref = this.context.getSharedPreferences(
                "jp.maru.scorecenter.token",
                Context.MODE_PRIVATE
        );
        // Entries that are not stored load as empty strings.
        this.token = pref.getString("token", "");
        this.timestamp = pref.getString("timestamp", "");
    }

    /**
     * このストアの保持しているトークンを取得する.
     *
     * @return トークン文字列
     */
    final String getToken() {
        return this.token;
    }

    /**
     * このストアに新しいトークンをセットする
     *
     * @param token トークン文字列
     */
    final void setToken(String token) {
        // Only the in-memory value changes, so saveToken must follow for the token to persist.
        this.token = token;
    }

    /**
     * このストアの保持しているトークンの取得日時を取得する.
     *
     * @return 取得日時文字列
     */
    final String getTimestamp() {
        return this.timestamp;
    }

    /**
     * トークンをプリファレンスに保存する.
     */
    final void saveToken() {
        SharedPreferences pref = this.context.getSharedPreferences(
                "jp.maru.scorecenter.token", Context.MODE_PRIVATE);
        final Editor editor = pref.edit();
        editor.putString("token", this.token);
        // The stored timestamp is the save time in epoch milliseconds, while the timestamp field
        // keeps its loaded value.
        editor.putString("timestamp", String.valueOf(System.currentTimeMillis()));
        editor.commit();
    }

    /**
     * トークンを削除する.
     */
    final void clearToken() {
        SharedPreferences pref = this.context.getSharedPreferences(
                "jp.maru.scorecenter.token", Context.MODE_PRIVATE);
        // After the clear, reloading sets both fields to their empty defaults.
        pref.edit().clear().commit();
        this.loadPreferences();
    }

    /**
     * トークンを共有するアプリに向けて同期用のBroadcastを発行する.
     */
    final void broadcastSync() {
        final Intent intent = new Intent();
        intent.putExtra("token", this.token);
        intent.putExtra("timestamp", this.timestamp);
        intent.putExtra("package", this.context.getPackageName());
        intent.setAction("MARU_SCORE_CENTER_SYNC");
        // The broadcast carries the held values and this app's package name, and Android delivers
        // it only to receivers that hold the named permission.
        this.context.getApplicationContext().sendBroadcast(intent, "jp.maru.scorecenter.permission.SYNC");
        Logger.log(Log.INFO, "MARU_SCORE_CENTER_SYNC");
    }

}
