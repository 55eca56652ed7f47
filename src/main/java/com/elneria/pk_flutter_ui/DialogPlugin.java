package com.elneria.pk_flutter_ui;

import android.app.Activity;
import android.app.Dialog;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import loading.LoadingDialog;
import callback.ItemSelectCallback;
import com.elneria.pk_flutter_ui.dialog.BottomMenuDialog;
import model.PkitemBean;
import model.PkitemListHolder;

/** MethodCallHandler */
public class DialogPlugin implements FlutterPlugin,MethodCallHandler , ActivityAware {

  private MethodChannel channel;

  private Activity activity;

  private Dialog loadingDialog;
  private FlutterPlugin.FlutterPluginBinding pluginBinding;



  /**
   * Builds menu items from the Flutter argument list and shows the bottom menu. Each map must
   * carry "blank", "top", "fontSize", "font", "title", "titleColor" and "alpha" with matching
   * types, or the unboxing casts throw. An empty list shows nothing and answers index -1, as a menu
   * closed without a choice does.
   */
  void showDialog(Object arguments, MethodChannel.Result result){
    List<Map<Object,Object>> itemList = (List<Map<Object,Object>>) arguments;
    if (itemList.size() > 0) {
      List<PkitemBean> menuItems = new ArrayList<>();
      menuItems.clear();
      int indexBlank = 0;
      for (int i = 0; i < itemList.size(); i++) {
        Map<Object,Object> info = itemList.get(i);
        boolean cancel = (boolean) info.get("blank");
        boolean top = (boolean) info.get("top");
        int fontSize = (int) info.get("fontSize");
        String font = (String) info.get("font");
        String title = (String) info.get("title");
        String titleColor = (String) info.get("titleColor");
        double titleAlpha = (double) info.get("alpha");
        // Default corner radius in dp. Only an Integer "radius" overrides it, and the value is
        // carried in the radius field.
        int radius = 15;
        if (info.get("radius") instanceof Integer){
          radius = (int) info.get("radius");
        }
        // The flagged entry itself is not marked blank; the entry after it is. If several entries
        // are flagged, the last one wins.
        if (cancel) {
          indexBlank = i + 1;
          cancel = false;
        }
        PkitemBean item = new PkitemBean();
        item.setAlpha(titleAlpha);
        item.setBlank(cancel);
        item.setFont(font);
        item.setFontSize(fontSize);
        item.setTitle(title);
        item.setTitleColor(titleColor);
        item.setTop(top);
        item.setRadius(radius);
        menuItems.add(item);
      }
      // With no flag, indexBlank stays 0, so the first entry becomes the cancel item. A flag on
      // the last entry marks no entry.
      if (indexBlank < itemList.size()){
        PkitemBean cancelBean = menuItems.get(indexBlank);
        cancelBean.setBlank(true);
        menuItems.set(indexBlank,cancelBean);
      }

      PkitemListHolder holder = new PkitemListHolder();
      holder.setItems(menuItems);
      BottomMenuDialog.showMenu(activity,result, holder, new ItemSelectCallback() {
        @Override
        public void onItemSelected(PkitemBean item, int position) {
          Map<Object,Object> resultInfo = new HashMap<>();
          // index holds the item's position in the original argument list, as set by createMenu.
          resultInfo.put("index",item.getIndex());
          result.success(resultInfo);
        }
      });
    } else {
      Map<Object,Object> resultInfo = new HashMap<>();
      resultInfo.put("index",-1);
      result.success(resultInfo);
    }
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    activity = binding.getActivity();
    // The channel is created here rather than at engine attach, so it relies on pluginBinding
    // having been stored by onAttachedToEngine.
    channel = new MethodChannel(pluginBinding.getBinaryMessenger(), "com.elneria.ui");
    channel.setMethodCallHandler(this);
    loadingDialog = LoadingDialog.create(activity);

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
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    pluginBinding = flutterPluginBinding;
  }


  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    switch (call.method) {
      case "showDialog":
        showDialog(call.arguments, result);
        break;
      case "showLoading":
        // The loading dialog exists only after an activity attach; calls made before that show
        // nothing but are answered all the same.
        if (loadingDialog != null){
          LoadingDialog.show(loadingDialog);
        }
        result.success(null);
        break;
      case "removeLoading":
        if (loadingDialog != null){
          LoadingDialog.dismiss(loadingDialog);
        }
        result.success(null);
        break;
      default:
        result.notImplemented();
        break;
    }
  }



  @Override
  public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
    if (channel != null) {
      channel.setMethodCallHandler(null);
    }
    pluginBinding = null;
  }
}
