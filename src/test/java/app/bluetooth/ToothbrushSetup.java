/*
 * Builds the shared fixture for the toothbrush plug-in tests. It declares BLE available, enables
 * the default adapter, creates a Toothbrush at MAC, and attaches a BluetoothPlugin to a fresh
 * FlutterHost. The two helpers drive the Bluetooth-state listening of whichever method and event
 * channels they are given.
 */
package app.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.elneria.pk_toothbrush_bluetooth.bluetooth.BleManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import testsupport.FlutterHost;
import toothbrush.Toothbrush;

/** The toothbrush plug-in's tests' set-up: BLE on, the toothbrush stand-in, the plug-in attached. */
class ToothbrushSetup {
    /**
     * The address the Toothbrush advertises, the tests connect to, and every connected event
     * reports back.
     */
    static final String MAC = "C0:11:22:33:44:55";

    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter;
    final Toothbrush brush;
    final FlutterHost host;
    final BluetoothPlugin plugin;

    ToothbrushSetup() {
        // Must come before the plug-in is attached, which is the constructor's last step.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The BleManager singleton outlives each test's application and adapter: let init run again.
        ReflectionHelpers.setField(BleManager.getInstance(), "application", null);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Turned on so that scans and connects work from the start; bluetoothStates turns it off
        // again later.
        shadowOf(adapter).setEnabled(true);
        brush = new Toothbrush("ELNERIA-TB01", MAC);
        host = new FlutterHost();
        plugin = host.attach(new BluetoothPlugin());
    }

    /**
     * Listens to a channel's Bluetooth states while Bluetooth goes off, turning on and on, then the
     * settings screen (4226) comes back with it on, then off: the states heard.
     */
    List<Object> bluetoothStates(String methodChannel, String eventChannel) {
        host.call(methodChannel, "listenBluetoothState", null);
        List<Object> events = host.listen(eventChannel);
        for (int state : new int[]{BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON}) {
            host.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
        // Zero ms still runs the work the three broadcasts posted.
        FlutterHost.idle(0);
        // The OK result arrives while the adapter is still on.
        host.activityBinding.onActivityResult(4226, Activity.RESULT_OK, null);
        FlutterHost.idle(80);
        // Switched off before the cancelled result, so that result is checked against an adapter
        // that is off.
        shadowOf(adapter).setEnabled(false);
        host.activityBinding.onActivityResult(4226, Activity.RESULT_CANCELED, null);
        FlutterHost.idle(80);
        List<Object> states = new ArrayList<>();
        for (Object event : events) {
            states.add(((Map<?, ?>) event).get("state"));
        }
        return states;
    }

    /** Listens to a channel's Bluetooth states, calls stop, then cancels the listening. */
    void stopThenCancel(String methodChannel, String eventChannel) {
        host.call(methodChannel, "listenBluetoothState", null);
        host.listen(eventChannel);
        host.call(methodChannel, "stop", null);
        // Cancels as the Dart side would, after stop has already run.
        host.engine.getDartExecutor().cancel(eventChannel, null);
    }
}
