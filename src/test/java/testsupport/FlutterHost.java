/*
 * Gives tests one activity, one engine and one activity binding, shared by every plug-in attached
 * through this host. attach hands a plug-in the engine binding before the activity binding. Tests
 * then act as the Dart side through the engine's executor. idle advances the main looper so that
 * work posted there runs before results are checked.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part in the tests, as Flutter does it: an activity, the engine, each plug-in attached
 * to the engine and then to the activity; calls and event listening from the Dart side.
 */
public class FlutterHost {
    public final Activity activity;
    /**
     * There is one engine per host, so every attached plug-in gets a binding to this same engine.
     */
    public final FlutterEngine engine = new FlutterEngine();
    public final ActivityPluginBinding activityBinding;

    public FlutterHost() {
        // Robolectric's setup() runs the activity through create, start and resume before any
        // plug-in sees it.
        this(Robolectric.buildActivity(Activity.class).setup().get());
    }

    public FlutterHost(Activity activity) {
        this.activity = activity;
        this.activityBinding = new ActivityPluginBinding(activity);
    }

    /**
     * The type bound requires a plug-in that is both a FlutterPlugin and ActivityAware. Each call
     * makes a new engine binding but reuses the host's single activity binding.
     */
    public <T extends FlutterPlugin & ActivityAware> T attach(T plugin) {
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(engine));
        plugin.onAttachedToActivity(activityBinding);
        return plugin;
    }

    public DartExecutor.Reply call(String channel, String method, Object arguments) {
        return engine.getDartExecutor().invokeMethod(channel, method, arguments);
    }

    /** Listens on an event channel; the list receives each event, and errors as "error:code". */
    public List<Object> listen(String channel) {
        List<Object> events = new ArrayList<>();
        // The list is filled as events arrive, so a test reads it only after idling the looper.
        boolean listening = engine.getDartExecutor().listen(channel, null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add(event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                events.add("error:" + errorCode);
            }

            @Override
            public void endOfStream() {
                // End of stream shows in the list as the string "end", after any events.
                events.add("end");
            }
        });
        // A false result becomes an exception, so the test fails at once instead of later on an
        // empty list.
        if (!listening) {
            throw new IllegalStateException("nothing listens on " + channel);
        }
        return events;
    }

    /** Runs what is due on the main looper within the given time. */
    public static void idle(long millis) {
        // idleFor moves the looper clock on by millis and runs every task due within that window.
        // A task posted with a longer delay stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
