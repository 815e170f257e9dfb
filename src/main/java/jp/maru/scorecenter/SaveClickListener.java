/*
 * Handles the save button: it checks the name field, packs the name and icon into a ProfileData
 * and hands it to the dialog's callback.
 */
package jp.maru.scorecenter;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * プロフィール編集内容の保存ボタンに対するリスナ.
 */
final class SaveClickListener implements OnClickListener {
    final ProfileEditDialog dialog;

    SaveClickListener(final ProfileEditDialog dialog) {
        this.dialog = dialog;
    }

    public final void onClick(final View view) {
        final CharSequence nameSeq = this.dialog.nameEdit.getText();
        if (nameSeq == null) {
            this.dialog.saveButton.setEnabled(false);
            return;
        }
        final String name = nameSeq.toString();
        // A blank name disables the button and sends nothing; a valid name is passed with its
        // surrounding spaces.
        if (name.trim().length() == 0) {
            this.dialog.saveButton.setEnabled(false);
            return;
        }
        final ProfileData data = new ProfileData();
        data.text = name;
        // The icon is sent only after a crop set iconChanged, and it is the dialog's own bitmap.
        if (this.dialog.iconChanged) {
            data.icon = this.dialog.iconBitmap;
        }
        if (this.dialog.listener != null) {
            this.dialog.listener.onSave(this.dialog, data);
        }
    }
}
