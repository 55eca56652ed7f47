/*
 * Bridges Flutter to an OSS client for single-file uploads. A "setTokenUrl" call builds the client
 * with a credential provider that fetches temporary federation credentials from the given URL. An
 * "uploadFile" call answers true at once and starts an asynchronous put. The put's SDK callbacks
 * wrap progress, success or failure in UploadProgress, UploadResult or UploadFailure and post them
 * to uploadHandler, which turns each into a map and sends it through the event sink. The client is
 * built only by setTokenUrl, so an upload depends on that call coming first. The method channel
 * exists only after onAttachedToEngine and then onAttachedToActivity.
 */
package com.elneria.pk_flutter_alioss;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.common.utils.IOUtils;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Flutter bridge for OSS uploads. Calls arrive on "com.elneria.alioss/method" ("setTokenUrl",
 * "uploadFile"). Upload progress and outcome go back to Dart as maps over
 * "com.elneria.alioss/event".
 */
public class OssUploadPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler , ActivityAware {

  private FlutterPluginBinding pluginBinding;
  private MethodChannel methodChannel;
  private EventChannel eventChannel;
  private MethodChannel.Result result;
  private Activity activity;
  /**
   * Base joined with the object key to form the fileUrl reported on success; the key is appended
   * as is, so the prefix supplies the trailing separator itself.
   */
  public String cdnUrlPrefix = "http://cdn.example/";
  /**
   * Region endpoint passed to OSSClient when setTokenUrl builds the client; a change affects only
   * clients built afterwards.
   */
  public String endpoint = "oss-cn-beijing.aliyuncs.com";
  public String urlPrefixKey ="elneriaUrlPrefix";
  public String fileNameKey = "fileName";
  /**
   * Set by the event channel's onListen and cleared by onCancel; uploadHandler checks it to decide
   * whether to deliver or discard each event.
   */
  private EventChannel.EventSink eventSink ;
  /**
   * Assigned only by setTokenUrl with a non-empty URL and replaced on each such call; uploadFile
   * uses whichever client is current.
   */
  private OSS ossClient;


  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
    // Kept because both channels are created later from its messenger, in onAttachedToActivity and
    // on each uploadFile call.
    this.pluginBinding = binding;
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    // Registration needs pluginBinding from the earlier onAttachedToEngine; reattachment after a
    // config change runs this again and replaces the channel.
    methodChannel = new MethodChannel(pluginBinding.getBinaryMessenger(), "com.elneria.alioss/method");
    methodChannel.setMethodCallHandler(this);
    // The activity is the Android context handed to OSSClient when setTokenUrl builds the client.
    activity = binding.getActivity();

  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity();
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    onAttachedToActivity(binding);
  }

  @Override
  public void onDetachedFromActivity() {
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    if (methodChannel != null) {
      // Unregisters the handler so no further method calls reach this instance.
      methodChannel.setMethodCallHandler(null);
    }
    pluginBinding = null;
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    if (call.method.equals("uploadFile")) {
      // A new event channel and stream handler are set on every upload call, replacing the
      // previous handler of the same name; Dart must be listening for eventSink to be set.
      eventChannel = new EventChannel(pluginBinding.getBinaryMessenger(), "com.elneria.alioss/event");
      eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
        @Override
        public void onListen(Object arguments, EventChannel.EventSink events) {
          eventSink =events;
        }
        @Override
        public void onCancel(Object arguments) {
          eventSink=null;
        }
      });
      // The reply only acknowledges the call and is sent before the arguments are checked, so an
      // empty filePath or objectKey still answers true but starts nothing and emits no event.
      result.success(Boolean.TRUE);
      String filePath = call.argument("filePath");
      String objectKey = call.argument("objectKey");
      if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(objectKey)) {
        uploadFile(filePath, objectKey);
      }

    } else if (call.method.equals("setTokenUrl")) {
      // The whole argument is the URL string, not a map.
      String tokenUrl = (String) call.arguments;
      if (!TextUtils.isEmpty(tokenUrl)) {
        // The SDK asks this provider for credentials; each request does a GET on tokenUrl and
        // expects JSON whose "resp" object holds accessKeyId, accessKeySecret, securityToken and
        // expiration. Any network or parse error is printed and yields null.
        OSSFederationCredentialProvider credentialProvider = new OSSFederationCredentialProvider() {
          @Override
          public OSSFederationToken getFederationToken() {
            try {
              URL stsUrl = new URL(tokenUrl);
              HttpURLConnection conn = (HttpURLConnection) stsUrl.openConnection();
              InputStream input = conn.getInputStream();
              String jsonText = IOUtils.readStreamAsString(input, "utf-8");
              JSONObject jsonObject = new JSONObject(jsonText);
              JSONObject jsonObjectResp = jsonObject.getJSONObject("resp");
              String ak = jsonObjectResp.getString("accessKeyId");
              String sk = jsonObjectResp.getString("accessKeySecret");
              String token = jsonObjectResp.getString("securityToken");
              String expiration = jsonObjectResp.getString("expiration");
              return new OSSFederationToken(ak, sk, token, expiration);
            } catch (Exception e) {
              e.printStackTrace();
              return null;
            }
          }
        };
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(16 * 1000); // 连接超时
        conf.setSocketTimeout(15 * 1000); // socket超时
        conf.setMaxConcurrentRequest(5); // 最大并发请求数
        conf.setMaxErrorRetry(3); // 失败后最大重试次数
        // Turns on the SDK's own logging for every client built here.
        OSSLog.enableLog();
        ossClient = new OSSClient(activity, endpoint, credentialProvider, conf);
      }
      // True is answered whether or not a client was built, so an empty URL leaves any earlier
      // client in place.
      result.success(Boolean.TRUE);
    } else {
      result.notImplemented();
    }

  }


  /**
   * Starts an asynchronous put of the local file under objectKey. Each callback passes a payload
   * to uploadHandler with a what code instead of writing to eventSink itself.
   */
  private void uploadFile(String filePath, String objectKey) {
    //构造上传请求
    PutObjectRequest put = new PutObjectRequest("example-bucket", objectKey, filePath);
    put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
      @Override
      public void onProgress(PutObjectRequest request, long bytesSent, long totalBytesExpectedToSend) {
        UploadProgress uploadProgress = new UploadProgress();
        uploadProgress.setRequest(request);
        uploadProgress.setBytesSent(bytesSent);
        uploadProgress.setTotalBytesExpected(totalBytesExpectedToSend);
        // Fraction of bytes sent, computed in float: 512 of 2048 bytes gives 0.25. A total of 0
        // gives NaN or Infinity rather than an exception.
        uploadProgress.setProgress(((float) bytesSent) / totalBytesExpectedToSend);
        Message message =new Message();
        message.obj=uploadProgress;
        // The handler maps what 3 to outgoing event type 0.
        message.what=3;
        uploadHandler.sendMessage(message);
      }
    });
    ossClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
      @Override
      public void onSuccess(PutObjectRequest request, PutObjectResult result) {
        UploadResult uploadResult = new UploadResult();
        uploadResult.setRequest(request);
        uploadResult.setUploadResult(result);
        // The reported URL is the prefix plus the key, e.g. key "img/a.jpg" gives cdnUrlPrefix
        // followed by "img/a.jpg"; the SDK result object itself is not sent to Dart.
        uploadResult.setFileUrl(cdnUrlPrefix+objectKey);
        Message message =new Message();
        message.obj=uploadResult;
        message.what=1;
        uploadHandler.sendMessage(message);
      }

      @Override
      public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
        // A client-side failure (no service exception) is printed and sent as a failure event too.
        if (clientExcepion != null) {
          // 本地异常如网络异常等。
          clientExcepion.printStackTrace();
        }
        if (serviceException != null) {
          // 服务异常。
          Log.e("ErrorCode", serviceException.getErrorCode());
          Log.e("RequestId", serviceException.getRequestId());
          Log.e("HostId", serviceException.getHostId());
          Log.e("RawMessage", serviceException.getRawMessage());
        }
        // Both exceptions travel in the payload so the handler can pick which message to report.
        UploadFailure failure= new UploadFailure();
        failure.setRequest(request);
        failure.setClientException(clientExcepion);
        failure.setServiceException(serviceException);
        Message message =new Message();
        message.obj=failure;
        message.what=2;
        uploadHandler.sendMessage(message);
      }

    });
  }

  /**
   * The no-argument Handler binds to the looper of the thread that constructs the plugin. It turns
   * messages into {"type","value"} maps, where type 0 is progress, 1 is success and 2 is failure;
   * with no listener on the event channel they are dropped.
   */
  @SuppressLint("HandlerLeak")
  private Handler uploadHandler = new Handler() {
    @Override
    public void handleMessage(@NonNull Message msg) {
      super.handleMessage(msg);
      // Events are discarded, not queued, so a listener that attaches later sees only later
      // events.
      if (eventSink == null) {
        return;
      }
      Map <String,Object> eventMap;
      // The what codes from uploadFile are 1 for success, 2 for failure and 3 for progress; only
      // progress gets a different outgoing type number.
      switch (msg.what) {
        case 1:
          UploadResult uploadResult = (UploadResult) msg.obj;
          if(uploadResult!=null){
            eventMap= new HashMap<>();
            eventMap.put("type",1);
            Map <String,Object> resultMap= new HashMap<>();
            resultMap.put("fileUrl",uploadResult.getFileUrl());
            eventMap.put("value",resultMap);
            eventSink.success(eventMap);
          }
          break;
        case 2:
          UploadFailure uploadFailure = (UploadFailure) msg.obj;
          eventMap= new HashMap<>();
          eventMap.put("type",2);
          Map <String,Object> failureMap= new HashMap<>();
          // A service failure gives its raw message, a client failure its exception message.
          failureMap.put("errorMessage",uploadFailure.getServiceException() != null ? uploadFailure.getServiceException().getRawMessage() : uploadFailure.getClientException().getMessage());
          eventMap.put("value",failureMap);
          eventSink.success(eventMap);
          break;
        case 3:
          UploadProgress uploadProgress = (UploadProgress) msg.obj;
          if(uploadProgress!=null){
            eventMap= new HashMap<>();
            eventMap.put("type",0);
            Map <String,Object> progressMap= new HashMap<>();
            // Byte counts go as longs and progress as a float, under these exact keys read on the
            // Dart side.
            progressMap.put("totalByteSent",uploadProgress.getBytesSent());
            progressMap.put("totalBytesExpectedToSend",uploadProgress.getTotalBytesExpected());
            progressMap.put("progress",uploadProgress.getProgress());
            eventMap.put("value",progressMap);
            eventSink.success(eventMap);
          }
          break;
      }
    }
  };
}
