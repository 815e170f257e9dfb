package jp.maru.scorecenter;

import android.graphics.Bitmap;

/**
 * プロフィール編集画面で編集されたデータ
 */
final class ProfileData {
    /**
     * 編集されたユーザ名
     */
    String text;
    /**
     * 編集された顔アイコンの画像
     */
    Bitmap icon;
}
