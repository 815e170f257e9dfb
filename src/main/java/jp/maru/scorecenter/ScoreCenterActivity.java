/*
 * Shows the score pages in a full-screen WebView. onCreate reads the optional "scoreBoardId" from
 * the launch Intent and initializes the ScoreCenter singleton if the host has not done so. It then
 * applies the saved log and cache settings, builds the WebView with its own clients and user
 * agent, shows a progress dialog and starts RankingUrlTask to fetch the first page. The
 * package-private helpers and flags are shared with the clients, callbacks and receivers that
 * receive this activity. The profile-edit name and the current URL survive recreation through the
 * saved instance state, and onDestroy tears down the WebView and clears session cookies.
 */
package jp.maru.scorecenter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class ScoreCenterActivity extends Activity {
    final static String TAG = ScoreCenterActivity.class.getSimpleName();

    /**
     * Shared by all instances; the WebView uses it to fill rootLayout.
     */
    static final FrameLayout.LayoutParams MATCH_PARENT_PARAMS = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    static final FrameLayout.LayoutParams WRAP_CONTENT_PARAMS = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    FrameLayout rootLayout;

    /**
     * Intentで渡されたスコアボードID。
     */
    private String scoreBoardId;

    /**
     * Registered in onCreate for "MARU_SCORE_CENTER_FINISH" and unregistered in onDestroy;
     * ScoreCenterReceiver sends that action after a sync.
     */
    private BroadcastReceiver finishReceiver;
    Handler handler;
    /**
     * Null after the activity is recreated; onActivityResult rebuilds it from the token and
     * editName when an image-pick result arrives.
     */
    ProfileEditDialog dialog;
    private ScoreCenter scoreCenter;
    WebView webView;
    ProgressDialog progressDialog;
    View.OnClickListener clickListener;
    /**
     * Filled by onRestoreInstanceState and used only to rebuild the profile dialog.
     */
    private String editName;
    /**
     * 現在表示しているページのURL
     */
    String currentUrl;
    /**
     * Recycled and cleared in onDestroy.
     */
    private Bitmap cachedBitmap;
    /**
     * Set once by initCallback during onCreate.
     */
    ScoreCenterListener callback;

    /**
     * WebViewで指定したURLにPOSTします。
     *
     * @param url URL
     * @param field postField
     */
    final void postToUrl(String url, String field) {
        // String.getBytes() uses the platform default charset. A null field posts no body.
        if(field != null) {
            webView.postUrl(url, field.getBytes());
        }
        else {
            webView.postUrl(url, null);
        }
    }

    /**
     * WebViewで指定したURLを読み込みます。復元待ちのURLは消去します。
     *
     * @param url URL
     */
    final void loadUrl(String url) {
        // currentUrl holds the page saved in onSaveInstanceState and restored in
        // onRestoreInstanceState.
        currentUrl = null;
        webView.loadUrl(url);
    }

    /**
     * WebViewにフォーカスを与えます。
     */
    final void focusWebView() {
        webView.requestFocus();
    }

    /**
     * ページの読み込みが終わったときに、戻るボタンで戻った状態を解除します。
     */
    final void finishRefreshing() {
        navigatedBack = false;
    }

    /**
     * アクティビティが持つコールバックを初期化します。
     */
    final void initCallback() {
        // Called in onCreate before the content view is set, so the callback exists before the
        // first page loads.
        callback = new ScoreCenterActionHandler(this);
    }

    /**
     * 本アクティビティ（スコアセンターのアクティビティ）の
     * ProfileEditDialog用コールバックを生成します。
     */
    final DialogCallback createDialogCallback() {
        // Each call builds its own TokenStore on the application context, so the dialog's callback
        // does not keep this activity's context for the store.
        return new SubmitCallback(this, new TokenStore(
                getApplicationContext()));
    }

    /**
     * キャッシュを消去してページをリロードします。
     */
    final void reloadPage() {
        // webView is null after onDestroy, so a late reload request does nothing.
        if(webView != null) {
            webView.clearCache(true);
            webView.reload();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After recreation, for example while the image picker is in front, dialog is null.
        // onRestoreInstanceState runs before onActivityResult, so editName is already restored
        // when the dialog is rebuilt here. The dialog is shown first and then given the picked
        // image.
        if (dialog == null) {
            // ダイアログが破棄されている場合、再構築。
            dialog = new ProfileEditDialog(this,
                    new TokenStore(getApplicationContext()).getToken(), editName, createDialogCallback());

            dialog.show();
        }
        dialog.handleImagePicked(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        // Stays null when the Intent has no extra; the value is passed unchanged as the only
        // RankingUrlTask argument.
        scoreBoardId = null;
        if(intent != null) {
            scoreBoardId = intent.getStringExtra("scoreBoardId");
        }
        handler = new Handler();
        scoreCenter = ScoreCenter.getInstance();
        // The system can start this activity in a new process where the host never called
        // initialize. onCreate runs on the main thread, so the thread check in initialize passes.
        if(scoreCenter.context == null) {
            scoreCenter.initialize(getApplicationContext());
        }

        Settings st = new Settings(getApplicationContext());
        // The stored settings take precedence over the constructor defaults every time the
        // activity starts.
        scoreCenter.keepViewCacheEnabled = st.getWebViewCacheEnable();
        Logger.enabled = st.getLogEnable();

        if (! ScoreCenter.isSdkSupported()) {
            finish();
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The Android window rules require requestWindowFeature before setContentView, which is
        // called further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // タイトルバーの非表示

        finishReceiver = new FinishReceiver(this);
        registerReceiver(finishReceiver, new IntentFilter("MARU_SCORE_CENTER_FINISH"));

        rootLayout = new FrameLayout(getApplicationContext());

        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it; onDestroy dismisses it if no other code
        // does first.
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setMessage("通信中...");
        progressDialog.setCancelable(false);

        webView = new WebView(this);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new ScoreWebViewClient(this));
        webView.setWebChromeClient(new PopupChromeClient(this));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginsEnabled(true);

        webView.getSettings().setAppCacheEnabled(true);
        // JELLY_BEAN_MR2 is API 18, so this branch is API 19 and up. There, loads skip the cache;
        // older levels use the default cache behaviour.
        if(Build.VERSION_CODES.JELLY_BEAN_MR2 < Build.VERSION.SDK_INT) {
            // KitKat以上の場合。
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        else {
            // KitKatより下の場合。
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        webView.setBackgroundColor(Color.WHITE);
        webView.setLayoutParams(MATCH_PARENT_PARAMS);
        webView.getSettings().setSavePassword(true);
        webView.getSettings().setSupportMultipleWindows(true);

        // 独自UA対応
        String userAgent = webView.getSettings().getUserAgentString() ;
        // The SDK marker is appended after a space to the WebView's own agent string. If the
        // WebView reports none, a fixed string carrying the same marker is used instead.
        if(userAgent == null){
            userAgent = "Android  ScorecenterSDK/1.0.3";
        } else {
            userAgent += " " + "ScorecenterSDK/1.0.3";
        }
        webView.getSettings().setUserAgentString(userAgent);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            // The flag exists from API 11, so this block only runs from HONEYCOMB_MR1 on. The
            // reflective read returns the same constant at run time and falls back to the
            // compile-time value if it fails. Passing the flag as both value and mask turns only
            // that flag on.
            int flagHardwareAccelerated = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
            // フィールドが取得できない場合は既定値を使う。
            try {
                flagHardwareAccelerated = WindowManager.LayoutParams.class.getField(
                                "FLAG_HARDWARE_ACCELERATED").getInt(WindowManager.LayoutParams.class);

            } catch(NoSuchFieldException ex) {

            } catch(IllegalAccessException ex) {

            }
            getWindow().setFlags(flagHardwareAccelerated, flagHardwareAccelerated);
        }

        // ActivityCallBack を初期化。
        initCallback();

        rootLayout.addView(webView);
        setContentView(rootLayout);

        // 必要な通信を開始。
        progressDialog.show();
        // The board id may be null; the progress dialog shown just before stays up until other
        // code dismisses it.
        new RankingUrlTask(this).execute(new String[]{ scoreBoardId });
    }

    @Override
    protected void onDestroy() {
        // The clients are detached before destroy so no page callback reaches a finished activity.
        // webView is then set to null, which the null checks in reloadPage, onKeyUp and
        // onSaveInstanceState rely on.
        super.onDestroy();
        if(finishReceiver != null) {
            unregisterReceiver(finishReceiver);
        }

        if (webView != null) {
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            // キャッシュ保持が無効の場合のみ、キャッシュを消去する。
            if(! ScoreCenter.getInstance().keepViewCacheEnabled) {
                webView.clearCache(true);
            }
            webView.clearFormData();
            webView.clearHistory();
            webView.clearMatches();
            webView.clearSslPreferences();

            unregisterForContextMenu(webView);
            webView.destroy();
            webView = null;

            // Removes every cookie without an expiry, which ends any login that lived only in
            // session cookies.
            CookieManager.getInstance().removeSessionCookie();
        }
        if (cachedBitmap != null) {
            cachedBitmap.recycle();
        }
        cachedBitmap = null;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        // The back key steps back through WebView history and sets navigatedBack, which
        // finishRefreshing clears when the page has loaded. With no history left, the activity
        // closes; with no WebView, the event goes to the default dispatch.
        if (msg.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (webView == null) {
                return super.dispatchKeyEvent(msg);
            }
            if (webView.canGoBack()) {
                webView.goBack();
                navigatedBack = true;
                return true;
            }
            else {
                finish();
                return true;
            }
        }
        return super.onKeyUp(keyCode, msg);
    }

    /**
     * 戻るボタンでページを戻したときに立てるフラグ。
     */
    boolean navigatedBack = false;

    boolean reloading = false;

    boolean restoringUrl = false;

    boolean loadFailed = false;


    /**
     * 編集中の名前と表示中のURLを復元します。
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The bundle holds "editName" only if the dialog had a name, and "currentUrl" only if a
        // URL was found when the state was saved.
        if (savedInstanceState != null) {
            editName = savedInstanceState.getString("editName");
            currentUrl = savedInstanceState.getString("currentUrl");
        }
    }

    /**
     * 編集中の名前と表示中のURLを保存します。
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if(bundle != null) {
            if(dialog != null) {
                // The name is saved only while the dialog exists and has a non-null name.
                if(dialog.editName != null) {
                    bundle.putString("editName", dialog.editName);
                }
            }

            if(webView != null) {
                String url = webView.getUrl();
                // getUrl can be null or empty before a page has committed, so the original request
                // URL is used instead. If both are null, nothing is saved.
                if(url == null || "".equals(url)) {
                    url = webView.getOriginalUrl();
                }
                if(url != null) {
                    bundle.putString("currentUrl", url);
                }
            }
        }
    }
}
