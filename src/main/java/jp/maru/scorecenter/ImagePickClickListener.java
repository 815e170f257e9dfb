/*
 * Click listener for the gallery button that starts the icon pick flow. It first requires some
 * activity to answer the crop action, because the dialog's handleImagePicked turns a picked image
 * into a crop request. It then looks for an activity that answers the pick action for images. When
 * none answers, devices whose manufacturer string matches the check below get an explicit
 * content-manager intent instead. Every dead end reports onPickUnavailable to the dialog's
 * callback when one is set.
 */
package jp.maru.scorecenter;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.View.OnClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 画像選択の開始リスナ.
 */
final class ImagePickClickListener implements OnClickListener {
    final ProfileEditDialog dialog;

    /**
     * @param dlg このリスナと関連づけるダイアログ
     */
    ImagePickClickListener(final ProfileEditDialog dlg) {
        this.dialog = dlg;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public final void onClick(final View view) {
        final PackageManager pm = this.dialog.activity.getPackageManager();
        final Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setType("image/*");
        final List cropActivities = pm.queryIntentActivities(cropIntent, 0);
        // With no crop handler, a picked image could not be cropped, so picking is refused up
        // front.
        if (cropActivities.size() == 0) {
            //クロップ用のアクティビティが無いので処理終了
            if (this.dialog.listener != null) {
                this.dialog.listener.onPickUnavailable();
            }
            return;
        }

        //写真選択可能なアクティビティを検索
        final Intent selectIntent = new Intent("android.intent.action.PICK");
        selectIntent.setType("image/*");
        List selectActivities = pm.queryIntentActivities(selectIntent, 0);
        if (selectActivities.size() == 0) {
            // Only this manufacturer branch gets a second chance; on all other devices a missing
            // pick handler ends the flow.
            if (Build.MANUFACTURER != null &&
                    (Build.MANUFACTURER.indexOf("SHARP") >= 0 ||
                            Build.MANUFACTURER.indexOf("sharp") >= 0)) {
                //SHARP端末用コード

                //保存先の指定
                ArrayList<String> savePoints = new ArrayList<String>(2);
                savePoints.add("1");
                savePoints.add("2");
                selectIntent.putStringArrayListExtra(
                        "jp.co.sharp.android.contentsmanager.EXTRA_KEY_SAVE_POINT",
                        savePoints);

                //ContentManagerActivityの呼び出し
                selectIntent.setClassName("jp.co.sharp.android.cm",
                        "jp.co.sharp.android.cm.main.view.ContentManagerActivity");

                //画像の選択の指定
                selectIntent.setType("vnd.android.cursor.dir/image");

                //再度アクティビティ検索実行
                selectActivities = pm.queryIntentActivities(selectIntent, 0);

                // The retargeted intent is checked again, and if nothing resolves it the flow
                // stops here.
                if (selectActivities.size() == 0) {
                    //画像選択アクティビティを用意出来ないので処理終了
                    if (this.dialog.listener != null) {
                        this.dialog.listener.onPickUnavailable();
                    }
                    return;
                }
            } else {
                if (this.dialog.listener != null) {
                    this.dialog.listener.onPickUnavailable();
                }
                return;
            }
        }

        // Request code 0 is what handleImagePicked treats as a returned pick, which it follows
        // with a crop request using code 1.
        this.dialog.activity.startActivityForResult(selectIntent, 0);
    }
}
