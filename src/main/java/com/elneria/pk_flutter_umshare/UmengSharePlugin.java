/*
 * Bridges a Flutter method channel named com.elneria.umshare to the Umeng social SDK. It covers
 * SDK initialization, sharing images and web pages, third-party login with user info, and removal
 * of authorization. onAttachedToEngine keeps the engine binding, and onAttachedToActivity must
 * come after it, because it builds the channel from that binding and stores the activity and
 * channel in static fields that every instance shares. onMethodCall dispatches by method name to
 * handlers that turn a string platform code into a SHARE_MEDIA value, and SDK listeners answer the
 * Dart caller later. Sharing first passes a storage permission check, and activity results are
 * forwarded to the SDK so its flows can finish.
 */
package com.elneria.pk_flutter_umshare;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import app.util.DataUtils;
import app.util.PermissionHelper;

import java.util.HashMap;
import java.util.Map;

/** UmengSharePlugin 友盟分享插件 */
public class UmengSharePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener, ActivityAware{
  /**
   * Platform codes arrive from Dart as these strings, and toShareMedia turns each one into a
   * SHARE_MEDIA value.
   */
  public static final String PLATFORM_SINA = "0";  //新浪
  public static final String PLATFORM_WEIXIN = "1"; //微信
  public static final String PLATFORM_WEIXIN_CIRCLE = "2"; //微信朋友圈
  /**
   * Maps to SHARE_MEDIA.WEIXIN_FAVORITE in toShareMedia.
   */
  public static final String PLATFORM_WEIXIN_FAVORITE = "3";

  public static final String PLATFORM_QQ = "4";  //qq
  public static final String PLATFORM_QZONE = "5"; //qqkongjian

  /**
   * Static, so the instance created in onAttachedToActivity and the one the engine attached see
   * the same activity; it is null between a detach and the next attach.
   */
  @SuppressLint("StaticFieldLeak")
  private static Activity activity;
  /**
   * Rebuilt on every attach or reattach, which replaces the reference to the previous channel.
   */
  private static MethodChannel channel;
  /**
   * Held per instance; openLog sets it, and the debug logging in the handlers and listeners reads
   * it.
   */
  private boolean logEnabled;

  /**
   * Set in onAttachedToEngine and read in onAttachedToActivity to reach the Dart executor, so
   * engine attachment must happen first.
   */
  private FlutterPluginBinding pluginBinding;

  /**
   * Storage permissions requested before any share; the same array is checked again when the
   * permission result arrives.
   */
  private final String[] permissions={
          Manifest.permission.READ_EXTERNAL_STORAGE,
          Manifest.permission.WRITE_EXTERNAL_STORAGE
  };
  /**
   * Request code for the storage permission request; onRequestPermissionsResult reacts only to
   * this value.
   */
  private final int permissionRequestCode = 1010;
  private MethodChannel.Result pendingResult;

  private boolean engineAttached = false;

  public UmengSharePlugin() {
  }


  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    if (logEnabled){
      DataUtils.logDebug("---requestCode: "+requestCode+" ---resultCode: "+resultCode);
    }
    UMShareAPI.get(activity).onActivityResult(requestCode, resultCode, data);
    return false;
  }


  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    activity = binding.getActivity();
    // Needs pluginBinding, so onAttachedToEngine must already have run; a reattach builds a new
    // channel on the same executor.
    channel = new MethodChannel(pluginBinding.getFlutterEngine().getDartExecutor(), "com.elneria.umshare");
    channel.setMethodCallHandler(this);
    // The second setMethodCallHandler replaces the first, so method calls go to this new instance.
    // It is also the instance registered for permission and activity results. It reaches the
    // activity and channel through the static fields, while its own logEnabled starts as false.
    final UmengSharePlugin instance = new UmengSharePlugin();
    channel.setMethodCallHandler(instance);
    binding.addRequestPermissionsResultListener(instance);
    binding.addActivityResultListener(instance);
  }

  @Override
  public void onDetachedFromActivity() {
    // The static activity is dropped; the engine binding stays for the next activity.
    activity = null;
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    // A configuration change drops the activity the same way;
    // onReattachedToActivityForConfigChanges then runs the full attach again.
    onDetachedFromActivity();
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    onAttachedToActivity(binding);
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    this.pluginBinding = flutterPluginBinding;
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // The channel is built only when an activity attaches, so it is null if none ever did.
    if (channel != null) {
      channel.setMethodCallHandler(null);
    }
    pluginBinding = null;
  }

  @Override
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode){
      // This must match the code passed to requestPermissionsArray in share, or the denial dialog
      // is never shown.
      case permissionRequestCode:
        PermissionHelper.checkPermissionsRationale(activity, this.permissions, new PermissionHelper.PermissionCallback() {
          @Override
          public void onAllGranted() {
          }

          @Override
          public void onRationaleRequired(String... deniedPermissions) {
          }

          @Override
          public void onPermissionsDenied(String... deniedPermissions) {
            showPermissionDialog();
          }
        });
        break;
    }
    return false;
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    // Without an activity the call is answered with an error.
    if (activity == null) {
      result.error("no_activity", "no activity attached", null);
      return;
    }
    // Also rejects an activity without an application context, which init, preInit and the toasts
    // use.
    if (activity.getApplicationContext() == null){
      result.error("no_activity", "no activity attached", null);
      return;
    }
    switch (call.method) {
      case "init":
        {
          String appKey = (String) call.arguments;
          // Both init and preInit answer null, also when the key is null or empty.
          if (TextUtils.isEmpty(appKey)) {
            Log.i("------","appKeyInt 参数为null 或 空串 ");
            result.success(null);
            return;
          }
          Log.i("------","appKeyInt " + appKey);
          // Runs UMConfigure.init with the channel name Umeng and the phone device type.
          initUmeng(activity.getApplicationContext(),appKey);
          result.success(null);
        }
        break;
      case "preInit":
        {
          String appKey = (String) call.arguments;
          if (TextUtils.isEmpty(appKey)) {
            Log.i("------","appKeyPreInit 参数为null 或 空串 ");
            result.success(null);
            return;
          }
          Log.i("------","appKeyPreInit " + appKey);
          // preInit takes the same key and channel name but no device type.
          preInitUmeng(activity.getApplicationContext(),appKey);
          result.success(null);
        }
        break;
      case "openLog":
        handleOpenLog(call.arguments, result);
        break;
      case "getUserInfo":
        handleGetUserInfo(call.arguments, result);
        break;
      case "shareImage":
          handleShareImage(call.arguments,result);
        break;
      case "shareWeb":
        handleShareWeb(call.arguments,result);
        break;
      case "cancelAuth":
        handleCancelAuth(call.arguments,result);
        break;
      default:
        result.notImplemented();
    }
  }

  /**
   * The log line shows the previous setting, since logEnabled is updated only afterwards. args
   * must be a Boolean, or the cast throws. The reply is null.
   */
  private void handleOpenLog(Object args, MethodChannel.Result result) {
    if (logEnabled){
      DataUtils.logDebug("----openLog----"+args.toString());
    }
    logEnabled = (boolean) args;
    UMConfigure.setLogEnabled(logEnabled);
    result.success(null);
  }

  /**
   * 获取用户信息，先授权
   * @param args 平台类型
   * @param result 返回结果
   */

  private void handleGetUserInfo(Object args, MethodChannel.Result result) {
    if (logEnabled){
      DataUtils.logDebug("----getUserInfo----"+args.toString());
    }
    // toString gives the platform code: an integer 1 from Dart becomes "1", which maps to WEIXIN.
    final String platformType = args.toString();
    if (!TextUtils.isEmpty(platformType)){
      // When the platform's app is not installed, only a toast is shown and the handler returns
      // before authorize is reached.
      if (!UMShareAPI.get(activity.getApplicationContext()).isInstall(activity, toShareMedia(platformType))){
        Toast.makeText(activity.getApplicationContext(), "未安装应用", Toast.LENGTH_SHORT).show();
        return;
      }
      final SHARE_MEDIA shareMedia = toShareMedia(platformType);
      if (shareMedia!=null){
        // Auth success replies through fetchUserInfo; auth error or cancel replies in the same
        // shape.
        authorize(platformType,shareMedia,result);
      }
    }
  }

  /**
   * 分享图片
   * @param args 分享参数
   * @param result 返回结果
   */
  private void handleShareImage(Object args, MethodChannel.Result result){
    if (logEnabled){
      DataUtils.logDebug("----shareImage----"+args.toString());
    }
    // The type tag picks the branch inside share's onAllGranted.
    share("img", args, result);
  }

  /**
   * 分享网页
   * @param args 分享参数
   * @param result 返回结果
   */
  private void handleShareWeb(Object args, MethodChannel.Result result){
    if (logEnabled){
      DataUtils.logDebug("----shareWeb----"+args.toString());
    }
    share("web", args, result);
  }


  /**
   * 删除授权信息
   * @param args 平台类型
   * @param result 返回结果
   */
  private void handleCancelAuth(Object args, MethodChannel.Result result){
    if (logEnabled){
      DataUtils.logDebug("----cancelAuth----"+args.toString());
    }
    // An empty or unknown platform code skips deleteAuthorization altogether.
    final String platformType = args.toString();
    if (!TextUtils.isEmpty(platformType)){
      final SHARE_MEDIA shareMedia = toShareMedia(platformType);
      if (shareMedia!=null){
        deleteAuthorization(platformType,shareMedia,result);
      }
    }
  }


  /**
   * 判断平台类型并返回
   * @param platformType 平台类型
   * @return SHARE_MEDIA
   */
  private SHARE_MEDIA toShareMedia(String platformType){
    SHARE_MEDIA share_media = null;
    if (PLATFORM_QQ.equals(platformType)){
      share_media = SHARE_MEDIA.QQ;
    } else if (PLATFORM_QZONE.equals(platformType)){
      share_media = SHARE_MEDIA.QZONE;
    } else if (PLATFORM_WEIXIN.equals(platformType)){
      share_media = SHARE_MEDIA.WEIXIN;
    } else if (PLATFORM_WEIXIN_CIRCLE.equals(platformType)){
      share_media = SHARE_MEDIA.WEIXIN_CIRCLE;
    } else if (PLATFORM_WEIXIN_FAVORITE.equals(platformType)){
      share_media = SHARE_MEDIA.WEIXIN_FAVORITE;
    } else if (PLATFORM_SINA.equals(platformType)){
      share_media = SHARE_MEDIA.SINA;
    }
    return share_media;
  }

  /**
   * Shows the dialog before setting its content, because an AlertDialog lays out its own content
   * when shown and would replace a layout set earlier. The ok row opens the app settings and the
   * cancel row closes the dialog.
   */
  private void showPermissionDialog(){
    final AlertDialog dialog = new AlertDialog.Builder(activity).create();
    dialog.show();
    Window window = dialog.getWindow();
    window.setContentView(R.layout.dialog_layout);
    TextView tvNo = window.findViewById(R.id.tv_no);
    tvNo.setText("我们需要相关权限，才能实现功能，点击前往，将转到应用的设置界面，请开启应用的相关权限。");

    LinearLayout tv_ok = window.findViewById(R.id.tv_ok);
    tv_ok.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        PermissionHelper.openAppSettings(activity);

      }
    });
    LinearLayout tv_cancel = window.findViewById(R.id.tv_cancel);
    tv_cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.cancel();
      }
    });

  }

  /**
   * Checks the storage permissions first, and the share body runs only from onAllGranted. If a
   * rationale is needed or a permission is denied, a new request goes out under
   * permissionRequestCode, and its answer arrives in onRequestPermissionsResult.
   */
  private void share(String type, Object args, MethodChannel.Result result){
    PermissionHelper.requestPermissionsWithRationale(activity, permissions, new PermissionHelper.PermissionCallback() {
      @Override
      public void onRationaleRequired(String... deniedPermissions) {
        PermissionHelper.requestPermissionsArray(activity, permissions, permissionRequestCode);
      }

      @Override
      public void onPermissionsDenied(String... deniedPermissions) {
        PermissionHelper.requestPermissionsArray(activity, permissions, permissionRequestCode);
      }

      @Override
      public void onAllGranted() {
        switch (type){
          case "img":
          {
            // args must be a Map here or the cast throws; this branch reads platformType, image
            // and descr.
            final String platformType = DataUtils.getString((Map) args, "platformType");
            final String image = DataUtils.getString((Map) args, "image");
            final String descr = DataUtils.getString((Map) args, "descr");
            // An empty image ends the branch before any SDK call, and it is logged only when
            // logging is on.
            if (TextUtils.isEmpty(image)){
              if (logEnabled){
                DataUtils.logDebug("imgUrl 不能为 '空'");
              }
              return;
            }
            if (!UMShareAPI.get(activity).isInstall(activity, toShareMedia(platformType))){
              Toast.makeText(activity.getApplicationContext(), "未安装应用", Toast.LENGTH_SHORT).show();
              return;
            }
            // The same image string serves as both the shared image and its thumbnail; an empty
            // descr is sent as an empty text.
            final UMImage imageMedia = new UMImage(activity,image);
            imageMedia.setThumb(new UMImage(activity, image));
            new ShareAction(activity).setPlatform(toShareMedia(platformType))
                    .withText(TextUtils.isEmpty(descr)?"":descr)
                    .withMedia(imageMedia)
                    .setCallback(new UMShareListener() {
                      @Override
                      public void onStart(SHARE_MEDIA share_media) {
                      }

                      @Override
                      public void onResult(SHARE_MEDIA share_media) {
                        // A finished share answers with the platform code, for example "4" for QQ.
                        // An error also answers through success, carrying the exception message,
                        // so Dart tells the two apart by value. A cancel sends nothing.
                        result.success(platformType);
                      }

                      @Override
                      public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                        result.success(throwable.getMessage());
                      }

                      @Override
                      public void onCancel(SHARE_MEDIA share_media) {
                      }
                    }).share();
          }
          break;
          case "web":
          {
            final String platformType = DataUtils.getString((Map) args, "platformType");
            // The thumbnail comes from the same image key the img branch uses, and the link comes
            // from urlString.
            final String thumb = DataUtils.getString((Map) args, "image");
            final String url = DataUtils.getString((Map) args, "urlString");
            final String descr = DataUtils.getString((Map) args, "descr");
            final String title = DataUtils.getString((Map) args, "title");
            // Unlike the img branch, this message is logged whether logging is on or not.
            if (TextUtils.isEmpty(url)) {
              DataUtils.logDebug("webUrl 不能为 '空'");
              return;
            }
            if (!UMShareAPI.get(activity).isInstall(activity, toShareMedia(platformType))) {
              Toast.makeText(activity.getApplicationContext(), "未安装应用", Toast.LENGTH_SHORT).show();
              return;
            }
            final UMWeb web = new UMWeb(url);
            // A missing title or description becomes an empty string, while the thumbnail is set
            // only when one is given.
            web.setTitle(TextUtils.isEmpty(title) ? "" : title);
            web.setDescription(TextUtils.isEmpty(descr) ? "" : descr);
            if (!TextUtils.isEmpty(thumb)) {
              web.setThumb(new UMImage(activity, thumb));
            }
            new ShareAction(activity)
                    .withMedia(web)
                    .setPlatform(toShareMedia(platformType))
                    .setCallback(new UMShareListener() {
                      @Override
                      public void onStart(SHARE_MEDIA share_media) {
                      }

                      @Override
                      public void onResult(SHARE_MEDIA share_media) {
                        // Replies follow the same rule as the img branch: the platform code on
                        // success, the message on error, nothing on cancel.
                        result.success(platformType);
                      }

                      @Override
                      public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                        result.success(throwable.getMessage());
                      }

                      @Override
                      public void onCancel(SHARE_MEDIA share_media) {
                      }
                    }).share();
            break;
          }
          default:
            break;
        }
      }
    });

  }

  public void preInitUmeng(Context context,String appKey) {
    // Umeng is passed as the channel name.
    UMConfigure.preInit(context, appKey, "Umeng");
  }
  public void initUmeng(Context context,String appKey) {
    // Full initialization with the phone device type, after which the SDK's share and auth calls
    // are used.
    UMConfigure.init(context, appKey, "Umeng", UMConfigure.DEVICE_TYPE_PHONE, "");
  }

  /**
   * @param platformType 平台类型
   * @param shareMedia 平台
   * @param result 返回结果
   */
  public void authorize(final String platformType, SHARE_MEDIA shareMedia, final MethodChannel.Result result) {
    UMShareAPI.get(activity).doOauthVerify(activity, shareMedia, new UMAuthListener() {
      @Override
      public void onStart(SHARE_MEDIA platform) {
        // 授权开始的回调
      }

      @Override
      public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
        // 授权成功的回调，随后获取用户信息
        fetchUserInfo(platformType, platform, result);
      }

      @Override
      public void onError(SHARE_MEDIA platform, int action, Throwable t) {
        // 授权失败的回调，回复与获取用户信息失败时同形
        sendEmptyUserInfo(platformType, platform, t.getMessage(), result);
      }

      @Override
      public void onCancel(SHARE_MEDIA platform, int action) {
        // 授权取消的回调
        sendEmptyUserInfo(platformType, platform, "用户取消", result);
      }
    });
  }

  /** 获取第三方用户信息 */
  public void fetchUserInfo(final String platformType, final SHARE_MEDIA shareMedia, final MethodChannel.Result result) {
    // 获取第三方用户信息
    UMShareAPI.get(activity).getPlatformInfo(activity, shareMedia, new UMAuthListener() {
      @Override
      public void onStart(SHARE_MEDIA platform) {}

      @Override
      public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
        if (logEnabled){
          DataUtils.logDebug("------ onComplete:"+data.toString());
        }

        // The reply has the form {result: userInfo, errorMessage: ""}. Each field becomes an empty
        // string when the SDK value is empty or null, and thirdPartyUid, taken from openid, is
        // added only for WEIXIN.
        final Map<String, Object> map = new HashMap();
        final Map<String, Object> userInfo = new HashMap<>();
        if (data.size() > 0) {
          if (platform == SHARE_MEDIA.WEIXIN) {
            userInfo.put("thirdPartyUid", TextUtils.isEmpty(data.get("openid")) ? "" : "" + data.get("openid"));
          }
          // Example: data holding unionid u1 and access_token t but no name gives thirdPartUnionId
          // u1, accessToken t and thirdPartyName as an empty string.
          userInfo.put("thirdPartUnionId", TextUtils.isEmpty(data.get("unionid")) ? "" : "" + data.get("unionid"));
          userInfo.put("accessToken", TextUtils.isEmpty(data.get("access_token")) ? "" : "" + data.get("access_token"));
          userInfo.put("thirdPartyName", TextUtils.isEmpty(data.get("name")) ? "" : "" + data.get("name"));
          userInfo.put("iconurl", TextUtils.isEmpty(data.get("iconurl")) ? "" : "" + data.get("iconurl"));
          userInfo.put("type", TextUtils.isEmpty(platformType) ? "" : platformType);

          map.put("result", userInfo);
          map.put("errorMessage", "");
        } else {
          // An empty SDK map answers with an empty string under result instead of a map, together
          // with a fixed error message.
          map.put("result", "");
          map.put("errorMessage", "获取失败");
        }
        result.success(map);
      }

      @Override
      public void onError(SHARE_MEDIA platform, int action, Throwable t) {
        sendEmptyUserInfo(platformType, platform, t.getMessage(), result);
      }

      @Override
      public void onCancel(SHARE_MEDIA platform, int action) {
        sendEmptyUserInfo(platformType, platform, "用户取消", result);
      }
    });
  }

  /**
   * Builds the same keys as a successful fetchUserInfo, all empty except type, so Dart reads one
   * shape and checks errorMessage. For example, a QQ cancel gives type "4", no thirdPartyUid, and
   * the cancel message.
   */
  private void sendEmptyUserInfo(String platformType, SHARE_MEDIA platform, String errorMessage, MethodChannel.Result result) {
    Map<String, Object> map = new HashMap(), userInfo = new HashMap<>();
    if (platform == SHARE_MEDIA.WEIXIN) {
      userInfo.put("thirdPartyUid", "");
    }
    userInfo.put("thirdPartUnionId", "");
    userInfo.put("accessToken", "");
    userInfo.put("thirdPartyName", "");
    userInfo.put("iconurl", "");
    userInfo.put("type", TextUtils.isEmpty(platformType) ? "" : platformType);
    map.put("result", userInfo);
    map.put("errorMessage", errorMessage);
    result.success(map);
  }

  /**
   * Removes the stored authorization for the platform. Success answers {result: {}}. An error adds
   * the message under error rather than errorMessage. A cancel sends no reply.
   */
  public void deleteAuthorization(final String platformType, SHARE_MEDIA shareMedia, final MethodChannel.Result result) {
    UMShareAPI.get(activity).deleteOauth(activity, shareMedia, new UMAuthListener() {
      @Override
      public void onStart(SHARE_MEDIA platform) {
        // 删除授权开始的回调
      }

      @Override
      public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
        // 删除成功的回调
        final Map<String, Object> map = new HashMap();
        map.put("result", new HashMap<String, Object>());
        result.success(map);
      }

      @Override
      public void onError(SHARE_MEDIA platform, int action, Throwable t) {
        // 删除授权失败的回调
        final Map<String, Object> map = new HashMap();
        map.put("result", new HashMap<String, Object>());
        map.put("error", t.getMessage());
        result.success(map);
      }

      @Override
      public void onCancel(SHARE_MEDIA platform, int action) {
        // 删除授权取消的回调
      }
    });
  }

}
