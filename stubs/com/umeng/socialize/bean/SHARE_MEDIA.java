// Stand-in for Umeng's SHARE_MEDIA (Umeng's SDK is not served): the platforms the plug-in shares to.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    /**
     * Umeng's enum has many more platforms.
     */
    SINA, WEIXIN, WEIXIN_CIRCLE, WEIXIN_FAVORITE, QQ, QZONE
}
