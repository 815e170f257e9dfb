/*
 * Contract through which the profile edit flow reports that image picking cannot start, and hands
 * over edited data to be saved.
 */
package jp.maru.scorecenter;

/**
 * ダイアログの動作結果に対するコールバック.
 */
/* package */ interface DialogCallback {
    /**
     * この端末上でイメージピックが不可能な場合に使用.
     * 起動しなかった事についての通知を出すコードを実装
     */
    abstract void onPickUnavailable();

    abstract void onSave(final ProfileEditDialog dialog, final ProfileData data);
}
