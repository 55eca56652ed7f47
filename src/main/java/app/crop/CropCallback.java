package app.crop;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.o0_2;
import androidx.annotation.q0_2;

/**
 * Callers receive either the cropped bitmap with its state and URIs, or the exception.
 */
public interface CropCallback {
    void onBitmapCropped(@o0_2 Bitmap bitmap,
                         @o0_2 com.yalantis.ucrop.model.b_2 imageState,
                         @o0_2 Uri resultUri,
                         @q0_2 Uri sourceUri);
    void onFailure(@o0_2 Exception e);
}
