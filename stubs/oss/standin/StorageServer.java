// Stand-in for the OSS object storage service and its STS token service (neither can be had here):
// a loopback HTTP server that hands out temporary credentials and takes PutObject requests.
package oss.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GET /sts answers {"resp":{accessKeyId, accessKeySecret, securityToken, expiration}} with fresh
 * credentials valid for an hour. PUT /bucket/key (path style, as the SDK sends it to an IP
 * endpoint) stores the body under bucket and key and answers 200 with the body's MD5 as ETag, or
 * 403 with an XML error when the x-oss-security-token header holds no token this server issued.
 */
public class StorageServer implements AutoCloseable {
    private final HttpServer server;
    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    public StorageServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sts", this::issueCredentials);
        // Any method on any other path is handled as a PutObject, unlike OSS, which routes by
        // method.
        server.createContext("/", this::putObject);
        server.start();
    }

    /** The endpoint to give the OSS client: http://127.0.0.1:PORT. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String tokenUrl() {
        return endpoint() + "/sts";
    }

    /** The stored body of bucket/key, or null when nothing was stored there. */
    public byte[] object(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    private void issueCredentials(HttpExchange exchange) throws IOException {
        String token = UUID.randomUUID().toString();
        issuedTokens.add(token);
        SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The expiry is only reported, and putObject accepts the token after it passes, unlike
        // OSS.
        String expiration = iso8601.format(new Date(System.currentTimeMillis() + 3600 * 1000));
        String json = "{\"resp\":{\"accessKeyId\":\"STS." + UUID.randomUUID() + "\",\"accessKeySecret\":\""
                + UUID.randomUUID() + "\",\"securityToken\":\"" + token + "\",\"expiration\":\"" + expiration + "\"}}";
        respond(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private void putObject(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String token = exchange.getRequestHeaders().getFirst("x-oss-security-token");
        // Only the token is checked here: the access key pair is never used, while OSS also
        // verifies the request's signature made with it.
        if (token == null || !issuedTokens.contains(token)) {
            error(exchange, 403, "InvalidAccessKeyId", "The security token you provided is invalid.");
        } else {
            objects.put(exchange.getRequestURI().getPath().substring(1), body);
            exchange.getResponseHeaders().set("ETag", "\"" + md5Hex(body) + "\"");
            respond(exchange, 200, null, new byte[0]);
        }
    }

    private void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>"
                + message + "</Message>\n  <RequestId>" + requestId(exchange) + "</RequestId>\n  <HostId>"
                + exchange.getLocalAddress().getHostString() + "</HostId>\n</Error>\n";
        respond(exchange, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String requestId(HttpExchange exchange) {
        String id = exchange.getResponseHeaders().getFirst("x-oss-request-id");
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            exchange.getResponseHeaders().set("x-oss-request-id", id);
        }
        return id;
    }

    private static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        requestId(exchange);
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
