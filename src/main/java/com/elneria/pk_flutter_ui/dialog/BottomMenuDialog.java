/*
 * Shows a menu pinned to the bottom of the screen for a Flutter method-channel call, and answers
 * that call with a map holding "index". createMenu sorts the incoming items into a title, a cancel
 * entry and list rows. show builds the AlertDialog and hands it to a PkDialogHelper. It then
 * inflates the layout, styles the title and cancel views from their items and wires up the click
 * listeners. A list tap goes to the ItemSelectCallback, a cancel tap answers the cancel item's
 * index, and a dismissal with no tap answers -1.
 */
package com.elneria.pk_flutter_ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.elneria.pk_flutter_ui.R;
import com.elneria.pk_flutter_ui.dialog.adapter.MenuAdapter;
import com.elneria.pk_flutter_ui.dialog.utils.DialogTextUtils;
import com.elneria.pk_flutter_ui.dialog.utils.PkDialogHelper;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import callback.DismissCallback;
import callback.ItemSelectCallback;
import model.PkitemBean;
import model.PkitemListHolder;

public class BottomMenuDialog extends BaseDialog {

    /**
     * createMenu overwrites this with whether a cancel item exists, so that alone decides whether
     * the cancel box is shown.
     */
    private boolean showCancel = false;
    private int titleLines = 1;
    /**
     * A list tap or cancel tap sets this before dismissing. The dismiss handler reads it to decide
     * whether to answer -1 itself, so one tap does not produce a second reply.
     */
    private boolean clicked = false;
    private String title;
    /**
     * Used as the cancel button label when there is no cancel item or the cancel item's title is
     * empty.
     */
    private String cancelText = "取消";
    private ItemSelectCallback itemListener;
    private AlertDialog dialog;
    private Activity activity;
    private ListView listView;
    private RelativeLayout listBox;
    private ViewGroup cancelBox;
    private AppCompatTextView cancelView;
    private RelativeLayout customBox;
    private AppCompatTextView titleView;
    private ImageView titleSplitLine;
    /**
     * The pending Flutter reply. The cancel listener and the dismiss handler answer it here; a
     * list tap is passed to itemListener instead.
     */
    private MethodChannel.Result result;
    private MenuAdapter adapter;
    private List<PkitemBean> items;
    private PkitemBean titleItem;
    private PkitemBean cancelItem;
    /**
     * Points to this instance. The anonymous listeners use it to add and remove the instance in
     * the shared registry.
     */
    private BottomMenuDialog self;
    private PkitemListHolder menuData;
    private PkDialogHelper helper;

    // 标题字体颜色
    private String titleColor;

    // 标题字体
    private String titleFont;

    // 标题字体大小
    private int titleSize;

    // 标题字体透明度
    private double titleAlpha;

    // 圆角半径
    private int radius = 15;


    /**
     * Instances are made only through createMenu.
     */
    private BottomMenuDialog() {

    }

    /**
     * Uses the default cancel label. Creation and show are synchronized on the class, so
     * concurrent callers do not interleave.
     */
    public static BottomMenuDialog showMenu(Activity activity, MethodChannel.Result result, PkitemListHolder menuData, ItemSelectCallback listener) {
        synchronized (BottomMenuDialog.class) {
            BottomMenuDialog dialog = createMenu(activity, result, menuData, listener, true, "取消");
            dialog.show();
            return dialog;
        }
    }

    /**
     * Like showMenu, but the caller sets cancelable; createMenu later replaces it with whether a
     * cancel item exists.
     */
    public static BottomMenuDialog showMenuWithCancelable(Activity activity, MethodChannel.Result result, PkitemListHolder menuData, ItemSelectCallback listener, boolean cancelable) {
        synchronized (BottomMenuDialog.class) {
            BottomMenuDialog dialog = createMenu(activity, result, menuData, listener, cancelable, "取消");
            dialog.show();
            return dialog;
        }
    }

    /**
     * Like showMenuWithCancelable, with a caller-given fallback label for the cancel button.
     */
    public static BottomMenuDialog showMenuWithCancelText(Activity activity, MethodChannel.Result result, PkitemListHolder menuData, ItemSelectCallback listener, boolean cancelable, String cancelText) {
        synchronized (BottomMenuDialog.class) {
            BottomMenuDialog dialog = createMenu(activity, result, menuData, listener, cancelable, cancelText);
            dialog.show();
            return dialog;
        }
    }

    /**
     * Splits the incoming items into title, cancel and list entries. Each one keeps its original
     * index in its index field, and that index is what goes back to Flutter. If several items are top or
     * blank, the last one wins.
     */
    public static BottomMenuDialog createMenu(Activity activity, MethodChannel.Result result, PkitemListHolder menuData, ItemSelectCallback listener, boolean cancelable, String cancelText) {
        synchronized (BottomMenuDialog.class) {
            BottomMenuDialog dialog = new BottomMenuDialog();
            dialog.clearCallback();
            dialog.activity = activity;
            dialog.showCancel = cancelable;
            dialog.itemListener = listener;
            dialog.cancelText = cancelText;
            dialog.menuData = menuData;
            dialog.result = result;
            dialog.items = new ArrayList<>();
            if (menuData.getItems().size() > 0){
                // setIndex changes the caller's beans in place. Example: for [title(top), A, B,
                // cancel(blank)], the title gets index 0, the list holds A(1) and B(2), and cancel
                // gets 3; tapping B reports 2.
                for (int i = 0; i < menuData.getItems().size(); i ++){
                    // top is checked before blank, so an item marked both becomes the title.
                    if (menuData.getItems().get(i).isTop()){
                        dialog.titleItem =  menuData.getItems().get(i);
                        dialog.titleItem.setIndex(i);
                    }else {
                        if (menuData.getItems().get(i).isBlank()){       //空  为取消
                            dialog.cancelItem =  menuData.getItems().get(i);
                            dialog.cancelItem.setIndex(i);
                        }else {     // 列表
                            PkitemBean itemBean = menuData.getItems().get(i);
                            itemBean.setIndex(i);
                            dialog.items.add(itemBean);
                        }
                    }
                }
            }

            // The radius comes only from the title item's radius; without a title item the
            // default 15 is kept. An empty title makes show hide the title views.
            if (dialog.titleItem != null){
                dialog.title = dialog.titleItem.getTitle();
                dialog.titleColor = dialog.titleItem.getTitleColor();
                dialog.titleFont = dialog.titleItem.getFont();
                dialog.titleSize = dialog.titleItem.getFontSize();
                dialog.titleAlpha = dialog.titleItem.getAlpha();
                dialog.radius = dialog.titleItem.getRadius();
            }else {
                dialog.title = "";
            }
            // The cancel box is shown only when a cancel item exists.
            dialog.showCancel = dialog.cancelItem != null;
            dialog.self = dialog;
            return dialog;
        }
    }

    @Override
    public void show() {
        // Registers first; the helper's dismiss callback removes the instance again.
        BaseDialog.dialogs.add(self);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_Design_BottomSheetDialog);
        builder.setCancelable(true);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        // A transparent window background leaves only the rounded list and cancel boxes visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getCallback().onHide(dialog);

        Window window = dialog.getWindow();
        Display defaultDisplay = window.getWindowManager().getDefaultDisplay();

        // 设置对话框在底部
        window.setGravity(Gravity.BOTTOM); //此处可以设置dialog显示的位置

        window.setWindowAnimations(R.style.bottom); //添加动画
        // The window is 90 percent of the display width and wraps its height; for example, a 1080
        // px wide display gives 972 px.
        window.setLayout((int) (defaultDisplay.getWidth() * 0.9), WindowManager.LayoutParams.WRAP_CONTENT);

        FragmentManager manager = activity.getFragmentManager();

        // The dismiss callback runs for every way the dialog closes. It unregisters, clears custom
        // views, fires both callbacks and answers -1 if nothing was tapped (outside tap or back),
        // then drops the activity.
        helper = new PkDialogHelper()
                .attach(dialog, new DismissCallback() {
                    @Override
                    public void onDismiss() {
                        BottomMenuDialog.dialogs.remove(self);
                        // 取消弹窗时清除所有布局
                        if (customBox != null) {
                            customBox.removeAllViews();
                        }
                        getCallback().onDismiss();
                        getDismissListener().onDismiss();
                        showing = false;
                        if (!clicked){
                            Map<Object,Object> resultInfo = new HashMap<>();
                            resultInfo.put("index",-1);
                            result.success(resultInfo);
                        }
                        activity = null;
                    }
                });
        helper.show(manager, "PkDialogHelper");
        helper.setCancelable(true);

        int layout = R.layout.bottom_menu_ios;
        int itemLayout = R.layout.item_bottom_menu_ios;
        View rootView = LayoutInflater.from(activity).inflate(layout, null);
        dialog.setView(rootView, 0, 0, 0, 0);
        listView = rootView.findViewById(R.id.list_menu);
        cancelView = rootView.findViewById(R.id.btn_cancel);
        titleView = rootView.findViewById(R.id.title);
        titleSplitLine = rootView.findViewById(R.id.title_split_line);
        customBox = rootView.findViewById(R.id.box_custom);

        // The title views show only for a title that is non-blank after trimming; for example, "
        // " hides them, as does the empty title createMenu sets when there is no title item.
        if (title != null && !title.trim().isEmpty()) {
            if (titleItem != null){
                titleView.setText(title);

                if (!TextUtils.isEmpty(titleFont)){
                    DialogTextUtils.applyFont(activity,titleView,titleFont);
                }

                if (!TextUtils.isEmpty(titleColor)){
                    titleView.setTextColor(Color.parseColor(titleColor));
                }
                // -1 keeps the layout's text size. Any other value is applied in sp, as
                // TextView.setTextSize(float) expects.
                if (titleSize != -1){
                    titleView.setTextSize(titleSize);
                }

                if (titleAlpha + "" !=null && !TextUtils.isEmpty(titleAlpha +"") ){
                    // The double alpha goes through its string form to a float; for example, 0.8
                    // becomes 0.8f.
                    titleView.setAlpha(Float.parseFloat(titleAlpha+""));
                }
            }else {
                titleView.setText(title);
            }

            titleView.setVisibility(View.VISIBLE);
            titleSplitLine.setVisibility(View.VISIBLE);

        } else {
            titleView.setVisibility(View.GONE);
            titleSplitLine.setVisibility(View.GONE);
        }

        // The line count is known only after layout, hence the post. Titles that wrap to two or
        // more lines are left-aligned.
        titleView.post(new Runnable() {
            @Override
            public void run() {
                titleLines = titleView.getLineCount();
                if (titleLines >= 2) {
                    titleView.setGravity(Gravity.LEFT);
                }
            }
        });

        // The cancel button is styled from the cancel item by the same rules as the title; an
        // empty item title falls back to cancelText.
        if (cancelItem != null){
            if (!TextUtils.isEmpty(cancelItem.getTitle())){
                cancelView.setText(cancelItem.getTitle());
            }else {
                cancelView.setText(cancelText);
            }

            if (!TextUtils.isEmpty(cancelItem.getFont())){
                DialogTextUtils.applyFont(activity,cancelView,cancelItem.getFont());
            }

            if (!TextUtils.isEmpty(cancelItem.getTitleColor())){
                cancelView.setTextColor(Color.parseColor(cancelItem.getTitleColor()));

            }

            if (cancelItem.getFontSize() != -1){
                cancelView.setTextSize(cancelItem.getFontSize());
            }

            if (cancelItem.getAlpha() + "" !=null && !TextUtils.isEmpty(cancelItem.getAlpha() +"") ){
                cancelView.setAlpha(Float.parseFloat(cancelItem.getAlpha()+""));
            }
        } else {
            cancelView.setText(cancelText);
        }

        listBox = rootView.findViewById(R.id.box_list);
        cancelBox = rootView.findViewById(R.id.box_cancel);
        // Both boxes get the same corner radius, in dp: the title item's radius, or 15 when there
        // is no title item.
        listBox.setBackground(createRoundedBackground(self.radius));
        cancelBox.setBackground(createRoundedBackground(self.radius));

        if (showCancel) {
            if (cancelBox != null) cancelBox.setVisibility(View.VISIBLE);
        } else {
            if (cancelBox != null) cancelBox.setVisibility(View.GONE);
        }
        // An adapter is made only when there are list rows; otherwise setAdapter(null) leaves the
        // list empty.
        if (items != null && items.size() > 0) {
            adapter = new MenuAdapter(activity, itemLayout, items);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // position indexes the filtered items list, not the original arguments; the bean's
                // index field carries the original position. If there is no listener, clicked
                // stays false and the dismiss handler answers -1.
                if (itemListener != null && items != null && items.size() > 0) {
                    clicked = true;
                    itemListener.onItemSelected(items.get(position), position);
                }
                dialog.dismiss();
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Answers with the cancel item's original index before dismissing; clicked keeps
                // the dismiss handler from answering again.
                clicked = true;
                Map<Object,Object> resultInfo = new HashMap<>();
                resultInfo.put("index",cancelItem.getIndex());
                result.success(resultInfo);
                dialog.dismiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        getCallback().onShow(dialog);
    }

    /**
     * Scales by the display density and rounds half up; for example, 15 dp at density 2.75 gives
     * 41.25 + 0.5 = 41.75, which becomes 41 px.
     */
    public int dpToPx(Context context, float dp) {
        final Resources resources = context.getResources();
        final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        return (int) (dp * displayMetrics.density + 0.5f);
    }

    /**
     * Needs the activity, so it is valid only while the dialog is showing; the dismiss handler
     * clears the activity.
     */
    public GradientDrawable createRoundedBackground(int radius) {
        int cornerRadius = dpToPx(activity.getApplicationContext(), radius);
        // 设置特定的圆角半径（可根据需要调整）
        float[] radii = {cornerRadius, cornerRadius,
        cornerRadius, cornerRadius,
        cornerRadius, cornerRadius, cornerRadius,
        cornerRadius};

        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(radii);
        drawable.setColor(Color.parseColor("#f2ffffff"));
        drawable.setStroke(0, Color.parseColor("#f2ffffff"));
        return drawable;
    }

    public BottomMenuDialog addCustomView(View view) {
        // Has effect only after show has created the dialog and its views.
        if (dialog != null && view != null) {
            // The split line is shown with the custom box even when the title views were hidden.
            customBox.setVisibility(View.VISIBLE);
            titleSplitLine.setVisibility(View.VISIBLE);
            customBox.addView(view);
            if (adapter != null) adapter.notifyDataSetChanged();
        }
        return this;
    }

    @Override
    public void dismiss() {
        // Does nothing before show.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

}
