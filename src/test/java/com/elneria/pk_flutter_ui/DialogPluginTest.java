/*
 * Drives DialogPlugin through a FlutterHost and checks the dialogs Robolectric records. Each
 * showDialog call sends a list of item maps. The tests read the shown dialog's title, list rows,
 * cancel button and background, then tap, cancel or dismiss it and check the single answer, an
 * index map. Loading dialogs, unknown methods, activity changes and calling BottomMenuDialog
 * directly are covered too. setUp attaches a fresh plugin to a fresh host before every test.
 */
package com.elneria.pk_flutter_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elneria.pk_flutter_ui.dialog.BottomMenuDialog;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.PkitemBean;
import model.PkitemListHolder;
import testsupport.FlutterHost;

@RunWith(RobolectricTestRunner.class)
public class DialogPluginTest {
    /**
     * The channel name DialogPlugin is reached on; every host.call in this class uses it.
     */
    private static final String CHANNEL = "com.elneria.ui";
    private FlutterHost host;
    /**
     * Set by showMenu, so a test can read the answer to its showDialog call after it has
     * interacted with the dialog.
     */
    private DartExecutor.Reply reply;

    private DialogPlugin plugin;

    @Before
    public void setUp() {
        host = new FlutterHost();
        plugin = host.attach(new DialogPlugin());
    }

    /**
     * Builds one entry in the shape the plugin receives from Dart, with every key filled: fontSize
     * 16, colour #ff0000 and alpha 0.5, so a rendered row can be checked against those values. The
     * font is empty unless a caller overrides it, as showMenu does for Album.
     */
    private static Map<Object, Object> item(String title, boolean top, boolean blank) {
        Map<Object, Object> item = new HashMap<>();
        item.put("title", title);
        item.put("top", top);
        item.put("blank", blank);
        item.put("fontSize", 16);
        item.put("font", "");
        item.put("titleColor", "#ff0000");
        item.put("alpha", 0.5);
        return item;
    }

    /** Shows a title, "Camera", "Album" (blank flag, in serif) and "Cancel"; returns the dialog. */
    private Dialog showMenu() {
        // The blank flag on Album makes the entry after it, Cancel, the cancel button. Pick, the
        // top entry, becomes the title, which leaves Camera and Album as the only list rows.
        Map<Object, Object> album = item("Album", false, true);
        album.put("font", "serif");
        reply = host.call(CHANNEL, "showDialog", new ArrayList<>(Arrays.asList(
                item("Pick", true, false), item("Camera", false, false), album, item("Cancel", false, false))));
        // Idles the host so queued UI work runs before the latest dialog is read.
        FlutterHost.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        // Builds each row's view from the adapter instead of reading laid-out children, so no
        // layout pass is needed; a missing adapter gives an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return texts;
    }

    /**
     * The answer shape the plugin sends back: a single-key map holding the chosen position.
     */
    private static Map<Object, Object> index(int index) {
        return Collections.singletonMap("index", index);
    }

    @Test
    public void menuShowsItsEntriesAndATappedRowAnswersItsPosition() {
        Dialog dialog = showMenu();
        TextView title = dialog.findViewById(R.id.title);
        ListView list = dialog.findViewById(R.id.list_menu);
        // Pick is the top entry, so it fills the visible title instead of a list row.
        assertEquals("Pick", title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(Arrays.asList("Camera", "Album"), rows(list));
        assertEquals("Cancel", ((TextView) dialog.findViewById(R.id.btn_cancel)).getText().toString());
        // Row 1 is Album, the entry with the serif font. Colour #ff0000 must come out as
        // Color.RED, with size 16 and alpha 0.5 unchanged.
        TextView row = (TextView) list.getAdapter().getView(1, null, list);
        assertEquals(Color.RED, row.getCurrentTextColor());
        assertEquals(16f, row.getTextSize(), 0.01f);
        assertEquals(0.5f, row.getAlpha(), 0.001f);
        assertEquals(Typeface.create("serif", Typeface.NORMAL), row.getTypeface());
        // Nothing is answered while the menu is still open.
        assertFalse(reply.answered());

        // Tapping list position 1 answers 2, the entry's position in the list sent from Dart,
        // where Pick is 0, Camera 1 and Album 2.
        list.performItemClick(row, 1, 1);
        FlutterHost.idle(100);
        assertFalse(dialog.isShowing());
        // one answer: the dismiss that follows the tap adds no -1
        assertEquals(1, reply.answers.size());
        assertEquals(index(2), reply.value());
    }

    @Test
    public void cancelEntryAnswersItsOwnPosition() {
        Dialog dialog = showMenu();
        // Cancel is entry 3 in the sent list, so its button answers index 3 and closes the dialog.
        dialog.findViewById(R.id.btn_cancel).performClick();
        FlutterHost.idle(100);
        assertFalse(dialog.isShowing());
        assertEquals(1, reply.answers.size());
        assertEquals(index(3), reply.value());
    }

    @Test
    public void closingWithoutAChoiceAnswersMinusOne() {
        Dialog dialog = showMenu();
        // cancel() closes the dialog with no entry chosen, the way a back press would; the plugin
        // then answers -1 exactly once.
        dialog.cancel();
        FlutterHost.idle(100);
        assertEquals(1, reply.answers.size());
        assertEquals(index(-1), reply.value());
    }

    @Test
    public void loadingIsShownAndRemovedAndUnknownMethodsAreNotImplemented() {
        // showLoading answers success with null at once; it does not wait for the loading dialog
        // to close.
        assertEquals("[success, null]", host.call(CHANNEL, "showLoading", null).toString());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("[success, null]", host.call(CHANNEL, "removeLoading", null).toString());
        assertFalse(loading.isShowing());
        // Any method name the plugin does not handle is answered notImplemented.
        assertEquals("notImplemented", host.call(CHANNEL, "nothing", null).kind());
    }

    @Test
    public void blankFlagMarksTheNextEntryAndTheTopEntryGivesTitleAndRadius() {
        // no flag: the first entry becomes the cancel entry; no top entry: no title, radius 15 dp
        host.call(CHANNEL, "showDialog", new ArrayList<>(Arrays.asList(
                item("First", false, false), item("Second", false, false))));
        FlutterHost.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no blank flag the first entry is taken as cancel, so only Second is left in the
        // list.
        assertEquals(Collections.singletonList("Second"), rows(dialog.findViewById(R.id.list_menu)));
        assertEquals("First", ((TextView) dialog.findViewById(R.id.btn_cancel)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.title).getVisibility());
        // getCornerRadii()[0] is the top-left x radius of the list box's background.
        assertEquals(15f, ((GradientDrawable) dialog.findViewById(R.id.box_list).getBackground()).getCornerRadii()[0], 0.01f);

        // a flag on the last entry marks nothing: no cancel entry; the top entry's radius is used
        Map<Object, Object> top = item("Title", true, false);
        // Radius 8 on the top entry replaces the default radius, and the cancel box's background
        // takes it as well.
        top.put("radius", 8);
        host.call(CHANNEL, "showDialog", new ArrayList<>(Arrays.asList(
                top, item("One", false, false), item("Two", false, true))));
        FlutterHost.idle(100);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("One", "Two"), rows(dialog.findViewById(R.id.list_menu)));
        // Two carries the blank flag but has no entry after it, so the cancel box is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.box_cancel).getVisibility());
        assertEquals("Title", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals(8f, ((GradientDrawable) dialog.findViewById(R.id.box_cancel).getBackground()).getCornerRadii()[0], 0.01f);
    }

    @Test
    public void aNewActivityOrAConfigChangeTakesTheDialogsAndAnEngineWithoutActivityDetaches() {
        // After detaching and attaching a new activity, later dialogs must be built on that
        // activity. The dialog's context wraps it, so the base context is the one compared.
        plugin.onDetachedFromActivity();
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onAttachedToActivity(new ActivityPluginBinding(next));
        host.call(CHANNEL, "showLoading", null);
        assertSame(next, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());

        // A config change reattaches with a rotated activity; the next loading dialog must be
        // built on it, not on the one detached.
        plugin.onDetachedFromActivityForConfigChanges();
        Activity rotated = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onReattachedToActivityForConfigChanges(new ActivityPluginBinding(rotated));
        host.call(CHANNEL, "showLoading", null);
        assertSame(rotated, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());

        // A plugin attached to the engine but never to an activity must still detach from the
        // engine without throwing.
        DialogPlugin unattached = new DialogPlugin();
        unattached.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(host.engine));
        unattached.onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(host.engine));
    }

    @Test
    public void aMenuOfTitleAndCancelOnlyKeepsTheLayoutsTitleSizeAndTakesACustomView() {
        // fontSize -1 on both entries; with that value the title keeps the size declared in the
        // bottom_menu_ios layout.
        PkitemBean title = new PkitemBean(), cancel = new PkitemBean();
        title.setTop(true);
        title.setTitle("Pick");
        title.setFontSize(-1);
        cancel.setBlank(true);
        cancel.setFontSize(-1);
        PkitemListHolder holder = new PkitemListHolder();
        holder.setItems(new ArrayList<>(Arrays.asList(title, cancel)));
        // Calls BottomMenuDialog directly with a Reply no channel call produced and a null last
        // argument, to get the menu object for addCustomView.
        BottomMenuDialog menu = BottomMenuDialog.showMenu(host.activity, new DartExecutor.Reply(), holder, null);
        FlutterHost.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Inflates the layout afresh to read the title size it declares, the value the dialog's
        // title must match.
        float layoutSize = ((TextView) LayoutInflater.from(host.activity).inflate(R.layout.bottom_menu_ios, null)
                .findViewById(R.id.title)).getTextSize();
        assertEquals(layoutSize, ((TextView) dialog.findViewById(R.id.title)).getTextSize(), 0.01f);

        // addCustomView must place the given view inside box_custom.
        View custom = new View(host.activity);
        menu.addCustomView(custom);
        assertSame(dialog.findViewById(R.id.box_custom), custom.getParent());
    }
}
