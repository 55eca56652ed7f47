/*
 * Builds, shows and dismisses a plain Dialog whose only content is a ProgressBar. Dialog needs a
 * live Activity and its UI thread for these calls.
 */
package loading;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

/** The loading dialog DialogPlugin shows and removes for the Dart side: a spinning progress bar. */
public class LoadingDialog {

    public static Dialog create(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(new ProgressBar(activity));
        // The transparent window background leaves only the spinner visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    public static void show(Dialog dialog) {
        dialog.show();
    }

    public static void dismiss(Dialog dialog) {
        dialog.dismiss();
    }
}
