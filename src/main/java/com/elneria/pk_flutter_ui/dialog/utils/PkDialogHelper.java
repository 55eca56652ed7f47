/*
 * Wraps a ready AlertDialog in a DialogFragment. attach must be called before the fragment is
 * shown, because onCreateDialog returns the stored dialog and onDismiss calls the stored callback.
 */
package com.elneria.pk_flutter_ui.dialog.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import callback.DismissCallback;

/**
 * Shows a built dialog as a fragment of the activity, and tells the callback when the dialog is
 * dismissed, whatever closed it.
 */
public class PkDialogHelper extends DialogFragment {
    private AlertDialog dialog;
    private DismissCallback dismissCallback;

    public PkDialogHelper attach(AlertDialog dialog, DismissCallback dismissCallback) {
        this.dialog = dialog;
        this.dismissCallback = dismissCallback;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns null when attach was never called.
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // super runs first, so the fragment has finished its own dismissal before the callback
        // runs.
        dismissCallback.onDismiss();
    }
}
