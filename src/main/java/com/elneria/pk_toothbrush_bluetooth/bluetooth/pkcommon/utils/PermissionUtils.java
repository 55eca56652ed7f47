/*
 * Requests runtime permissions for an Activity or Fragment and reports the outcome through a
 * PermissionCallback. A request stores its callback in one static field and asks the platform only
 * when some listed permission is missing; otherwise it reports granted at once. The host must
 * forward its permission result to onRequestPermissionsResult or onFragmentResult. Those count the
 * denials and call onGranted or onDenied on the stored callback.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {


    /**
     * Shared by all requests: each new request replaces it, so the callback of the most recent
     * request receives every later result.
     */
    private static PermissionCallback callback;


    public static void requestFromFragment(Fragment fragment, String[] perms, int requestCode, PermissionCallback callback) {
        requestInternal(fragment, perms, requestCode, callback);
    }


    public static void requestPermissions(Activity activity, String[] perms, int requestCode, PermissionCallback callback) {
        requestInternal(activity, perms, requestCode, callback);
    }


    private static void requestInternal(Object object, String[] perms, int requestCode, PermissionCallback callback) {
        PermissionUtils.callback = callback;


        if (!isSupported()) {
            if (callback != null) {
                callback.onGranted(requestCode);
            }
            return;
        }


        Activity activity = null;
        if (object instanceof Activity) {
            activity = (Activity) object;
        } else if (object instanceof Fragment) {
            activity = ((Fragment) object).getActivity();
        }
        // A Fragment not attached to an activity lands here and is reported as granted without any
        // system prompt.
        if (activity == null) {
            if (callback != null) {
                callback.onGranted(requestCode);
            }
            return;
        }


        List<String> deniedPerms = getDeniedPermissions(activity, perms);
        if (deniedPerms != null && deniedPerms.size() > 0) {
            if (isSupported()) {
                // Requests the whole perms array, not only the denied ones. Because the request
                // goes through the Activity, the result arrives at the Activity's
                // onRequestPermissionsResult even when a Fragment started it.
                activity.requestPermissions(perms, requestCode);
            }

        } else {
            if (callback != null) {
                callback.onGranted(requestCode);
            }
        }
    }


    private static void handleResult(Object object, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Activity activity = null;
        if (object instanceof Activity) {
            activity = (Activity) object;
        } else if (object instanceof Fragment) {
            activity = ((Fragment) object).getActivity();
        }


        int grantCnt = grantResults.length;
        // An empty grantResults array, or a Fragment no longer attached, produces no callback at
        // all.
        if (grantCnt > 0 && activity != null) {
            int deniedCnt = 0;
            List<String> deniedList = new ArrayList<>();
            for (int i = 0; i < grantCnt; i++) {
                // A denied ACCESS_BACKGROUND_LOCATION is not counted, so a request where only that
                // permission was refused still reports onGranted.
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED && !permissions[i].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    deniedCnt++;
                    deniedList.add(permissions[i]);
                }
            }
            if (deniedCnt > 0) {

                boolean isPermanentlyDenied = false;
                if (isSupported()) {
                    // The first denied permission alone decides: if the system would no longer
                    // show a rationale for it, the denial is reported as permanent.
                    isPermanentlyDenied = !activity.shouldShowRequestPermissionRationale(deniedList.get(0));
                }
                if (callback != null) {
                    callback.onDenied(requestCode, isPermanentlyDenied);
                }
            } else {

                if (callback != null) {
                    callback.onGranted(requestCode);
                }
            }

        }
    }


    public static void onRequestPermissionsResult(Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        handleResult(activity, requestCode, permissions, grantResults);
    }


    public static void onFragmentResult(Fragment fragment, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        handleResult(fragment, requestCode, permissions, grantResults);
    }


    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }


    private static List<String> getDeniedPermissions(Context context, String[] perms) {
        // Returns an empty list, not null, when every permission is already granted.
        List<String> deniedList = new ArrayList<>();
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                deniedList.add(perm);
            }
        }
        return deniedList;
    }


    /**
     * Returns true unconditionally, so every branch guarded by it goes on to the platform calls.
     */
    public static boolean isSupported() {
        return true;
    }



    public static void openAppSettings(Context context) {
        // Opens the system details screen for this app, where the user can grant permissions that
        // were denied permanently.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }

}
