// Stand-in for Umeng's ShareAction (Umeng's SDK is not served): it gathers the platform, text and
// media of a share; share() reports the start, then the result when the platform's app is
// installed (an error when not), and hands the share to UMShareAPI, which keeps it for the host.
package com.umeng.socialize;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA platform;
    private String text;
    private Object media;
    private UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        this.media = image;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.media = web;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public void share() {
        UMShareAPI api = UMShareAPI.get(activity);
        callback.onStart(platform);
        if (!api.isInstall(activity, platform)) {
            callback.onError(platform, new IllegalStateException(platform + ": app not installed"));
            return;
        }
        api.getShared().add(this);
        // This reports the result at once, inside share(), while Umeng reports it only after the
        // platform's app returns.
        callback.onResult(platform);
    }

    public SHARE_MEDIA getPlatform() {
        return platform;
    }

    public String getText() {
        return text;
    }

    /** A UMImage or a UMWeb. */
    public Object getMedia() {
        return media;
    }
}
