/*
 * Checks ImageCroppingPlugin's cropImage call. It starts the crop screen for a result with request
 * code 69, and answers the Dart call only when that result returns: with the cropped file's path,
 * an empty string, or crop_error. cropImage below attaches the plug-in, makes the call and returns
 * the started intent. Each test then plays the activity result through a binding and checks the
 * stored reply.
 */
package com.elneria.pk_flutter_image_cropping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.yalantis.ucrop.UCrop;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import testsupport.FlutterHost;

@RunWith(RobolectricTestRunner.class)
public class ImageCroppingPluginTest {
    private static final String CHANNEL = "com.elneria.pk_flutter_image_cropping";

    private final FlutterHost host = new FlutterHost();
    /**
     * The pending reply of the last cropImage call, read after the activity result has been
     * delivered.
     */
    private DartExecutor.Reply reply;

    /** Calls cropImage and returns the crop screen's intent, checking request code and source. */
    private Intent cropImage(Double ratioX, Double ratioY) {
        host.attach(new ImageCroppingPlugin());
        Map<String, Object> args = new HashMap<>();
        args.put("source_path", "/sdcard/photo.png");
        args.put("ratio_x", ratioX);
        args.put("ratio_y", ratioY);
        reply = host.call(CHANNEL, "cropImage", args);
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(69, started.requestCode);
        // A plain path is passed on as a file URI.
        assertEquals(Uri.parse("file:///sdcard/photo.png"), started.intent.getParcelableExtra(UCrop.EXTRA_SOURCE));
        // No answer yet, because the call waits for the activity result.
        assertFalse(reply.answered());
        return started.intent;
    }

    private static String ratio(Intent intent) {
        Bundle options = intent.getBundleExtra(UCrop.EXTRA_OPTIONS);
        // Formats the ratio as x:y from the floats in the options bundle, so 4.0 and 3.0 read
        // "4.0:3.0".
        return options.getFloat(UCrop.Options.RATIO_X) + ":" + options.getFloat(UCrop.Options.RATIO_Y);
    }

    @Test
    public void croppedImageAnswersItsPath() throws Exception {
        Intent intent = cropImage(4.0, 3.0);
        Bundle options = intent.getBundleExtra(UCrop.EXTRA_OPTIONS);
        assertEquals("JPEG", options.getString(UCrop.Options.COMPRESSION_FORMAT));
        assertEquals(90, options.getInt(UCrop.Options.QUALITY));
        assertEquals("4.0:3.0", ratio(intent));
        // "w" is read with a default of true, so it must be stored as false, not merely absent.
        assertTrue(options.getBoolean("p") && options.getBoolean("o") && !options.getBoolean("w", true));
        assertEquals("", options.getString("B"));

        Uri destination = intent.getParcelableExtra(UCrop.EXTRA_DESTINATION);
        File cropped = new File(destination.getPath());
        assertEquals(host.activity.getCacheDir(), cropped.getParentFile());
        // The file is named image_crop, then digits, then .jpg, and sits in the activity's cache
        // directory.
        assertTrue(cropped.getName(), cropped.getName().matches("image_crop\\d+\\.jpg"));
        // Two bytes are written so the file exists when the result names it.
        Files.write(cropped.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8});

        // onActivityResult must return true, meaning the binding counts the result as handled.
        assertTrue(host.activityBinding.onActivityResult(69, Activity.RESULT_OK,
                new Intent().putExtra(UCrop.EXTRA_OUTPUT, destination)));
        assertEquals("[success, " + cropped.getPath() + "]", reply.toString());
    }

    @Test
    public void cropErrorAnswersCropError() {
        Intent intent = cropImage(16.0, 9.0);
        assertEquals("16.0:9.0", ratio(intent));
        RuntimeException error = new RuntimeException("bad image");
        // Result code 96 with an error extra: the error code is crop_error, its message is the
        // throwable's, and its details are that very throwable.
        host.activityBinding.onActivityResult(69, 96, new Intent().putExtra(UCrop.EXTRA_ERROR, error));
        assertEquals("crop_error", reply.value());
        assertEquals("bad image", reply.answers.get(0)[2]);
        assertSame(error, reply.answers.get(0)[3]);
    }

    @Test
    public void cancelledCropAnswersEmptyAndMissingRatioIsSquare() {
        // A missing ratio_x makes the ratio square, even though ratio_y is given.
        Intent intent = cropImage(null, 2.0);
        assertEquals("1.0:1.0", ratio(intent));
        host.activityBinding.onActivityResult(69, Activity.RESULT_CANCELED, null);
        // Cancelling answers success with an empty string.
        assertEquals("[success, ]", reply.toString());
    }

    @Test
    public void emptyPathAnswersEmptyAtOnceAndOtherMethodsAreNotImplemented() {
        host.attach(new ImageCroppingPlugin());
        Map<String, Object> args = new HashMap<>();
        args.put("source_path", "");
        // Answered at once, and no crop screen is started.
        assertEquals("[success, ]", host.call(CHANNEL, "cropImage", args).toString());
        assertEquals(null, shadowOf(host.activity).getNextStartedActivityForResult());
        assertEquals("notImplemented", host.call(CHANNEL, "rotate", null).kind());
    }

    @Test
    public void aNewActivityOrAConfigChangeTakesTheCropsAndTheirResults() {
        ImageCroppingPlugin plugin = host.attach(new ImageCroppingPlugin());
        plugin.onDetachedFromActivity();
        plugin.onAttachedToActivity(new ActivityPluginBinding(Robolectric.buildActivity(Activity.class).setup().get()));
        plugin.onDetachedFromActivityForConfigChanges();
        // The crop starts from this activity, the last one attached, and only its binding delivers
        // the result.
        Activity rotated = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityPluginBinding binding = new ActivityPluginBinding(rotated);
        plugin.onReattachedToActivityForConfigChanges(binding);
        Map<String, Object> args = new HashMap<>();
        args.put("source_path", "/sdcard/photo.png");
        reply = host.call(CHANNEL, "cropImage", args);
        assertEquals(69, shadowOf(rotated).getNextStartedActivityForResult().requestCode);
        assertTrue(binding.onActivityResult(69, Activity.RESULT_CANCELED, null));
        assertEquals("[success, ]", reply.toString());
    }
}
