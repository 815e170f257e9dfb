/*
 * Watches the name field and keeps the save button enabled only while the trimmed name is
 * non-empty.
 */
package jp.maru.scorecenter;

import android.text.Editable;
import android.text.TextWatcher;

final class NameTextWatcher implements TextWatcher {
    final ProfileEditDialog dialog;

    NameTextWatcher(final ProfileEditDialog dialog) {
        this.dialog = dialog;
    }

    public final void afterTextChanged(final Editable e) {
        final String name = e.toString().trim();
        // A name of only spaces trims to empty, so it disables save as well.
        if ("".equals(name)) {
            this.dialog.saveButton.setEnabled(false);
        } else {
            this.dialog.saveButton.setEnabled(true);
        }
        // editName keeps the trimmed text, while SaveClickListener reads the field itself,
        // untrimmed.
        this.dialog.editName = name;
    }

    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }

}
