// Stand-in for Umeng's UMImage (Umeng's SDK is not served): an image to share, by its URL or path,
// with an optional thumbnail.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    private final String image;
    private UMImage thumb;

    public UMImage(Context context, String image) {
        this.image = image;
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }

    public String getImage() {
        return image;
    }

    public UMImage getThumb() {
        return thumb;
    }
}
