/*
 * Checks how PermissionHelper sorts permissions by grant state and rationale flag, and which
 * callback it reports through. Each callback appends one line to calls, so the tests compare the
 * order and content of those lines. A fresh activity per test keeps grants from carrying over.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;

    private Activity activity;
    private final List<String> calls = new ArrayList<>();
    /**
     * Each callback's permissions are recorded in array order, and the assertions compare exactly
     * that text.
     */
    private final PermissionHelper.PermissionCallback callback = new PermissionHelper.PermissionCallback() {
        @Override
        public void onAllGranted() {
            calls.add("granted");
        }

        @Override
        public void onRationaleRequired(String... permission) {
            calls.add("rationale " + Arrays.toString(permission));
        }

        @Override
        public void onPermissionsDenied(String... permission) {
            calls.add("denied " + Arrays.toString(permission));
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void deniedPermissionsAreSortedIntoRationaleOrDenied() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        PermissionHelper.requestPermissionsWithRationale(activity, new String[]{CAMERA}, callback);
        assertEquals(Arrays.asList("granted"), calls);
        // Only the permissions not yet granted are returned, in the order given.
        assertEquals(Arrays.asList(FINE, COARSE),
                PermissionHelper.filterDeniedPermissions(activity, new String[]{CAMERA, FINE, COARSE}));

        calls.clear();
        // No rationale flag is set yet, so the denied pair is reported as denied.
        PermissionHelper.requestPermissionsWithRationale(activity, new String[]{CAMERA, FINE, COARSE}, callback);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(COARSE, true);
        // Only COARSE has a rationale now, yet the whole denied pair is reported as rationale,
        // FINE included.
        PermissionHelper.requestPermissionsWithRationale(activity, new String[]{CAMERA, FINE, COARSE}, callback);
        // the stricter check: one denied permission without rationale makes the whole set denied
        PermissionHelper.checkPermissionsRationale(activity, new String[]{CAMERA, FINE, COARSE}, callback);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        // With FINE flagged as well, the strict check reports rationale; like the denial above, it
        // names every permission given, CAMERA included.
        PermissionHelper.checkPermissionsRationale(activity, new String[]{CAMERA, FINE, COARSE}, callback);
        assertEquals(Arrays.asList(
                "denied [" + FINE + ", " + COARSE + "]",
                "rationale [" + FINE + ", " + COARSE + "]",
                "denied [" + CAMERA + ", " + FINE + ", " + COARSE + "]",
                "rationale [" + CAMERA + ", " + FINE + ", " + COARSE + "]"), calls);
    }

    @Test
    public void grantResultsAndMissingRequests() {
        calls.clear();
        // An empty result array counts as denied, while a 0 result,
        // PackageManager.PERMISSION_GRANTED, counts as granted.
        PermissionHelper.handleGrantResult(activity, FINE, new int[0], callback);
        PermissionHelper.handleGrantResult(activity, FINE, new int[]{0}, callback);
        assertEquals(Arrays.asList("denied [" + FINE + "]", "granted"), calls);

        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        // Only FINE is missing, so only FINE is requested, with request code 7.
        PermissionHelper.requestMissingPermissions(activity, new String[]{CAMERA, FINE}, 7, () -> calls.add("callback"));
        assertArrayEquals(new String[]{FINE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        // With nothing missing, the runnable runs at once instead of a request being made.
        PermissionHelper.requestMissingPermissions(activity, new String[]{CAMERA}, 8, () -> calls.add("callback"));
        assertEquals("callback", calls.get(calls.size() - 1));

        // all granted: nothing left to request, no request made
        PermissionHelper.requestPermissions(activity, new String[]{CAMERA}, 9);
        // Still 7, so neither the code-8 call nor the code-9 call requested anything.
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
