/*
 * Click listener set on the dialog's form area that hides the soft keyboard opened for the name
 * field.
 */
package jp.maru.scorecenter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;

final class HideKeyboardClickListener implements OnClickListener {
    final ProfileEditDialog dialog;

    HideKeyboardClickListener(final ProfileEditDialog dialog) {
        this.dialog = dialog;
    }

    public final void onClick(View view) {
        // The name field exists only after the dialog's onCreate, so clicks before that do
        // nothing.
        if (this.dialog.nameEdit == null) {
            return;
        }
        final InputMethodManager inputManager = (InputMethodManager)
                this.dialog.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The name field's window token identifies the window whose keyboard is closed; flags 0
        // asks for no special hide behavior.
        inputManager.hideSoftInputFromWindow(
                this.dialog.nameEdit.getWindowToken(),
                0
        );
    }
}
