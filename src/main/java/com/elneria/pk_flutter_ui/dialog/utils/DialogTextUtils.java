/*
 * Applies a font name sent by the Dart side to a TextView.
 */
package com.elneria.pk_flutter_ui.dialog.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class DialogTextUtils {

    /**
     * Sets the font the Dart side names: a font file in the app's assets, else a family name such
     * as "sans-serif-medium".
     */
    public static void applyFont(Context context, TextView textView, String font) {
        Typeface typeface;
        try {
            // createFromAsset throws a RuntimeException when the asset cannot be loaded. The catch
            // then passes the name to Typeface.create as a family.
            typeface = Typeface.createFromAsset(context.getAssets(), font);
        } catch (RuntimeException e) {
            typeface = Typeface.create(font, Typeface.NORMAL);
        }
        textView.setTypeface(typeface);
    }
}
