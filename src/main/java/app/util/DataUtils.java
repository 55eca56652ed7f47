/*
 * Static helpers for deleting file trees, reading typed values from untyped maps, debug logging
 * and string emptiness checks. The map getters share one rule: a missing key, a null value, a
 * failed conversion or any exception gives null instead of throwing, so callers must check for
 * null.
 */
package app.util;

import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DataUtils
{

    private static final String LOG_TAG = "---------";

    /**
     * <p> 删除文件 </p>
     *
     * @param file            被删除的文件
     * @param deleteRoot 是否删除该文件本身
     */
    public static void deleteRecursively(final File file, final boolean deleteRoot)
    {
        // A null file is ignored.
        if (file == null) {
            return;
        }
        if (file.isDirectory()) {
            // 文件夹
            final File[] files = file.listFiles();
            // listFiles returns null when the directory cannot be read. The children are then
            // skipped, but deleting the root is still attempted.
            if (files != null) {
                for (final File child : files) {
                    // 递归删除文件
                    deleteRecursively(child, true);
                }
            }
        }
        if (deleteRoot) {
            // The boolean result is ignored, so a failed delete (for example a directory that
            // still has children) goes unreported.
            file.delete();
        }
    }

    public static Integer getInteger(final Map map, final String key) {
        try {
            final Object object = map.get(key);
            if (object != null) {
                // Parsing goes through toString, so both "42" and Integer 42 give 42, while a
                // Double 4.2 becomes "4.2", throws NumberFormatException and gives null.
                return Integer.valueOf(object.toString());
            }
            return null;
        }
        catch (Exception e) {
            return null;
        }
    }

    public static Long getLong(final Map map, final String key) {
        try {
            final Object object = map.get(key);
            if (object != null) {
                // Same rule as getInteger: any value whose text is not a whole number, including
                // decimals, gives null.
                return Long.valueOf(object.toString());
            }
            return null;
        }
        catch (Exception e) {
            return null;
        }
    }

    public static String getString(final Map map, final String key) {
        try {
            final Object object = map.get(key);
            if (object != null) {
                return object.toString();
            }
            return null;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * 从 Map 中获得 Map 值, 会做类型转换, 使用时注意内存使用
     */
    public static Map<String, String> getStringMap(final Map map, final String key) {
        try {
            // A value that is not a Map throws ClassCastException and a null map throws
            // NullPointerException; both are caught and give null.
            final Map stringObjectMap = (Map) map.get(key);
            if (stringObjectMap == null) {
                return null;
            }

            final Map<String, String> stringMap = new HashMap<String, String>();

            for (final Object subKey : stringObjectMap.keySet()) {
                // Null keys and values become "", so a null key and an empty-string key land on
                // one entry and only one of their values is kept.
                final String safeKey = toSafeString(subKey);
                final String value = toSafeString(stringObjectMap.get(subKey));

                stringMap.put(safeKey, value);
            }

            return stringMap;
        }
        catch (Exception e) {
            return null;
        }
    }

    public static void logDebug(final String message) {
        Log.d(LOG_TAG, message);
    }

    /**
     * Maps null to "" instead of "null".
     */
    public static String toSafeString(final Object any) {
        if (any == null) {
            return "";
        }
        return any.toString();
    }

    public static boolean isEmpty(final String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(final String str) {
        return !isEmpty(str);
    }
}
