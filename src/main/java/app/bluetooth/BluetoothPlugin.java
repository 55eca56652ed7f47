/*
 * Bridges the Flutter side to the Android toothbrush Bluetooth code. onAttachedToEngine stores the
 * engine binding. onAttachedToActivity then sets up Logan logging, opens four method channels
 * (config, common helper, record, OTA) with a handler for each, listens for activity and
 * permission results, and sets up the shared BleManager. The engine binding must be stored before
 * the activity attaches, or nothing is built. Activity results go to every handler that exists,
 * and permission results go to PermissionUtils. Detaching from the engine unhooks the channel
 * handlers.
 */
package app.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.elneria.pk_toothbrush_bluetooth.bluetooth.BleManager;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.BluetoothPermissionPlugin;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.utils.PermissionUtils;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkconfiglink.BluetoothConfigHandler;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkotalink.OtaLinkHandler;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkrecordlink.ToothbrushRecordHandler;
import com.elneria.pk_toothbrush_bluetooth.logan.LoganUtils;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;

//桥接flutter平台
public class BluetoothPlugin implements FlutterPlugin, ActivityAware, PluginRegistry.ActivityResultListener,
        PluginRegistry.RequestPermissionsResultListener {
    /**
     * Set on each activity attach and cleared on detach. The channel and handler pairs below are
     * created together in onAttachedToActivity and replaced on every re-attach.
     */
    private Activity activity;
    private MethodChannel configChannel;
    private BluetoothConfigHandler configLink;
    private MethodChannel recordChannel;
    private ToothbrushRecordHandler recordLink;
    private MethodChannel commonChannel;
    private MethodChannel otaChannel;
    private OtaLinkHandler otaLink;
    /**
     * Held from onAttachedToEngine until onDetachedFromEngine; onAttachedToActivity builds no
     * channels while it is null.
     */
    private FlutterPlugin.FlutterPluginBinding flutterBinding;
    private BluetoothPermissionPlugin commonHelper;

    public BluetoothPlugin() {
    }

    /**
     * Sets up Logan with its cache in the app's internal files directory and its logs in a
     * logan_v1 folder under the external files directory. It does nothing when no activity is
     * attached.
     */
    private void initLogan() {
        if (this.activity == null) {
            return;
        }
        // getExternalFilesDir can return null when shared storage is unavailable, and then logging
        // is left uninitialised.
        File logFileDir = this.activity.getExternalFilesDir(null);
        if (logFileDir == null) {
            return;
        } else {
            com.dianping.logan.LoganConfig.Builder config = new com.dianping.logan.LoganConfig.Builder();

            if (!LoganUtils.isEmpty("0123456789012345")) {
                if (!LoganUtils.isEmpty("0123456789012345")) {
                    String path = logFileDir.getAbsolutePath() + File.separator + "logan_v1";
                    config.setCachePath(this.activity.getFilesDir().getAbsolutePath())
                            .setPath(path)
                            .setEncryptKey16("0123456789012345".getBytes())
                            .setEncryptIV16("0123456789012345".getBytes());
                    com.dianping.logan.Logan.init(config.build());
                    return;
                }
            }

        }
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // The same result is passed to every handler that exists, so each handler must ignore
        // request codes it did not issue.
        if (this.configLink != null) {
            this.configLink.onActivityResult(requestCode, resultCode, data);
        }

        if (this.recordLink != null) {
            this.recordLink.onActivityResult(requestCode, resultCode, data);
        }

        if (this.commonHelper != null) {
            this.commonHelper.onActivityResult(requestCode, resultCode, data);
        }

        if (this.otaLink != null) {
            this.otaLink.onActivityResult(requestCode, resultCode, data);
        }

        // Returning false does not mark the result as consumed, so other registered listeners
        // still receive it.
        return false;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // initLogan needs the activity, so this assignment must come before the call.
        this.activity = binding.getActivity();
        this.initLogan();
        // Both the activity and the engine binding are needed to build handlers. An attach with no
        // stored engine binding leaves every channel unset.
        if (this.activity != null && this.flutterBinding != null) {
            // 配置相关
            this.configChannel = new MethodChannel(
                    this.flutterBinding.getBinaryMessenger(),
                    "com.elneria.bluetooth/toothbrush_config_method");
            this.configLink = new BluetoothConfigHandler(this.activity, this.flutterBinding);

            // The setMethodCallHandler call is skipped for any handler that returns null.
            if (this.configLink.getMethodHandler() != null) {
                this.configChannel.setMethodCallHandler(this.configLink.getMethodHandler());
            }
            // 通用的相关
            this.commonChannel = new MethodChannel(
                    this.flutterBinding.getBinaryMessenger(),
                    "com.elneria.bluetooth/toothbrush_common_helper");
            this.commonHelper = new BluetoothPermissionPlugin(this.activity, this.flutterBinding);

            if (this.commonHelper.getMethodCallHandler() != null) {
                this.commonChannel.setMethodCallHandler(this.commonHelper.getMethodCallHandler());
            }
            // 记录相关
            this.recordChannel =
                    new MethodChannel(
                            this.flutterBinding.getBinaryMessenger(),
                            "com.elneria.bluetooth/toothbrush_record_method");
            this.recordLink = new ToothbrushRecordHandler(this.activity, this.flutterBinding);

            if (this.recordLink.getMethodCallHandler() != null) {
                this.recordChannel.setMethodCallHandler(this.recordLink.getMethodCallHandler());
            }
            //ota升级call
            this.otaChannel = new MethodChannel(
                    this.flutterBinding.getBinaryMessenger(),
                    "com.elneria.bluetooth/toothbrush_coreOTALink_method");
            this.otaLink = new OtaLinkHandler(this.activity, this.flutterBinding);

            if (this.otaLink.getMethodCallHandler() != null) {
                this.otaChannel.setMethodCallHandler(this.otaLink.getMethodCallHandler());
            }

            // Registered here so activity and permission results reach this plugin and, through
            // it, the handlers built above.
            binding.addRequestPermissionsResultListener(this);
            binding.addActivityResultListener(this);
            // init runs with the Application context, and the settings chain is applied after it
            // on every attach.
            BleManager.getInstance().init(this.activity.getApplication());
            BleManager.getInstance()
                    .setLogEnabled(true)
                    .setScanRetryAndInterval(0, 5000L)
                    .setOperationTimeout(15000L)
                    .setAutoConnect(false)
                    .setScanFilters("ELNERIA-TB")
                    .setScanPeriod(15000L)
                    .setConnectTimeout(5000);
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // The channels exist only once an activity has been attached.
        if (this.configChannel != null) {
            this.configChannel.setMethodCallHandler(null);
            this.recordChannel.setMethodCallHandler(null);
            this.commonChannel.setMethodCallHandler(null);
            this.otaChannel.setMethodCallHandler(null);
        }
        this.flutterBinding = null;
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results that arrive while no activity is attached are dropped.
        if (this.activity != null) {
            PermissionUtils.onRequestPermissionsResult(this.activity, requestCode, permissions, grantResults);
        }

        // Returning false lets other permission listeners see the same result.
        return false;
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        this.flutterBinding = binding;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A configuration change goes through the same path as a full detach, and the matching
        // re-attach rebuilds every channel and handler for the new activity.
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        // The engine binding stays until onDetachedFromEngine, so a later onAttachedToActivity
        // builds the handlers again for the new activity.
        this.activity = null;
    }
}
