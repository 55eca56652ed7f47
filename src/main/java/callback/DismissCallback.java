/*
 * A single-method listener; PkDialogHelper calls it from its onDismiss.
 */
package callback;

/** Told when a dialog has been dismissed. */
public interface DismissCallback {
    void onDismiss();
}
