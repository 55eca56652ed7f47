// Stand-in for Umeng's UMConfigure (Umeng's SDK is not served): it keeps, for the application, the
// app key it was configured with, whether it was fully initialized, and the log switch; it reports
// to no server.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    private static Context application;
    private static String appKey;
    private static boolean initialized;
    private static boolean logEnabled;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    /** Before the user's consent: the key and channel are kept, nothing is collected yet. */
    public static void preInit(Context context, String appKey, String channel) {
        configure(context, appKey);
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        configure(context, appKey);
        initialized = true;
    }

    /** The configuration lasts as long as the application (a new one starts unconfigured). */
    private static void configure(Context context, String key) {
        if (application != context.getApplicationContext()) {
            application = context.getApplicationContext();
            initialized = false;
        }
        appKey = key;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isLogEnabled() {
        return logEnabled;
    }
}
