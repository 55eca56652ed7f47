/*
 * Abstract base for the plugin's dialogs. It keeps a static list of dialogs that are open, with a
 * way to dismiss them all, and a log helper that runs only in debug mode. It also supplies lazily
 * made no-op callbacks, so subclasses can call getCallback() and getDismissListener() without null
 * checks. Subclasses supply show and dismiss, and keep the shared list up to date themselves.
 */
package com.elneria.pk_flutter_ui.dialog;

import android.app.Dialog;
import android.util.Log;

import com.elneria.pk_flutter_ui.dialog.utils.DialogDebug;

import java.util.ArrayList;
import java.util.List;

import callback.DialogCallback;
import callback.DismissCallback;

public abstract class BaseDialog {

    /**
     * Shared registry of open dialogs across all instances. show adds to it and the dismiss
     * handler removes from it.
     */
    protected static List<BaseDialog> dialogs = new ArrayList<>();
    public boolean showing = false;
    private DialogCallback callback;
    private DismissCallback dismissListener;

    /**
     * Calls dismiss on each registered dialog, then swaps in a new empty list so the registry is
     * empty afterwards. Any exception is caught and printed only when DialogDebug.enabled is set.
     */
    public static void dismissAll() {
        try {
            for (BaseDialog dialog : dialogs) {
                dialog.dismiss();
            }
            dialogs = new ArrayList<>();
        } catch (Exception e) {
            if (DialogDebug.enabled) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs at info level only in debug mode; msg must be non-null, since toString is called on it.
     */
    public void log(Object msg) {
        if (DialogDebug.enabled) {
            Log.i("sample_toothbrush--->>>", msg.toString());
        }
    }

    /**
     * Makes a do-nothing callback on first use, so callers never get null. After clearCallback,
     * the next call makes a new one.
     */
    public DialogCallback getCallback() {
        if (callback == null) {
            callback = new DialogCallback() {
                @Override
                public void onShow(Dialog dialog) {

                }

                @Override
                public void onHide(Dialog dialog) {

                }

                @Override
                public void onDismiss() {

                }
            };
        }
        return callback;
    }

    /**
     * Same lazy no-op pattern as getCallback. clearCallback does not reset this listener.
     */
    public DismissCallback getDismissListener() {
        if (dismissListener == null) {
            dismissListener = new DismissCallback() {
                @Override
                public void onDismiss() {

                }
            };
        }
        return dismissListener;
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    public void setDismissListener(DismissCallback dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void clearCallback() {
        this.callback = null;
    }

    public abstract void show();

    public abstract void dismiss();


}
