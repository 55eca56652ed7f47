/*
 * Checks UmengSharePlugin's channel calls for setup, sign-in, profile fetch and sharing. Tests
 * install platform apps in the shadow package manager, grant or deny storage permission, seed a
 * profile with putProfile and feed activity results through the host's activity binding. They then
 * read the reply and the shares UMShareAPI recorded. Sign-in and the profile fetch each wait for
 * one result with UMShareAPI.REQUEST_CODE, so getUserInfo needs two results before it answers.
 * Missing apps, denied permissions, cancellations and activity changes are covered as well.
 */
package com.elneria.pk_flutter_umshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import testsupport.FlutterHost;

@RunWith(RobolectricTestRunner.class)
public class UmengSharePluginTest {
    /**
     * The pair of permissions the share calls ask for; tests either grant both or answer both
     * denied.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private FlutterHost host;
    private UmengSharePlugin plugin;
    /**
     * The UMShareAPI for the host activity; tests seed profiles and read the recorded shares
     * through it.
     */
    private UMShareAPI umeng;

    @Before
    public void setUp() {
        host = new FlutterHost();
        plugin = host.attach(new UmengSharePlugin());
        umeng = UMShareAPI.get(host.activity);
    }

    private DartExecutor.Reply call(String method, Object arguments) {
        return host.call("com.elneria.umshare", method, arguments);
    }

    /**
     * Registers each package by name alone, which is enough for the plugin to find that platform's
     * app installed.
     */
    private void install(String... packages) {
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(host.activity.getPackageManager()).installPackage(info);
        }
    }

    /**
     * Pairs consecutive arguments, key then value, into the argument map. An odd count would throw
     * ArrayIndexOutOfBoundsException when the last key has no value.
     */
    private DartExecutor.Reply share(String method, String... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return call(method, args);
    }

    /**
     * Delivers a result for UMShareAPI's request code to the activity binding, as the platform app
     * does when control returns to the activity.
     */
    private void platformAppAnswers(int resultCode) {
        host.activityBinding.onActivityResult(UMShareAPI.REQUEST_CODE, resultCode, null);
    }

    /**
     * Builds the expected getUserInfo answer: the profile under result and the error text beside
     * it. A null uid leaves thirdPartyUid out altogether. That is how the not-signed-in answer
     * differs from the cancelled one, where the uid is an empty string.
     */
    private static Map<String, Object> userInfo(String type, String uid, String unionId, String token, String name, String icon, String error) {
        Map<String, Object> info = new HashMap<>(), answer = new HashMap<>();
        if (uid != null) {
            info.put("thirdPartyUid", uid);
        }
        info.put("thirdPartUnionId", unionId);
        info.put("accessToken", token);
        info.put("thirdPartyName", name);
        info.put("iconurl", icon);
        info.put("type", type);
        answer.put("result", info);
        answer.put("errorMessage", error);
        return answer;
    }

    @Test
    public void initPreInitAndOpenLog() {
        // preInit stores the key but leaves the SDK uninitialised.
        assertEquals("[success, null]", call("preInit", "pre-key").toString());
        assertEquals("pre-key", UMConfigure.getAppKey());
        assertFalse(UMConfigure.isInitialized());
        // An empty app key leaves the SDK uninitialised, yet the call still answers success.
        assertEquals("[success, null]", call("init", "").toString());
        assertFalse(UMConfigure.isInitialized());
        assertEquals("[success, null]", call("init", "app-key").toString());
        assertEquals("app-key", UMConfigure.getAppKey());
        assertTrue(UMConfigure.isInitialized());
        // openLog passes its flag straight through, both on and off.
        assertEquals("[success, null]", call("openLog", true).toString());
        assertTrue(UMConfigure.isLogEnabled());
        assertEquals("[success, null]", call("openLog", false).toString());
        assertFalse(UMConfigure.isLogEnabled());
    }

    @Test
    public void getUserInfoSignsInThenAnswersTheProfile() {
        // The WEIXIN package must be installed; otherwise the plugin shows a toast and never
        // answers.
        install("com.tencent.mm");
        umeng.putProfile(SHARE_MEDIA.WEIXIN, "open-1", "union-1", "token-1", "Ann", "http://icon");
        // Platform code 1 is WEIXIN, following the order checked in platformCodes.
        DartExecutor.Reply reply = call("getUserInfo", "1");
        platformAppAnswers(Activity.RESULT_OK); // sign-in
        // The sign-in result alone gives no answer yet; the profile fetch needs its own result.
        assertFalse(reply.answered());
        platformAppAnswers(Activity.RESULT_OK); // profile
        assertEquals(userInfo("1", "open-1", "union-1", "token-1", "Ann", "http://icon", ""), reply.value());
    }

    @Test
    public void shareImage() {
        install("com.tencent.mm");
        shadowOf(host.activity.getApplication()).grantPermissions(STORAGE);
        // shareImage answers with the platform code it was given, here 2, which selects
        // WEIXIN_CIRCLE.
        assertEquals("2", share("shareImage", "platformType", "2", "image", "/sdcard/a.png", "descr", "smile").value());
        ShareAction shared = umeng.getShared().get(0);
        assertEquals(SHARE_MEDIA.WEIXIN_CIRCLE, shared.getPlatform());
        assertEquals("smile", shared.getText());
        assertEquals("/sdcard/a.png", ((UMImage) shared.getMedia()).getImage());
        // The same path serves as both the image and its thumbnail.
        assertEquals("/sdcard/a.png", ((UMImage) shared.getMedia()).getThumb().getImage());
    }

    @Test
    public void shareWeb() {
        install("com.tencent.mobileqq");
        shadowOf(host.activity.getApplication()).grantPermissions(STORAGE);
        // Code 4 is QQ, whose package is installed. The web share answers 4 and records a UMWeb
        // with url, title, description and thumbnail.
        assertEquals("4", share("shareWeb", "platformType", "4", "urlString", "https://example.com/p",
                "image", "/sdcard/t.png", "title", "Teeth", "descr", "Clean").value());
        UMWeb web = (UMWeb) umeng.getShared().get(0).getMedia();
        assertEquals("https://example.com/p", web.getUrl());
        assertEquals("Teeth", web.getTitle());
        assertEquals("Clean", web.getDescription());
        assertEquals("/sdcard/t.png", web.getThumb().getImage());
    }

    @Test
    public void cancelAuthAnswersAnEmptyResult() {
        // cancelAuth on code 0, SINA, answers a result map that is empty even though a profile was
        // seeded.
        umeng.putProfile(SHARE_MEDIA.SINA, "o", "u", "t", "n", "i");
        Map<String, Object> expected = new HashMap<>();
        expected.put("result", new HashMap<>());
        assertEquals(expected, call("cancelAuth", "0").value());
    }

    @Test
    public void platformCodes() {
        install("com.tencent.mm", "com.tencent.mobileqq", "com.sina.weibo");
        shadowOf(host.activity.getApplication()).grantPermissions(STORAGE);
        SHARE_MEDIA[] platforms = {SHARE_MEDIA.SINA, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,
                SHARE_MEDIA.WEIXIN_FAVORITE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE};
        // Each code from 0 to 5 selects the platform at that index of the array. Shares are
        // recorded in call order, so the share made with a given code sits at
        // getShared().get(code).
        for (int code = 0; code < platforms.length; code++) {
            assertEquals("" + code, share("shareWeb", "platformType", "" + code, "urlString", "https://example.com").value());
            assertEquals(platforms[code], umeng.getShared().get(code).getPlatform());
        }
    }

    @Test
    public void fetchUserInfoErrorAndCancelKeepTheShape() {
        DartExecutor.Reply reply = new DartExecutor.Reply();
        // fetchUserInfo is called directly with no sign-in first. The error names the platform,
        // and the uid key is absent.
        plugin.fetchUserInfo("4", SHARE_MEDIA.QQ, reply);
        assertEquals(userInfo("4", null, "", "", "", "", "QQ: not signed in"), reply.value());

        install("com.tencent.mm");
        umeng.putProfile(SHARE_MEDIA.WEIXIN, "o", "u", "t", "n", "i");
        reply = call("getUserInfo", "1");
        platformAppAnswers(Activity.RESULT_OK);
        // Sign-in succeeds, then the profile result is cancelled; the reply has empty fields and
        // the fixed cancel message.
        platformAppAnswers(Activity.RESULT_CANCELED);
        assertEquals(userInfo("1", "", "", "", "", "", "用户取消"), reply.value());

        // the sign-in itself cancelled, or failing (signed out): the same shape
        reply = call("getUserInfo", "1");
        platformAppAnswers(Activity.RESULT_CANCELED);
        assertEquals(userInfo("1", "", "", "", "", "", "用户取消"), reply.value());
        // After cancelAuth the platform is signed out, so sign-in fails and getUserInfo answers at
        // once with that error.
        call("cancelAuth", "1");
        assertEquals(userInfo("1", "", "", "", "", "", "WEIXIN: not signed in"), call("getUserInfo", "1").value());
    }

    @Test
    public void aNewActivityOrAConfigChangeTakesTheCallsAndTheirResults() {
        plugin.onDetachedFromActivity();
        // With no activity attached, the call answers no_activity instead of running.
        assertEquals("no_activity", call("init", "app-key").value());
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onAttachedToActivity(new ActivityPluginBinding(next));
        assertEquals("[success, null]", call("openLog", false).toString());

        plugin.onDetachedFromActivityForConfigChanges();
        Activity rotated = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityPluginBinding binding = new ActivityPluginBinding(rotated);
        // Results must now come through the new binding, so the two results below go to it and not
        // to host.activityBinding.
        plugin.onReattachedToActivityForConfigChanges(binding);
        install("com.tencent.mm");
        umeng.putProfile(SHARE_MEDIA.WEIXIN, "o", "u", "t", "n", "i");
        DartExecutor.Reply reply = call("getUserInfo", "1");
        binding.onActivityResult(UMShareAPI.REQUEST_CODE, Activity.RESULT_OK, null);
        binding.onActivityResult(UMShareAPI.REQUEST_CODE, Activity.RESULT_OK, null);
        assertEquals(userInfo("1", "o", "u", "t", "n", "i", ""), reply.value());
    }

    @Test
    public void deniedPermissionsOpenTheSettingsDialog() {
        // No permission has been granted, so the share first asks for storage access with request
        // code 1010 and gives no answer yet.
        DartExecutor.Reply reply = share("shareImage", "platformType", "1", "image", "/sdcard/a.png");
        Object request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(1010, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        // Both permissions are denied and no rationale is to be shown, so the plugin opens its
        // settings dialog.
        host.activityBinding.onRequestPermissionsResult(1010, STORAGE, new int[]{-1, -1});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.tv_no)).getText().length() > 0);
        // Lets the dialog lay out, so the button rows have a height to check.
        FlutterHost.idle(0);
        // Each button row's first child must hold the expected label, and the row must have a
        // nonzero height.
        for (Object[] button : new Object[][]{{R.id.tv_ok, "前往"}, {R.id.tv_cancel, "取消"}}) {
            ViewGroup row = dialog.findViewById((int) button[0]);
            assertEquals(button[1], ((TextView) row.getChildAt(0)).getText().toString());
            assertTrue(row.getHeight() > 0);
        }
        // The confirm button starts the app-details settings screen and leaves the dialog open;
        // only the cancel button closes it.
        dialog.findViewById(R.id.tv_ok).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(host.activity).getNextStartedActivity().getAction());
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertFalse(dialog.isShowing());
        // The share call itself is never answered on this path.
        assertFalse(reply.answered());

        // with a rationale to show, the permissions are asked again and a denial opens no dialog
        shadowOf(host.activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        shadowOf(host.activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[1], true);
        share("shareWeb", "platformType", "1", "urlString", "https://example.com");
        // A different request object shows the plugin asked for the permissions again.
        assertNotSame(request, shadowOf(host.activity).getLastRequestedPermission());
        host.activityBinding.onRequestPermissionsResult(1010, STORAGE, new int[]{-1, -1});
        // The latest dialog is still the first one, so the second denial opened nothing.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void missingAppGivesAToastAndNoAnswer() {
        shadowOf(host.activity.getApplication()).grantPermissions(STORAGE);
        // Nothing is installed here. Codes 0, 4 and 5 select SINA, QQ and QZONE, and each call
        // shows a toast instead of answering.
        List<DartExecutor.Reply> replies = List.of(call("getUserInfo", "0"),
                share("shareImage", "platformType", "4", "image", "/sdcard/a.png"),
                share("shareWeb", "platformType", "5", "urlString", "https://example.com"));
        for (DartExecutor.Reply reply : replies) {
            assertFalse(reply.answered());
        }
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("未安装应用", ShadowToast.getTextOfLatestToast());
        // No share is recorded when the app is missing.
        assertTrue(umeng.getShared().isEmpty());
    }
}
