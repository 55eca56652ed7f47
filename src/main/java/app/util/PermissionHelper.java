/*
 * Static wrappers over AndroidX permission checks and requests. Most methods first drop
 * permissions that are already granted. They then either ask the system for the rest or sort them
 * by whether a rationale should be shown, and report through PermissionCallback or
 * PermissionGrantedCallback. Request and rationale calls cast the Context to Activity, so they
 * need an Activity. Results of a system request arrive in that activity's
 * onRequestPermissionsResult, where handleGrantResult can classify them.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    /**
     * 申请权限 请求一组权限
     */
    public static void requestPermissions(Context context, String[] permissions, int requestCode) {
        // Only permissions not yet granted are requested. When all are granted, nothing is
        // requested and, as in requestPermission, no signal is given.
        List<String> permissionList = filterDeniedPermissions(context, permissions);
        if (permissionList.size() == 0) return;
        requestPermissionList(context, permissionList, requestCode);
    }

    /**
     * 申请权限 请求一组权限 如果都已经授权 则回调已经授权
     */
    public static void requestMissingPermissions(Context context, String[] permissions, int requestCode, PermissionGrantedCallback callback) {
        // The callback fires only when nothing is missing. Otherwise the outcome arrives later
        // through the activity's permission result.
        List<String> permissionList = filterDeniedPermissions(context, permissions);
        if (permissionList.size() == 0) {
            callback.onGranted();
            return;
        }
        requestPermissionList(context, permissionList, requestCode);
    }

    /**
     * 申请权限 如果没有授予这权限
     */
    public static void requestPermission(Context context, String permission, int requestCode) {
        // Already granted means no request and no signal.
        if (isPermissionGranted(context, permission)) return;
        requestSinglePermission(context, permission, requestCode);
    }

    /**
     * 申请权限 判断是否授权 同时回调
     */
    public static void requestPermissionWithCallback(Context context, String permission, int requestCode, PermissionGrantedCallback callback) {
        if (isPermissionGranted(context, permission)) {
            callback.onGranted();
            return;
        }
        requestSinglePermission(context, permission, requestCode);
    }

    /**
     * 筛选出未被授权的权限
     *
     * @return 未被授权的权限
     */
    public static List<String> filterDeniedPermissions(Context context, String[] permissions) {
        // Keeps input order; an empty array gives an empty list.
        List<String> permissionList = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (!isPermissionGranted(context, permissions[i])) {
                permissionList.add(permissions[i]);
            }
        }
        return permissionList;
    }

    public static void requestPermissionsWithRationale(Context context, String[] permissions, PermissionCallback permissionCallback) {
        List<String> permissionList = filterDeniedPermissions(context, permissions);
        if (permissionList.size() == 0) {
            permissionCallback.onAllGranted();
            return;
        }
        // Any missing permission that needs a rationale makes the whole set a rationale case. For
        // example, with A missing without rationale and B missing with rationale, the callback
        // gets onRationaleRequired(A, B).
        boolean denied = true;
        for (int i = 0; i < permissionList.size(); i++) {
            if (shouldShowRationale(context, permissionList.get(i))) {
                denied = false;
                break;
            }
        }
        // Only the missing permissions are reported, not the full input.
        String[] permissionArray = permissionList.toArray(new String[permissionList.size()]);
        if (denied) {
            permissionCallback.onPermissionsDenied(permissionArray);
        } else {
            permissionCallback.onRationaleRequired(permissionArray);
        }
    }

    /**
     * Same decision as requestPermissionsWithRationale for a single permission; it never starts a
     * system request.
     */
    public static void requestPermissionWithRationale(Context context, String permission, PermissionCallback permissionCallback) {
        if (isPermissionGranted(context, permission)) {
            permissionCallback.onAllGranted();
            return;
        }
        if (shouldShowRationale(context, permission)) {
            permissionCallback.onRationaleRequired(permission);
        } else {
            permissionCallback.onPermissionsDenied(permission);
        }
    }

    public static void checkPermissionsRationale(Context context, String[] permissions, PermissionCallback permissionCallback) {
        List<String> permissionList = filterDeniedPermissions(context, permissions);
        if (permissionList.size() == 0) {
            permissionCallback.onAllGranted();
            return;
        }
        // 只要有一个权限不需要显示解释说明 就视为被拒绝
        boolean denied = false;
        for (int i = 0; i < permissionList.size(); i++) {
            if (!shouldShowRationale(context, permissionList.get(i))) {
                denied = true;
                break;
            }
        }
        if (denied) {
            // Unlike requestPermissionsWithRationale, the full input array is passed, granted
            // entries included. For example, with A granted and B missing with a rationale, the
            // callback gets onRationaleRequired(A, B).
            permissionCallback.onPermissionsDenied(permissions);
        } else {
            permissionCallback.onRationaleRequired(permissions);
        }
    }

    public static void handleGrantResult(Context context, String permission, int[] grantResults, PermissionCallback permissionCallback) {
        // Only the first grant result is checked, so this fits single-permission requests. An
        // empty array counts as not granted.
        if (isGranted(grantResults)) {
            permissionCallback.onAllGranted();
        } else if (shouldShowRationale(context, permission)) {
            permissionCallback.onRationaleRequired(permission);
        } else {
            permissionCallback.onPermissionsDenied(permission);
        }
    }

    /**
     * 请求权限 请求一组权限
     * Request a set of permissions
     */
    public static void requestPermissionList(Context context, List permissionList, int requestCode) {
        // The list must hold only Strings, or toArray throws ArrayStoreException.
        requestPermissionsArray(context, (String[]) permissionList.toArray(new String[permissionList.size()]), requestCode);
    }

    public static void openAppSettings(Context context) {
        Intent intent = new Intent();
        // NEW_TASK lets this start from a non-Activity context such as the Application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI with this app's name opens this app's own details screen.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * 检查权限 判断权限是否被授权 {@link PackageManager#PERMISSION_GRANTED} 和 {@link PackageManager#PERMISSION_DENIED}
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 检查权限 判断权限是否被授权
     */
    public static boolean isGranted(int[] grantResults) {
        // An empty array, as given when a request is interrupted, counts as not granted.
        return grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 检查权限 是否需求显示 Rationale 解释说明 Tip
     */
    public static boolean shouldShowRationale(Context context, String permission) {
        // The context must be an Activity, or the cast throws ClassCastException.
        return ActivityCompat.shouldShowRequestPermissionRationale(((Activity) context), permission);
    }

    /**
     * 请求权限 请求一组权限
     * Request a set of permissions
     */
    public static void requestPermissionsArray(Context context, String[] permissions, int requestCode) {
        // The context must be an Activity; results come back in its onRequestPermissionsResult
        // with this request code.
        ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
    }

    /**
     * 请求权限 请求一个权限
     * Request a permission
     */
    public static void requestSinglePermission(Context context, String permission, int requestCode) {
        String[] permissionArray = new String[]{permission};
        ActivityCompat.requestPermissions((Activity) context, permissionArray, requestCode);
    }

    /**
     * 定义一些回调方法
     */
    public interface PermissionCallback {

        /**
         * Varargs let single-permission and multi-permission callers share one callback.
         */
        void onAllGranted();

        void onRationaleRequired(String... permission);

        void onPermissionsDenied(String... permission);
    }

    public interface PermissionGrantedCallback {
        void onGranted();
    }
}
