/*
 * A listener for a dialog's lifecycle; only onDismiss takes no dialog.
 */
package callback;

import android.app.Dialog;

/** Told when a dialog is shown, hidden or dismissed. */
public interface DialogCallback {
    void onShow(Dialog dialog);

    void onHide(Dialog dialog);

    void onDismiss();
}
