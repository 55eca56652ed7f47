/*
 * Runs OssUploadPlugin's uploads against a local StorageServer and checks the events: type 0 for
 * progress, 1 for success and 2 for failure. Each test gets its own server and a 300 KiB temp file
 * of seeded random bytes. The plug-in is attached pointing at that server, and the test alternates
 * real sleeps with looper idles until a non-progress event arrives. tearDown closes the server and
 * deletes the file.
 */
package com.elneria.pk_flutter_alioss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import oss.standin.StorageServer;
import testsupport.FlutterHost;

@RunWith(RobolectricTestRunner.class)
public class OssUploadPluginTest {
    private static final String METHOD = "com.elneria.alioss/method";
    private final FlutterHost host = new FlutterHost();
    private final StorageServer service;
    private final byte[] content = new byte[300 * 1024];
    private final File file;

    public OssUploadPluginTest() throws Exception {
        service = new StorageServer();
        // The fixed seed gives the same bytes on every run; the stored object is compared against
        // them byte for byte.
        new Random(6).nextBytes(content);
        file = File.createTempFile("upload", ".bin");
        Files.write(file.toPath(), content);
    }

    @After
    public void tearDown() {
        service.close();
        file.delete();
    }

    /** Attaches the plug-in pointed at the service and sets the token URL (none: no OSS client). */
    private OssUploadPlugin attach(String tokenUrl) {
        OssUploadPlugin plugin = host.attach(new OssUploadPlugin());
        // Set before setTokenUrl is called, so whatever that call sets up already sees the local
        // endpoint.
        plugin.endpoint = service.endpoint();
        if (tokenUrl != null) {
            assertEquals(Boolean.TRUE, host.call(METHOD, "setTokenUrl", tokenUrl).value());
        }
        return plugin;
    }

    /** Asks for an upload; idles the looper up to rounds times till an event other than progress. */
    private List<Object> uploadFile(String filePath, String objectKey, int rounds) {
        Map<String, Object> args = new HashMap<>();
        args.put("filePath", filePath);
        args.put("objectKey", objectKey);
        assertEquals(Boolean.TRUE, host.call(METHOD, "uploadFile", args).value());
        // Listening right after the call is soon enough, since events reach the channel only when
        // the looper is idled below.
        List<Object> events = host.listen("com.elneria.alioss/event");
        // The SDK works on its own threads and the plug-in posts the events to the main looper.
        for (int i = 0; i < rounds && (events.isEmpty() || type(events.get(events.size() - 1)) == 0); i++) {
            sleep();
            FlutterHost.idle(50);
        }
        return events;
    }

    private static int type(Object event) {
        return (Integer) ((Map<?, ?>) event).get("type");
    }

    private static Map<?, ?> value(Object event) {
        return (Map<?, ?>) ((Map<?, ?>) event).get("value");
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void uploadSendsProgressThenSuccessAndTheServiceStoresTheFile() {
        attach(service.tokenUrl());
        List<Object> events = uploadFile(file.getPath(), "photos/a.bin", 300);
        Object last = events.get(events.size() - 1);
        assertEquals(1, type(last));
        assertEquals("http://cdn.example/photos/a.bin", value(last).get("fileUrl"));
        long sent = 0;
        // Every event before the last must be progress, with totalByteSent never falling and
        // progress equal to the float ratio of sent to total.
        for (Object event : events.subList(0, events.size() - 1)) {
            assertEquals(0, type(event));
            long now = (Long) value(event).get("totalByteSent");
            assertTrue(now >= sent);
            sent = now;
            assertEquals((long) content.length, value(event).get("totalBytesExpectedToSend"));
            assertEquals((float) now / content.length, value(event).get("progress"));
        }
        // The last progress event reports every byte sent.
        assertEquals(content.length, sent);
        assertArrayEquals(content, service.object("example-bucket", "photos/a.bin"));
    }

    @Test
    public void aTokenTheServiceDidNotIssueGivesTheFailureEvent() throws Exception {
        try (StorageServer otherTokenService = new StorageServer()) {
            // This server refuses a token issued by another one; its error reply text reaches
            // errorMessage, and nothing is stored.
            attach(otherTokenService.tokenUrl());
            List<Object> events = uploadFile(file.getPath(), "a.bin", 300);
            Object last = events.get(events.size() - 1);
            assertEquals(2, type(last));
            assertTrue(String.valueOf(value(last).get("errorMessage")).contains("<Code>InvalidAccessKeyId</Code>"));
            assertNull(service.object("example-bucket", "a.bin"));
        }
    }

    @Test
    public void anEmptyPathOrKeyUploadsNothingAndSendsNoEvent() {
        attach(null); // an upload attempt would fail at once on the missing client
        // Three rounds pass with no event at all: uploadFile still answers true but starts nothing
        // for an empty path or key.
        assertEquals(List.of(), uploadFile("", "a.bin", 3));
        assertEquals(List.of(), uploadFile(file.getPath(), "", 3));
    }

    @Test
    public void aFailureWithoutServiceExceptionGivesTheFailureEvent() {
        // Port 1 on the loopback refuses the token fetch, so the failure comes from the client
        // side rather than from a server reply.
        attach("http://127.0.0.1:1/sts"); // no token service there: the client fails
        List<Object> events = uploadFile(file.getPath(), "a.bin", 300);
        Object last = events.get(events.size() - 1);
        assertEquals(2, type(last));
        assertTrue(String.valueOf(value(last).get("errorMessage")).contains("Can't get a federation token"));
    }

    @Test
    public void eventsWithoutAListenerAreDropped() {
        attach(service.tokenUrl());
        Map<String, Object> args = new HashMap<>();
        args.put("filePath", file.getPath());
        args.put("objectKey", "quiet.bin");
        host.call(METHOD, "uploadFile", args); // the Dart side does not listen
        // Waits on the server rather than on events, for up to 300 sleeps of 20 ms.
        for (int i = 0; i < 300 && service.object("example-bucket", "quiet.bin") == null; i++) {
            sleep();
        }
        // One more sleep and idle lets the final events be posted with nobody listening; the test
        // passes only if that does not throw.
        sleep();
        FlutterHost.idle(50);
        assertArrayEquals(content, service.object("example-bucket", "quiet.bin"));
    }

    @Test
    public void aNewActivityOrAConfigChangeKeepsTheChannelsAndAnEngineWithoutActivityDetaches() {
        OssUploadPlugin plugin = attach(null);
        // Detach and reattach, then a config change; the upload afterwards must still succeed over
        // the channels from the first attach.
        plugin.onDetachedFromActivity();
        plugin.onAttachedToActivity(new ActivityPluginBinding(Robolectric.buildActivity(Activity.class).setup().get()));
        plugin.onDetachedFromActivityForConfigChanges();
        plugin.onReattachedToActivityForConfigChanges(new ActivityPluginBinding(Robolectric.buildActivity(Activity.class).setup().get()));
        assertEquals(Boolean.TRUE, host.call(METHOD, "setTokenUrl", service.tokenUrl()).value());
        List<Object> events = uploadFile(file.getPath(), "b.bin", 300);
        assertEquals(1, type(events.get(events.size() - 1)));

        // A plug-in attached to the engine and detached without ever seeing an activity must not
        // throw.
        OssUploadPlugin unattached = new OssUploadPlugin();
        unattached.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(host.engine));
        unattached.onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(host.engine));
    }
}
