/*
 * Gives a host app one process-wide entry point to a remote score service. A lazily created
 * singleton keeps the app Context and a main-thread Handler, both set by initialize. Each public
 * method checks the SDK level, initialization and the INTERNET permission in turn, then posts a
 * Runnable to that Handler, so the real work runs on the UI thread. The static helpers send
 * blocking HTTP POSTs to ApiEndpoints.BASE_URL, with their arguments encrypted by ParamEncryptor
 * into a single "params" form field, and they report failure through their return value rather
 * than by throwing. initialize must run on the UI thread before any other public method, or those
 * methods throw Error.
 */
package jp.maru.scorecenter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class ScoreCenter {
    private static final String TAG = ScoreCenter.class.getSimpleName();
    /**
     * Created on the first getInstance call; the shown code never resets it, so every caller
     * shares the same context, handler and flags.
     */
    private static ScoreCenter instance;

    /**
     * The first call runs the private constructor, which also resets the global logging flag, so
     * the defaults below take effect only when the singleton is first created.
     */
    public final static ScoreCenter getInstance() {
        if (instance == null) {
            instance = new ScoreCenter();
        }
        return instance;
    }

    /**
     * コンストラクタ
     */
    private ScoreCenter() {
        // These are defaults only: ScoreCenterActivity.onCreate overwrites both from the stored
        // Settings whenever the activity starts.
        Logger.enabled = false;
        keepViewCacheEnabled = true;
    }

    /**
     * Runs synchronously on the calling thread and returns the response body decoded as UTF-8 only
     * on HTTP 200. Any other status, and any exception from building, encrypting or sending the
     * request, returns null, so callers cannot tell a server refusal from a network error.
     */
    static String fetchAccountName(String token) {
        try {
            HttpPost post = RequestFactory.createPost();
            post.setURI(new URI(ApiEndpoints.BASE_URL + "/user/account/get-name"));
            // The token is the only element of the encrypted list, and it is sent in the same
            // "params" field that updateAccount uses.
            String encrypted = ParamEncryptor.encryptParams(Arrays.asList(token));
            List<NameValuePair> pairs = new ArrayList<NameValuePair>(1);
            pairs.add(new BasicNameValuePair("params", encrypted));
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, "UTF-8");
            post.setEntity(entity);

            // A fresh HttpContext and client are made for each call, so no connection or cookie
            // state carries over between calls.
            HttpContext context = HttpContextFactory.createHttpContext();
            DefaultHttpClient client = new DefaultHttpClient();

            HttpResponse response = client.execute(post, context);
            if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
                return null;
            }
            return EntityUtils.toString(response.getEntity(), "UTF-8");

        } catch (Exception e) {
            Logger.log(Log.ERROR, "fail!" + e.toString());
        }
        return null;
    }

    /**
     * ECLAIR_MR1 is API level 7. Every public entry point calls this first and returns silently
     * below that level, before any Error-throwing check runs.
     */
    static boolean isSdkSupported() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR_MR1) {
            Logger.log(Log.ERROR, "system build version must be 7 and over.");
            return false;
        }
        return true;
    }

    /**
     * Copies the WebView's cookies for BASE_URL into a fresh client's cookie store, so the logout
     * POST carries the same session the pages use. Any exception while reading the cookies,
     * building the request or sending it returns false.
     */
    static boolean logout() {
        try {
            // A limit of -1 keeps empty trailing pieces. For example, "a=1; b=2" splits into "a=1"
            // and " b=2", and the trim below turns the second piece into "b=2".
            String[] cookiePairs = CookieManager.getInstance().getCookie(ApiEndpoints.BASE_URL).split(";", -1);
            DefaultHttpClient client = new DefaultHttpClient();
            for (String cookiePair : cookiePairs) {
                // "a=1" gives the name "a" and the value "1". A piece without "=", such as "a",
                // gives a one-element array, so pair[1] throws and that piece is skipped by the
                // catch below.
                String[] pair = cookiePair.trim().split("=", -1);
                try {
                    BasicClientCookie cookie = new BasicClientCookie(pair[0], pair[1]);
                    // Scoping each cookie to the host of BASE_URL with path "/" makes the client
                    // send it on the logout request below.
                    cookie.setDomain(new URI(ApiEndpoints.BASE_URL).getHost());
                    cookie.setPath("/");
                    client.getCookieStore().addCookie(cookie);
                } catch (ArrayIndexOutOfBoundsException e) {
                    // 「名前=値」の形になっていないクッキーは無視する。
                }
            }

            HttpPost post = RequestFactory.createPost();
            post.setURI(new URI(ApiEndpoints.BASE_URL + "/user/auth/logout"));

            HttpContext context = HttpContextFactory.createHttpContext();

            // ステータスコードに関わらず、送信できればログアウト成功とする。
            client.execute(post, context);
            // Success means only that execute returned; the HTTP status is never read.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * アプリケーションのメインスレッドのコンテキスト。
     */
    Context context;
    /**
     * アプリケーションのメインスレッドのハンドラ
     */
    Handler handler;
    /**
     * falseの場合、アクティビティ破棄時にWebViewのキャッシュを消去する。
     */
    boolean keepViewCacheEnabled;

    /**
     * initializeが呼ばれているか調べる。
     *
     * コンテキストまたはハンドラが未設定の場合、Errorを発生させる。
     */
    private void checkInitialized() {
        // Error is thrown instead of an Exception, so catch blocks for Exception or
        // RuntimeException, such as the one in hello, do not swallow a missing initialize call.
        if(context == null) {
            throw new Error(TAG + ": context is null. please call method 'initialize'.");
        }
        if(handler == null) {
            throw new Error(TAG + ": hanlder is null. please call method 'initialize'.");
        }
    }

    /**
     * インターネットのアクセス許可が与えられているか調べる。
     *
     * このメソッド呼び出し時、アプリケーションにインターネットのアクセス権限が与えられていなければ、
     * Errorを発生させる。
     */
    private void checkInternetPermission() {

        // Uses context without a null check, so every caller runs checkInitialized first.
        if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            throw new Error(TAG
                    + ": application requires permission to access the internet.");
        }

    }

    /**
     * <h2>プロフィール情報を更新します。</h2>
     * 画像がある場合は一時ファイルに保存してから送信します。
     *
     * @param token
     *            変更を行なうトークン
     * @param data
     *            変更後の表示名とプロフィール画像。画像がnullの場合、画像は送信されません。
     * @return 更新に成功した場合true
     */
    final boolean updateAccount(String token, ProfileData data) {
        // Also serves as a flag: non-null means the image was written to the private file and the
        // multipart path below is taken.
        String fileName = null;

        String displayName = data.text;
        Bitmap image = data.icon;
        // 画像がなければ普通にPOSTする。
        // 画像があれば一時ファイルに保存してから送信する。
        if (image != null) {
            // A fixed name, so each call overwrites the same private file instead of creating a
            // new one.
            fileName = "jp.maru.gamecenter.temp_upload_file";
            FileOutputStream stream = null;
            try {
                // 保存されるファイルはcontext.getFilesDir()に保存される。
                stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                // For PNG, the quality value is ignored because the format is lossless. If
                // compress returns false, the method returns before any network request is made.
                if (!image.compress(CompressFormat.PNG, 100, stream)) {
                    return false;
                }
                stream.flush();
            } catch (Exception ex) {
                return false;
            } finally {
                // Errors on close are ignored because the data was already flushed; the finally
                // block runs for the early returns above as well.
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception e) {

                }
            }
        }

        try {
            String url = ApiEndpoints.BASE_URL + "/user/account/update";

            // Token and display name are encrypted together in that order. The resulting "params"
            // pair is sent by both upload paths below.
            String encrypted = ParamEncryptor.encryptParams(Arrays.asList(token, displayName));
            List<NameValuePair> pairs = new ArrayList<NameValuePair>(1);
            pairs.add(new BasicNameValuePair("params", encrypted));

            // The multipart upload sends the "params" pair plus the file at getFilesDir()/fileName
            // under the part name "image_data". Success is judged only by upload() returning
            // non-null.
            if (fileName != null) {
                // 画像があった場合。
                MultipartUploader uploader = new MultipartUploader(url, pairs, "image_data", context
                        .getFilesDir().toString()
                        + "/" + fileName);
                if (uploader.upload() == null) {
                    // 送信できなければ変更失敗。
                    return false;
                }
            }
            else {
                // 画像がない場合。
                HttpPost post = RequestFactory.createPost();
                post.setURI(new URI(url));

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, "UTF-8");
                post.setEntity(entity);

                // This local variable shadows the context field inside this block only; the
                // deleteFile call further down is outside it and uses the field.
                HttpContext context = HttpContextFactory.createHttpContext();

                DefaultHttpClient client = new DefaultHttpClient();
                HttpResponse response = client.execute(post, context);

                if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
                    // 200以外は変更失敗。
                    return false;
                }
            }

            // The temporary file is deleted only after a successful send. Failure returns skip
            // this step and leave the file to be overwritten on the next call.
            if (fileName != null) {
                context.deleteFile(fileName);
            }
            return true;

        } catch (Exception e) {
            Logger.log(Log.ERROR, e.getMessage());
            return false;
        }

    }

    /**
     * ログインしていなければその旨をトーストで表示し、
     * ログインしていればトークンを付けてサービスを起動します。
     */
    public void hello() {
        // The order matters: an unsupported SDK returns quietly, and only then can the two checks
        // throw Error.
        if(! isSdkSupported()) {
            return;
        }
        checkInitialized();
        checkInternetPermission();

        try {
            TokenStore store = new TokenStore(context);
            // An empty stored token is treated as logged out, so only the toast is shown and no
            // service is started.
            if("".equals(store.getToken())) {
                final Toast toast = Toast.makeText(context.getApplicationContext(),
                        "スコアセンターにログインされていません。", Toast.LENGTH_SHORT);
                if(handler == null) {
                    toast.show();
                }
                else {
                    // Posting to the main-thread Handler keeps toast display on the UI thread,
                    // whichever thread calls hello.
                    handler.post(new ToastShowRunnable(this, toast));
                }
                return;
            }

            // 結果を受け取るレシーバーを登録し、このコンテキストでサービスを起動する。
            IntentFilter filter = new IntentFilter();
            filter.addAction("MARU_SCORE_CENTER_NAME");
            // A new LoginGreetingReceiver is registered on every call, using the stored context,
            // for the same action that the service intent carries.
            context.registerReceiver(new LoginGreetingReceiver(this), filter);

            Intent intent = new Intent(context, ScoreCenterService.class);
            intent.setAction("MARU_SCORE_CENTER_NAME");
            // The stored token goes to ScoreCenterService as the "token" extra; the reply is
            // expected on the "MARU_SCORE_CENTER_NAME" action registered above.
            intent.putExtra("token", store.getToken());
            context.startService(intent);
        }
        catch(RuntimeException ex) {
            // Runtime failures while reading the token or starting the service end the greeting
            // quietly. The Error checks run before this try, so they are not caught here.
            return;
        }
    }

    /**
     * Throws Error unless it is called on the thread of the context's main looper. The first
     * non-null context and handler are kept, and later calls never replace them. new Handler()
     * binds to the current thread's looper, which was just checked to be the main one.
     */
    public void initialize(Context context) {
        if(!Thread.currentThread().equals(context.getMainLooper().getThread())) {
            throw new Error("please call method 'initialize' in the UI thread.");
        }
        if(this.context == null) {
            this.context = context;
        }
        if(handler == null) {
            handler = new Handler();
        }
    }
    /**
     * <h2>スコアを投稿します。</h2>
     *
     * アプリケーションにINTERNETのユーザーパーミッションが必要です。<br>
     *
     * @param score
     *            投稿するスコアを指定します。nullまたは空の場合、Errorを投げます。<br>
     * @param boardId
     *            対象のスコアボードを指定します。nullまたは空の場合、Errorを投げます。<br>
     */
    public void postScore(final String score, final String boardId) {
        // Validation happens after the initialization checks. A whitespace-only value counts as
        // empty, so a score of "  " throws Error. The request runs later on the main thread, and
        // the Runnable takes boardId before score.
        if(! isSdkSupported()) {
            return;
        }
        checkInitialized();
        checkInternetPermission();
        if(score == null || score.trim().length() == 0) {
            throw new Error(TAG + ":postScore arg1 is null or empty.");
        }
        if(boardId == null || boardId.trim().length() == 0) {
            throw new Error(TAG + ":postScore arg2 is null or empty.");
        }
        handler.post(new ScoreboardRequestRunnable(this, boardId, score));
    }

    /**
     * <h2>WebViewのキャッシュを保持するか切替えます。</h2>
     *
     * @param cacheEnable
     *            trueの場合、アクティビティ破棄時にキャッシュを消去しません。<br>
     */
    public void setKeepViewCacheEnable(boolean cacheEnable) {
        // The in-memory flag changes at once, and CacheSettingSaveRunnable saves it later on the
        // main thread. ScoreCenterActivity.onDestroy reads the flag to decide whether to clear the
        // WebView cache.
        if(! isSdkSupported()) {
            return;
        }
        checkInitialized();
        checkInternetPermission();
        keepViewCacheEnabled = cacheEnable;
        handler.post(new CacheSettingSaveRunnable(this));
    }

    /**
     * ログ出力をするかどうかを切り替えます。
     *
     * @param enabled
     *            ログを出力する場合にはtrue、ログを出力しない場合にはfalseを指定します。<br>
     *            既定値はログ出力しない（false）ものとします。<br>
     */
    public void setLogEnable(boolean enabled) {
        // Logger.enabled is static, so the change applies to all logging in the process at once.
        // It is saved later by LogSettingSaveRunnable, and onCreate reads it back from Settings.
        if(! isSdkSupported()) {
            return;
        }
        checkInitialized();
        checkInternetPermission();
        Logger.enabled = enabled;
        handler.post(new LogSettingSaveRunnable(this));
    }

    /**
     * スコアボードを指定せずにスコアセンターを表示します。
     */
    public void show() {
        // A null boardId means the launch names no scoreboard.
        show(null);
    }

    /**
     * <h2>スコアセンターを表示します。</h2>
     *
     * アプリケーションにINTERNETのユーザーパーミッションが必要です。<br>
     *
     * @param boardId
     *            表示するスコアボード。nullの場合は指定しません。
     */
    public void show(final String boardId) {
        if(! isSdkSupported()) {
            return;
        }
        checkInitialized();
        checkInternetPermission();
        // The activity is launched from the main thread by LaunchActivityRunnable, with the board
        // id passed through.
        handler.post(new LaunchActivityRunnable(this, boardId));
    }
}
