/*
 * Click listener for the cancel button that dismisses its profile edit dialog without calling the
 * save callback.
 */
package jp.maru.scorecenter;

import android.view.View;
import android.view.View.OnClickListener;

final class CancelClickListener implements OnClickListener {
    final ProfileEditDialog dialog;

    CancelClickListener(final ProfileEditDialog dialog) {
        this.dialog = dialog;
    }

    public final void onClick(final View view) {
        this.dialog.dismiss();
    }
}
