// Stand-in for Umeng's UMShareAPI (Umeng's share and sign-in SDK is not served): one per
// application. Whether a platform's app is installed comes from the PackageManager. Sign-in is
// signed out (an error at once) unless the host has put a profile for the platform in; with one,
// the platform's app is opened and the request completes with the profile when the app answers
// RESULT_OK through onActivityResult, or is cancelled when it answers anything else. Shares that
// went out are kept for the host to read.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UMShareAPI {
    /** The request code the platform's app is opened with. */
    public static final int REQUEST_CODE = 0x756d;
    private static final int ACTION_AUTH = 1;
    private static final int ACTION_PROFILE = 2;
    private static final int ACTION_DELETE = 3;

    private static UMShareAPI instance;

    private final Context application;
    private final Map<SHARE_MEDIA, Map<String, String>> profiles = new HashMap<>();
    private final List<ShareAction> shared = new ArrayList<>();
    private UMAuthListener pendingListener;
    private SHARE_MEDIA pendingPlatform;
    private int pendingAction;
    private Map<String, String> pendingProfile;

    private UMShareAPI(Context application) {
        this.application = application;
    }

    public static UMShareAPI get(Context context) {
        Context application = context.getApplicationContext();
        // A new application context gets a fresh instance, which drops the profiles and shares the
        // host put in. Umeng keeps one instance for the process.
        if (instance == null || instance.application != application) {
            instance = new UMShareAPI(application);
        }
        return instance;
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        if (platform == null) {
            return false;
        }
        try {
            activity.getPackageManager().getPackageInfo(appPackage(platform), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        signIn(activity, platform, ACTION_AUTH, listener);
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        signIn(activity, platform, ACTION_PROFILE, listener);
    }

    public void deleteOauth(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onStart(platform);
        profiles.remove(platform);
        listener.onComplete(platform, ACTION_DELETE, new HashMap<>());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        UMAuthListener listener = pendingListener;
        if (requestCode != REQUEST_CODE || listener == null) {
            return;
        }
        pendingListener = null;
        if (resultCode == Activity.RESULT_OK) {
            listener.onComplete(pendingPlatform, pendingAction, pendingProfile);
        } else {
            listener.onCancel(pendingPlatform, pendingAction);
        }
    }

    /** The host signs the user in to a platform with this profile. */
    public void putProfile(SHARE_MEDIA platform, String openid, String unionid, String accessToken, String name, String iconurl) {
        Map<String, String> profile = new HashMap<>();
        profile.put("openid", openid);
        profile.put("unionid", unionid);
        profile.put("access_token", accessToken);
        profile.put("name", name);
        profile.put("iconurl", iconurl);
        profiles.put(platform, profile);
    }

    /** The shares that went out, in order. */
    public List<ShareAction> getShared() {
        return shared;
    }

    private void signIn(Activity activity, SHARE_MEDIA platform, int action, UMAuthListener listener) {
        listener.onStart(platform);
        // With no profile this fails at once, while Umeng opens the platform's app or a web page
        // for the user to sign in.
        if (!profiles.containsKey(platform)) {
            listener.onError(platform, action, new IllegalStateException(platform + ": not signed in"));
            return;
        }
        pendingListener = listener;
        pendingPlatform = platform;
        pendingAction = action;
        pendingProfile = new HashMap<>(profiles.get(platform));
        activity.startActivityForResult(new Intent(Intent.ACTION_MAIN).setPackage(appPackage(platform)), REQUEST_CODE);
    }

    private static String appPackage(SHARE_MEDIA platform) {
        switch (platform) {
            case SINA:
                return "com.sina.weibo";
            case QQ:
            case QZONE:
                return "com.tencent.mobileqq";
            default:
                return "com.tencent.mm";
        }
    }
}
