/*
 * Receives the result of an image crop: the cropped bitmap, its uCrop image state and result URI,
 * and the source URI when one is known, or the exception on failure.
 */
package app.crop;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface CropCallback {
    void onBitmapCropped(@NonNull Bitmap bitmap,
                         @NonNull com.yalantis.ucrop.model.ImageState imageState,
                         @NonNull Uri resultUri,
                         @Nullable Uri sourceUri);
    void onFailure(@NonNull Exception e);
}
