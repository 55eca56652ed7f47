// Stand-in for uCrop's UCrop (the uCrop library is not served): it builds the intent for the crop
// screen, carrying the source, the destination and the options; the host plays that screen and
// returns the output or the error in the result intent, which getOutput and getError read.
package com.yalantis.ucrop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

public class UCrop {
    /** The request code the crop screen is started with, and its result code when cropping failed. */
    public static final int REQUEST_CROP = 69;
    public static final int RESULT_ERROR = 96;
    /** The action the crop screen answers to. */
    public static final String ACTION_CROP = "com.yalantis.ucrop.CROP";
    public static final String EXTRA_SOURCE = "com.yalantis.ucrop.Source";
    public static final String EXTRA_DESTINATION = "com.yalantis.ucrop.Destination";
    /** A Bundle with the options' values. */
    public static final String EXTRA_OPTIONS = "com.yalantis.ucrop.Options";
    /** In the result intent: the cropped image's uri, or the Throwable when cropping failed. */
    public static final String EXTRA_OUTPUT = "com.yalantis.ucrop.Output";
    public static final String EXTRA_ERROR = "com.yalantis.ucrop.Error";

    private final Uri source;
    private final Uri destination;
    private Options options = new Options();

    private UCrop(Uri source, Uri destination) {
        this.source = source;
        this.destination = destination;
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withOptions(Options options) {
        // The given options replace the earlier ones whole, while uCrop adds their values to those
        // the builder already holds.
        this.options = options;
        return this;
    }

    public Intent getIntent(Context context) {
        // This intent names an action in the app's own package, not uCrop's UCropActivity class,
        // so the host must answer that action itself.
        return new Intent(ACTION_CROP).setPackage(context.getPackageName())
                .putExtra(EXTRA_SOURCE, source)
                .putExtra(EXTRA_DESTINATION, destination)
                .putExtra(EXTRA_OPTIONS, new Bundle(options.values));
    }

    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(EXTRA_OUTPUT);
    }

    public static Throwable getError(Intent result) {
        return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
    }

    /**
     * The crop screen's options. Values are kept under the keys below; the setters whose meaning
     * the callers don't tell keep theirs under the setter's name ("p", "B", "o", "w").
     */
    public static class Options {
        public static final String COMPRESSION_FORMAT = "compression_format";
        public static final String QUALITY = "quality";
        public static final String RATIO_X = "ratio_x";
        public static final String RATIO_Y = "ratio_y";

        private final Bundle values = new Bundle();

        public void setCompressionFormat(Bitmap.CompressFormat format) {
            values.putString(COMPRESSION_FORMAT, format.name());
        }

        /** The compression quality. */
        public void g(int quality) {
            values.putInt(QUALITY, quality);
        }

        public void p(boolean value) {
            values.putBoolean("p", value);
        }

        public void B(String value) {
            values.putString("B", value);
        }

        public void o(boolean value) {
            values.putBoolean("o", value);
        }

        public void w(boolean value) {
            values.putBoolean("w", value);
        }

        /** The aspect ratio of the crop frame. */
        public void E(float x, float y) {
            values.putFloat(RATIO_X, x);
            values.putFloat(RATIO_Y, y);
        }
    }
}
