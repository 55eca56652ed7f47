/*
 * Exposes a "cropImage" method that launches the UCrop activity on a local image and answers the
 * Dart call later, when the activity result arrives. The call's Result is parked in pendingResult,
 * and onActivityResult replies with the cropped file's path, an error or an empty string before
 * clearing it. The channel and activity are static. onAttachedToActivity routes calls and results
 * to a fresh instance, so pendingResult lives on that instance, not on the engine-attached one.
 */
package com.elneria.pk_flutter_image_cropping;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.yalantis.ucrop.UCrop;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.util.Date;

public class ImageCroppingPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler,PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener, ActivityAware {

    /**
     * Static, so the engine-attached instance and the one created in onAttachedToActivity share
     * it; onDetachedFromEngine clears its handler.
     */
    private static MethodChannel channel;
    /**
     * Static, so the handling instance, which never receives a binding itself, can reach the
     * activity for the cache directory, for launching the crop and for resolving its output.
     */
    @SuppressLint("StaticFieldLeak")
    private static Activity activity;
    /**
     * Reply owed for the crop in progress; each new call overwrites it, so only the latest call
     * can be answered.
     */
    private MethodChannel.Result pendingResult;
    private static final int PERMISSION_REQUEST_CODE = 1003;
    private FlutterPluginBinding pluginBinding;

    /**
     * Replies at most once, because the parked result is dropped after use and later calls here do
     * nothing.
     */
    private void sendError(final String code, final String message, final Throwable cause) {
        if (this.pendingResult != null) {
            this.pendingResult.error(code, message, cause);
            clearPendingResult();
        }
    }

    private void sendSuccess(final String path) {
        if (this.pendingResult != null) {
            this.pendingResult.success(path);
            clearPendingResult();
        }
    }

    private void clearPendingResult() {
        this.pendingResult = null;
    }

    public void handleMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        this.pendingResult = result;

        if (call.method.equals("cropImage")) {
            String sourcePath = call.argument("source_path");

            // A missing or empty source path answers "" at once without opening the cropper.
            if (sourcePath == null || TextUtils.isEmpty(sourcePath)){
                result.success("");
            }else{
                Double ratioX = call.argument("ratio_x");
                Double ratioY = call.argument("ratio_y");
                // If either ratio is missing, the crop falls back to a square 1:1.
                if (ratioX == null || ratioY == null) {
                    ratioX = 1.0;
                    ratioY = 1.0;
                }

                File cacheDirectory = activity.getCacheDir();
                // Output goes to the cache directory, named image_crop followed by the current
                // epoch milliseconds, so successive crops get distinct names.
                File file = new File(cacheDirectory, "image_crop" + new Date().getTime() + ".jpg");

                Uri sourceUri = Uri.fromFile(new File(sourcePath));
                Uri destinationUri = Uri.fromFile(file);
                UCrop.Options options = new UCrop.Options();
                options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                options.g(90);
                options.p(true);
                options.B("");
                options.o(true);
                options.w(false);
                // Converts Double to float through its string form: 1.5 becomes "1.5", then 1.5f.
                options.E(Float.parseFloat(ratioX + ""),Float.parseFloat(ratioY + ""));
                UCrop uCrop = UCrop.of(sourceUri,destinationUri).withOptions(options);
                // 69: crop request code
                activity.startActivityForResult(uCrop.getIntent(activity), UCrop.REQUEST_CROP);
            }
        } else {
            result.notImplemented();
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes return false so other listeners can handle them.
        if (requestCode == UCrop.REQUEST_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                final Uri resultUri = UCrop.getOutput(data);
                sendSuccess(FileUtils.getPath(activity, resultUri));
                return true;
            }
            // 96: crop error result code
            if (resultCode == UCrop.RESULT_ERROR) {
                Throwable cropError = UCrop.getError(data);
                // With no Throwable attached, the result is still claimed, but no reply is sent
                // and pendingResult stays set.
                if (cropError != null) {
                    sendError("crop_error", cropError.getLocalizedMessage(), cropError);
                }
                return true;
            }
            // Any other result code, such as the user backing out, answers "".
            if (this.pendingResult != null) {
                this.pendingResult.success("");
                clearPendingResult();
                return true;
            }
        }

        return false;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
        channel = new MethodChannel(pluginBinding.getBinaryMessenger(), "com.elneria.pk_flutter_image_cropping");
        channel.setMethodCallHandler(this);

        // Calls and activity results go to this new instance, replacing the handler set just
        // above; it reaches the activity and channel through the static fields.
        ImageCroppingPlugin instance = new ImageCroppingPlugin();

        channel.setMethodCallHandler(instance);
        binding.addRequestPermissionsResultListener(instance);
        binding.addActivityResultListener(instance);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        this.pluginBinding = binding;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        pluginBinding = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        handleMethodCall(call, result);
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are never claimed.
        return false;
    }
}
