package app.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.elneria.pk_toothbrush_bluetooth.bluetooth.BleManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import testsupport.FlutterHost;
import toothbrush.Toothbrush;

/** What the toothbrush plug-in tests start from: Bluetooth LE on, the toothbrush, BluetoothPlugin attached. */
class ToothbrushSetup {
    static final String MAC = "C0:11:22:33:44:55";

    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final Toothbrush brush;
    final FlutterHost host = new FlutterHost();

    ToothbrushSetup() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The BleManager singleton outlives each test's application and adapter: let init run again.
        ReflectionHelpers.setField(BleManager.getInstance(), "application", null);
        shadowOf(adapter).setEnabled(true);
        brush = new Toothbrush("ELNERIA-TB01", MAC);
        host.attach(new BluetoothPlugin());
    }
}
