/*
 * Runs every plug-in end to end in a Robolectric test, with one FlutterHost supplying the
 * activity, the engine and the activity binding. All plug-ins are attached to the engine first and
 * to the activity after that. Each section then makes channel calls the way the Dart side would,
 * and plays the host's part: it taps the dialog row, answers the activities that were started,
 * draws the crop and idles the looper. call prints each reply as soon as the call returns. answer
 * prints the same reply again once the host has acted, so values that arrive later show up in that
 * second line. The sections share the host, so permissions and packages granted earlier stay in
 * place for later sections.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import app.bluetooth.BluetoothPlugin;

import com.elneria.pk_flutter_alioss.OssUploadPlugin;
import com.elneria.pk_flutter_image_cropping.ImageCroppingPlugin;
import com.elneria.pk_flutter_ui.DialogPlugin;
import com.elneria.pk_flutter_ui.R;
import com.elneria.pk_flutter_umshare.UmengSharePlugin;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;
import com.yalantis.ucrop.UCrop;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import otastate.OtaState;
import oss.standin.StorageServer;
import recordevents.RecordEventType;
import state.ConfigState;
import testsupport.FlutterHost;
import toothbrush.Toothbrush;

/**
 * Flutter's host part, run under Robolectric: an activity, the engine with the plug-ins attached,
 * and the calls the Dart side would make. Prints each call, its answer and each event.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // Java-drawn bitmaps: no native runtime needed (x86 and Arm)
public class PluginsExample {
    /**
     * BLUETOOTH is the prefix of every toothbrush channel name, and link and the common_helper
     * calls append to it. MAC is both the address the Toothbrush is built with and the
     * connectDevice argument, so the two must stay equal.
     */
    private static final String BLUETOOTH = "com.elneria.bluetooth/toothbrush_", MAC = "C0:11:22:33:44:55";
    /**
     * A single host serves the whole run, so every section works on the same activity, engine and
     * binding.
     */
    private final FlutterHost host = new FlutterHost();

    /**
     * The only test: it attaches the plug-ins and then runs the sections in a fixed order.
     */
    @Test
    public void run() throws Exception {
        // try-with-resources closes the server after the last section, and also when any section
        // throws.
        try (StorageServer oss = new StorageServer()) {
            OssUploadPlugin ossPlugin = new OssUploadPlugin();
            ossPlugin.endpoint = oss.endpoint(); // the loopback OSS stand-in instead of Aliyun's host
            // As Flutter's GeneratedPluginRegistrant and FlutterActivity do: every plug-in joins the
            // engine, then the activity. The phone BluetoothPlugin runs on has BLE, switched on.
            shadowOf(host.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            // Every plug-in here must also implement ActivityAware, or the cast in the second loop
            // throws ClassCastException.
            List<FlutterPlugin> plugins = List.of(new DialogPlugin(), new UmengSharePlugin(),
                    new ImageCroppingPlugin(), ossPlugin, new BluetoothPlugin());
            for (FlutterPlugin plugin : plugins) {
                // Each plug-in gets its own binding object, but all of them wrap the same engine.
                plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(host.engine));
            }
            for (FlutterPlugin plugin : plugins) {
                ((ActivityAware) plugin).onAttachedToActivity(host.activityBinding);
            }
            // Each section takes the activities its own calls start from the shadow's queue. An
            // activity left unread would be returned to the next section instead, so each section
            // must consume exactly what it starts.
            dialogs();
            share();
            cropping();
            upload(oss);
            bluetooth();
        }
    }

    /**
     * Prints the outgoing call, lets the host deliver it on the channel, and prints the reply as
     * it stands right after. The reply is returned so the section can print it again with answer
     * once the host has acted.
     */
    private DartExecutor.Reply call(String channel, String method, Object arguments) {
        System.out.println("call   " + channel + " " + method + " " + arguments);
        DartExecutor.Reply reply = host.call(channel, method, arguments);
        answer(method, reply);
        return reply;
    }

    /**
     * Used by call right after each call, and by the sections later for replies that are completed
     * only after the host has acted.
     */
    private static void answer(String method, DartExecutor.Reply reply) {
        System.out.println("answer " + method + " " + reply);
    }

    private static void say(String what, Object text) {
        System.out.println(what + " " + text);
    }

    /**
     * The event must be a Map holding an Integer under "type". Any other shape throws
     * ClassCastException, and a missing key throws NullPointerException on unboxing.
     */
    private static int type(Object event) {
        return (Integer) ((Map<?, ?>) event).get("type");
    }

    /**
     * Builds one entry of the showDialog list as a map. Only the title and the blank flag differ
     * between entries; the styling keys are the same for all.
     */
    private static Map<String, Object> item(String title, boolean blank) {
        return Map.of("title", title, "top", false, "blank", blank, "fontSize", 16, "font", "",
                "titleColor", "#333333", "alpha", 1.0);
    }

    /**
     * Shows the bottom menu, finds it through ShadowDialog, clicks its second row, and then shows
     * and removes the loading dialog.
     */
    private void dialogs() {
        System.out.println("== DialogPlugin");
        DartExecutor.Reply reply = call("com.elneria.ui", "showDialog",
                List.of(item("Take photo", false), item("Choose from album", true), item("Cancel", false)));
        // Gives the main looper 100 ms so the menu exists before ShadowDialog is asked for the
        // latest dialog.
        FlutterHost.idle(100);
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView rows = menu.findViewById(R.id.list_menu);
        // getView inflates a fresh row for position 1, the second entry. That row is used only for
        // its text and as the view passed to the click.
        TextView row = (TextView) rows.getAdapter().getView(1, null, rows);
        say("host  ", "menu of " + rows.getAdapter().getCount() + " rows and cancel entry \""
                + ((TextView) menu.findViewById(R.id.btn_cancel)).getText() + "\"; taps row \"" + row.getText() + "\"");
        // Position 1 and id 1 stand for the tap on the second entry, and that tap is what the
        // plug-in answers showDialog with.
        rows.performItemClick(row, 1, 1);
        FlutterHost.idle(100);
        // Printing the reply again after the click and the idle shows what the tap settled.
        answer("showDialog", reply);
        call("com.elneria.ui", "showLoading", null);
        // getLatestDialog now returns the loading dialog, because it is the newest one shown.
        say("host  ", "loading dialog showing: " + ShadowDialog.getLatestDialog().isShowing());
        call("com.elneria.ui", "removeLoading", null);
        // The same dialog is checked again; isShowing now tells whether removeLoading dismissed
        // it.
        say("host  ", "loading dialog showing: " + ShadowDialog.getLatestDialog().isShowing());
    }

    private void share() {
        System.out.println("== UmengSharePlugin");
        call("com.elneria.umshare", "init", "example-app-key");
        // Reads back from UMConfigure that the init call reached it with the given key.
        say("umeng ", "app key " + UMConfigure.getAppKey() + ", initialized " + UMConfigure.isInitialized());
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // The package is installed and the storage permissions granted before shareWeb runs.
        shadowOf(host.activity.getPackageManager()).installPackage(weChat);
        shadowOf(host.activity.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        call("com.elneria.umshare", "shareWeb", Map.of("platformType", "1", "urlString", "https://example.com/brushing",
                "title", "Two minutes", "descr", "My brushing today"));
        UMShareAPI umeng = UMShareAPI.get(host.activity);
        // Index 0 is the first share this UMShareAPI recorded. The cast expects shareWeb to have
        // sent its media as a UMWeb.
        UMWeb web = (UMWeb) umeng.getShared().get(0).getMedia();
        say("umeng ", "shared to " + umeng.getShared().get(0).getPlatform() + ": "
                + web.getUrl() + " \"" + web.getTitle() + "\" \"" + web.getDescription() + "\"");
        // The profile is stored before getUserInfo is called, so it is already there when the
        // plug-in asks for it.
        umeng.putProfile(SHARE_MEDIA.WEIXIN, "open-42", "union-42", "token-42", "Ann", "https://example.com/ann.png");
        DartExecutor.Reply reply = call("com.elneria.umshare", "getUserInfo", "1");
        // getUserInfo starts two activities in turn. Each one is taken from the shadow's queue and
        // answered with RESULT_OK through the activity binding, and that is how the plug-in's
        // result listener hears of it.
        for (String step : new String[]{"sign-in", "profile"}) {
            // getNextStartedActivityForResult returns null when nothing was started, and reading
            // .intent would then throw NullPointerException.
            Intent opened = shadowOf(host.activity).getNextStartedActivityForResult().intent;
            say("host  ", opened.getPackage() + " opened for the " + step + ", answers RESULT_OK");
            // Answers with UMShareAPI.REQUEST_CODE and no data intent.
            host.activityBinding.onActivityResult(UMShareAPI.REQUEST_CODE, Activity.RESULT_OK, null);
        }
        answer("getUserInfo", reply);
    }

    /**
     * Writes a 320x240 PNG and asks for a 1:1 crop. The host then does the crop screen's work and
     * answers it, and the method checks the size of the file the reply names.
     */
    private void cropping() throws Exception {
        System.out.println("== ImageCroppingPlugin");
        File photo = new File(host.activity.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank bitmap is used. PNG is lossless, so the quality of 100 has no effect on it.
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        DartExecutor.Reply reply = call("com.elneria.pk_flutter_image_cropping", "cropImage",
                Map.of("source_path", photo.getPath(), "ratio_x", 1.0, "ratio_y", 1.0));
        // The host plays uCrop's screen: crops the source to the asked ratio into the destination.
        Intent intent = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        Bundle options = intent.getBundleExtra(UCrop.EXTRA_OPTIONS);
        Uri destination = intent.getParcelableExtra(UCrop.EXTRA_DESTINATION);
        Bitmap source = decode(((Uri) intent.getParcelableExtra(UCrop.EXTRA_SOURCE)).getPath(), null);
        // The ratio is RATIO_X divided by RATIO_Y. For 1.0 and 1.0 it is 1: the width is min(320,
        // round(240 × 1)) = 240 and the height is round(240 / 1) = 240, giving a 240x240 crop.
        float ratio = options.getFloat(UCrop.Options.RATIO_X) / options.getFloat(UCrop.Options.RATIO_Y);
        // The width never exceeds the source's. When the ratio is wider than the source, the full
        // width is kept and the height shrinks instead: 16:9 on 320x240 gives min(320, 427) = 320
        // by round(320 / 1.778) = 180.
        int width = Math.min(source.getWidth(), Math.round(source.getHeight() * ratio));
        int height = Math.round(width / ratio);
        try (FileOutputStream out = new FileOutputStream(destination.getPath())) {
            // The crop always starts at the top-left corner. valueOf throws
            // IllegalArgumentException if the format string in the options is not the name of a
            // CompressFormat constant.
            Bitmap.createBitmap(source, 0, 0, width, height).compress(
                    Bitmap.CompressFormat.valueOf(options.getString(UCrop.Options.COMPRESSION_FORMAT)),
                    options.getInt(UCrop.Options.QUALITY), out);
        }
        say("host  ", "crop screen: " + source.getWidth() + "x" + source.getHeight() + " cropped to " + width + "x" + height
                + " " + options.getString(UCrop.Options.COMPRESSION_FORMAT) + " quality " + options.getInt(UCrop.Options.QUALITY));
        // Answers the started activity with the destination as its EXTRA_OUTPUT, the way the crop
        // screen would.
        host.activityBinding.onActivityResult(69, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT, destination));
        answer("cropImage", reply);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the header: decodeStream then returns null but fills
        // outWidth, outHeight and outMimeType. The reply's value must be a String path.
        decode((String) reply.value(), size);
        say("host  ", "answered file holds a " + size.outWidth + "x" + size.outHeight + " " + size.outMimeType);
    }

    /**
     * With null options this decodes the whole bitmap; with inJustDecodeBounds set it only fills
     * in the sizes. The stream is closed even when decoding throws.
     */
    private static Bitmap decode(String path, BitmapFactory.Options options) throws Exception {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /**
     * Writes 8 KiB of zero bytes, points the plug-in at the server's token URL, asks for the
     * upload, and then polls the looper for the plug-in's events.
     */
    private void upload(StorageServer oss) throws Exception {
        System.out.println("== OssUploadPlugin");
        File file = new File(host.activity.getFilesDir(), "brushing-log.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[8 * 1024]);
        }
        call("com.elneria.alioss/method", "setTokenUrl", oss.tokenUrl());
        call("com.elneria.alioss/method", "uploadFile", Map.of("filePath", file.getPath(), "objectKey", "logs/brushing-log.bin"));
        // The listener is registered after uploadFile returns. The loop below idles the looper, so
        // events posted there are delivered to this list.
        List<Object> events = host.listen("com.elneria.alioss/event");
        // The SDK uploads on its own threads; the plug-in posts its events to the main looper.
        for (int i = 0, shown = 0; i < 500 && (shown == 0 || type(events.get(shown - 1)) == 0); i++) {
            Thread.sleep(20);
            FlutterHost.idle(50);
            // shown counts the events already printed and is kept across rounds, so each event is
            // printed exactly once.
            for (; shown < events.size(); shown++) {
                say("event ", events.get(shown));
            }
        }
        // The length of the stored bytes shows whether all 8192 bytes reached the bucket under the
        // key that was asked for.
        say("oss   ", "stored logs/brushing-log.bin: " + oss.object("example-bucket", "logs/brushing-log.bin").length + " bytes");
    }

    /** Prints the events received so far, each with its state's name, and forgets them. */
    private static void show(List<Object> events, Enum<?>[] states) {
        // The event's "state" value indexes the states array, so it must be a valid ordinal of the
        // enum passed in; otherwise ArrayIndexOutOfBoundsException is thrown.
        for (Object event : events) {
            say("event ", states[type(event, "state")] + " " + event);
        }
        events.clear();
    }

    /**
     * Same as the one-argument type, but reads the given key: the map must hold an Integer there.
     */
    private static int type(Object event, String key) {
        return (Integer) ((Map<?, ?>) event).get(key);
    }

    /**
     * Builds and advertises a toothbrush with four records, grants location and nearby-device
     * access, runs the five checks, links for config and for records, and then sends a 1 KiB
     * firmware file over the OTA link.
     */
    private void bluetooth() throws Exception {
        System.out.println("== BluetoothPlugin");
        Toothbrush brush = new Toothbrush("ELNERIA-TB01", MAC);
        brush.firmwareVersion = 0x0105;
        // The records are built as i = 0..3: the areas are all 7, 8, 9 and 10; the first argument
        // alternates 1, 2, 1, 2; the times are 1_700_000_000, 1_699_913_600, 1_699_827_200 and
        // 1_699_740_800.
        for (int i = 0; i < 4; i++) { // newest first, two minutes each, one a day
            int[] areas = new int[17];
            Arrays.fill(areas, 7 + i);
            brush.records.add(new Toothbrush.Record(1 + i % 2, 1_700_000_000L - 86_400L * i, 120, areas));
        }
        // Advertising starts only after the records are in place.
        brush.advertise();
        shadowOf(host.activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        say("host  ", "GPS on; location and nearby-devices permissions granted; " + brush.name + " advertising, "
                + brush.records.size() + " records, firmware 0x" + Integer.toHexString(brush.firmwareVersion));
        // Each check goes to common_helper with no arguments, and call prints its reply.
        for (String check : new String[]{"checkBluetoothState", "checkLocationState", "checkgpsState",
                "checkNearbyDevicesState", "isAndroid12AndroidAbove"}) {
            call(BLUETOOTH + "common_helper", check, null);
        }

        // Config link: writeHandedness is sent with 30, given 100 ms, and the events it produced
        // are printed with ConfigState names.
        show(link("config", "configState_listen", ConfigState.values(), "writeHandedness", 30, 100), ConfigState.values());
        // The argument 1_700_000_000 is the time of the newest record.
        show(link("record", "recordState_listen", RecordEventType.values(), "readRecordData", 1_700_000_000, 100),
                RecordEventType.values());

        File bin = new File(host.activity.getFilesDir(), "toothbrush-0106.bin");
        byte[] firmware = new byte[1024];
        for (int i = 0; i < firmware.length; i++) {
            // The cast keeps the low 8 bits: i = 9 gives 279, which is stored as 23. Header bytes
            // 4 and 5 are overwritten right after.
            firmware[i] = (byte) (i * 31);
        }
        firmware[4] = 0x06; // version 0x0106, little-endian in header bytes 4 and 5
        firmware[5] = 0x01;
        try (FileOutputStream out = new FileOutputStream(bin)) {
            out.write(firmware);
        }
        // init hands over the file path before startCoreOTA, which link calls after connecting.
        call(BLUETOOTH + "coreOTALink_method", "init", Map.of("binPath", bin.getPath(), "force", false));
        // The OTA gets 3000 ms of looper time.
        List<Object> events = link("coreOTALink", "otaState_listen", OtaState.values(), "startCoreOTA", null, 3000);
        List<Object> progress = new ArrayList<>();
        // Collects every progress event so that all but the first and the last can be dropped from
        // the list shown.
        for (Object event : events) {
            if (type(event, "state") == OtaState.progress.ordinal()) {
                progress.add(event);
            }
        }
        // This needs at least two progress events: subList(1, size - 1) is every progress event
        // between the first and the last, and removeAll takes those out of events.
        events.removeAll(progress.subList(1, progress.size() - 1));
        show(events, OtaState.values());
        say("event ", "(" + progress.size() + " progress events in all; the first and the last are shown)");
        // Compares the image the brush assembled with the bytes written to the file.
        say("brush ", brush.blocks.size() + " blocks received, same as the file: " + Arrays.equals(firmware, brush.firmware()));
    }

    /**
     * On a toothbrush channel: startScan, listening to its events for the scan (15 s), connectDevice
     * (linked after a second), then the call given; prints the events up to the call, returns the
     * call's events.
     */
    private List<Object> link(String name, String listen, Enum<?>[] states, String method, Object arguments, long millis) {
        // The method channel; the event channel below uses the same name with "_event/" plus the
        // listen suffix.
        String channel = BLUETOOTH + name + "_method";
        call(channel, "startScan", null);
        // Listening starts right after startScan, before the idle in which the scan events arrive.
        List<Object> events = host.listen(BLUETOOTH + name + "_event/" + listen);
        // 15000 ms covers the 15 s scan.
        FlutterHost.idle(15000);
        show(events, states);
        call(channel, "connectDevice", MAC);
        // 1100 ms covers the second the link takes, with a little margin.
        FlutterHost.idle(1100);
        show(events, states);
        call(channel, method, arguments);
        // The caller picks the time: 100 ms for config and records, 3000 ms for the OTA.
        FlutterHost.idle(millis);
        // The call's events are returned unprinted, so the caller can filter them before showing
        // them.
        return events;
    }
}
