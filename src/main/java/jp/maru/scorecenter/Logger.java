/*
 * Gates diagnostic logcat output behind a static switch and routes each message to the Android Log
 * method that matches its level.
 */
package jp.maru.scorecenter;

import android.util.Log;

/**
 * スコアセンターのログ出力ユーティリティ.
 */
final class Logger {
    /**
     * Off by default, so log calls print nothing until some code sets this to true.
     */
    static boolean enabled = false;

    /**
     * 診断用のログを出力する.
     * enabledがfalseの場合は実行されません
     * logcat に "jp.maru.scorecenter" というタグでログを出力します
     */
    static void log(final int level, String message) {
        if (!Logger.enabled) {
            return;
        }

        if (message == null) {
            message = "null";
        }
        switch (level) {
            case Log.VERBOSE:
                Log.v("jp.maru.scorecenter", message);
                break;
            case Log.INFO:
                Log.i("jp.maru.scorecenter", message);
                break;
            case Log.WARN:
                Log.w("jp.maru.scorecenter", message);
                break;
            case Log.ERROR:
                Log.e("jp.maru.scorecenter", message);
                break;
            // Log.DEBUG and any level not matched above, such as Log.ASSERT, are written at debug
            // level.
            default:
                Log.d("jp.maru.scorecenter", message);
                break;
        }
    }
}
