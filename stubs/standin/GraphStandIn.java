/*
 * Stand-in for the Microsoft Graph mail API (graph.microsoft.com) and the Microsoft sign-in service
 * (login.microsoftonline.com), which can't be had here. It is no rebuild of either: sign-in accepts
 * any client secret, and mailboxes are kept in memory, inbox only. An HTTPS server on the stubs/
 * keystore answers both hosts, and a small CONNECT proxy on localhost hands it every tunnel, so a
 * client JVM runs unchanged with -Dhttps.proxyHost=localhost -Dhttps.proxyPort=PORT and the keystore
 * as javax.net.ssl.trustStore.
 *
 * Run: java -cp CLASSPATH standin.GraphStandIn [PORT [KEYSTORE [PASSWORD]]]; Ctrl-C stops it.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.jsoup.Jsoup;

public class GraphStandIn {

    private static final Pattern TOKEN = Pattern.compile("/[^/]+/oauth2/v2\\.0/token");
    private static final Pattern MESSAGES = Pattern.compile("/v1\\.0/users/([^/]+)/mailFolders/inbox/messages(?:/([^/]+))?");
    private static final Pattern SEND_MAIL = Pattern.compile("/v1\\.0/users/([^/]+)/microsoft\\.graph\\.sendMail");

    private final Map<String, List<JsonObject>> inboxes = new ConcurrentHashMap<>();
    private final HttpsServer server;
    private final ServerSocket proxy;

    private GraphStandIn(int proxyPort, String keystore, String password) throws Exception {
        char[] secret = password.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, secret);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, secret);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        proxy = new ServerSocket(proxyPort, 50, loopback);
        daemon(this::acceptTunnels);
    }

    /**
     * Starts the HTTPS server and the CONNECT proxy on localhost:proxyPort.
     */
    public static GraphStandIn start(int proxyPort, String keystore, String password) throws Exception {
        return new GraphStandIn(proxyPort, keystore, password);
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18443;
        String keystore = args.length > 1 ? args[1] : "stubs/standin-keystore.p12";
        start(port, keystore, args.length > 2 ? args[2] : "changeit");
        System.out.println("Graph and sign-in stand-in: proxy on localhost:" + port + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }

    private static void daemon(Runnable job) {
        Thread thread = new Thread(job);
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                daemon(() -> tunnel(client));
            } catch (IOException closed) {
                return;
            }
        }
    }

    /**
     * Answers a CONNECT to any host and pipes the bytes to the HTTPS server.
     */
    private void tunnel(Socket client) {
        try (client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String request = readHead(in);
            if (!request.startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            daemon(() -> pipe(upstream, client));
            pipe(client, upstream);
        } catch (IOException e) {
            // the client or the server closed the tunnel
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int last = 0;
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            last = (last << 8) | b;
            if (last == 0x0d0a0d0a) {
                break;
            }
        }
        return head.toString(StandardCharsets.US_ASCII);
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // one side closed
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Matcher messages = MESSAGES.matcher(path);
            Matcher sendMail = SEND_MAIL.matcher(path);
            // Instance discovery is refused with 404 in this stub, unlike the real sign-in
            // service, which answers it with the instance metadata.
            if (path.startsWith("/common/discovery/instance")) {
                JsonObject unknown = new JsonObject();
                unknown.addProperty("error", "invalid_instance");
                unknown.addProperty("error_description", "no instance discovery here");
                reply(exchange, 404, unknown);
            } else if ("POST".equals(method) && TOKEN.matcher(path).matches()) {
                JsonObject token = new JsonObject();
                token.addProperty("token_type", "Bearer");
                token.addProperty("expires_in", 3599);
                // The access token is a random UUID, not the signed JWT the real sign-in service
                // issues, and it is never checked afterwards.
                token.addProperty("access_token", UUID.randomUUID().toString());
                reply(exchange, 200, token);
            } else if (!path.startsWith("/v1.0/")) {
                reply(exchange, 404, error("NotFound", path));
            } else if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
                reply(exchange, 401, error("InvalidAuthenticationToken", "Access token is empty."));
            } else if ("GET".equals(method) && messages.matches() && messages.group(2) == null) {
                reply(exchange, 200, list(exchange, inbox(messages.group(1))));
            } else if ("PATCH".equals(method) && messages.matches() && messages.group(2) != null) {
                update(exchange, inbox(messages.group(1)), messages.group(2));
            } else if ("POST".equals(method) && sendMail.matches()) {
                JsonObject message = body(exchange).getAsJsonObject("message");
                for (String field : new String[]{"toRecipients", "ccRecipients", "bccRecipients"}) {
                    if (message.has(field) && message.get(field).isJsonArray()) {
                        for (JsonElement recipient : message.getAsJsonArray(field)) {
                            String address = recipient.getAsJsonObject().getAsJsonObject("emailAddress").get("address").getAsString();
                            inbox(address).add(delivered(sendMail.group(1), message));
                        }
                    }
                }
                reply(exchange, 202, null);
            } else {
                reply(exchange, 400, error("BadRequest", method + " " + path + " is not served by the stand-in"));
            }
        }
    }

    /**
     * Puts a message, given as Graph JSON, unread into the user's inbox, as if the sender had sent it.
     */
    public void deliver(String sender, String user, String messageJson) {
        inbox(user).add(delivered(sender, JsonParser.parseString(messageJson).getAsJsonObject()));
    }

    private List<JsonObject> inbox(String user) {
        // Any address gets an empty inbox on first use, so an unknown user simply lists no mail in
        // this stub, where real Graph answers with an error.
        return inboxes.computeIfAbsent(user.toLowerCase(), key -> Collections.synchronizedList(new ArrayList<>()));
    }

    /**
     * A new unread copy of the sent message, from the sender, received now.
     */
    private static JsonObject delivered(String sender, JsonObject sent) {
        JsonObject message = sent.deepCopy();
        message.addProperty("id", UUID.randomUUID().toString());
        message.addProperty("receivedDateTime", Instant.now().toString());
        message.addProperty("isRead", false);
        JsonObject from = new JsonObject();
        JsonObject address = new JsonObject();
        address.addProperty("address", sender);
        from.add("emailAddress", address);
        message.add("from", from);
        message.remove("bccRecipients");
        return message;
    }

    /**
     * The inbox as Graph lists it, honouring $filter=isRead eq false, $top and $expand=attachments;
     * it is kept in the order received, oldest first. With Prefer: outlook.body-content-type="text",
     * an HTML body is given as its text.
     */
    private static JsonObject list(HttpExchange exchange, List<JsonObject> inbox) {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        // Only the exact filter isRead eq false is understood; any other $filter is ignored and
        // every message is listed, unlike Graph, which evaluates OData filters.
        boolean unreadOnly = "isRead eq false".equals(query.get("$filter"));
        int top = Integer.parseInt(query.getOrDefault("$top", "10"));
        boolean expand = query.getOrDefault("$expand", "").contains("attachments");
        String prefer = exchange.getRequestHeaders().getFirst("Prefer");
        boolean asText = prefer != null && prefer.contains("body-content-type=\"text\"");

        JsonArray value = new JsonArray();
        synchronized (inbox) {
            for (JsonObject stored : inbox) {
                if (value.size() == top) {
                    break;
                }
                if (unreadOnly && stored.get("isRead").getAsBoolean()) {
                    continue;
                }
                JsonObject message = stored.deepCopy();
                if (!expand) {
                    message.remove("attachments");
                }
                JsonObject body = message.getAsJsonObject("body");
                if (asText && body != null && "html".equalsIgnoreCase(body.get("contentType").getAsString())) {
                    body.addProperty("contentType", "text");
                    body.addProperty("content", Jsoup.parse(body.get("content").getAsString()).text());
                }
                value.add(message);
            }
        }
        JsonObject page = new JsonObject();
        page.add("value", value);
        return page;
    }

    private static void update(HttpExchange exchange, List<JsonObject> inbox, String id) throws IOException {
        JsonObject changes = body(exchange);
        synchronized (inbox) {
            for (JsonObject message : inbox) {
                if (message.get("id").getAsString().equals(id)) {
                    changes.entrySet().forEach(change -> message.add(change.getKey(), change.getValue()));
                    reply(exchange, 200, message);
                    return;
                }
            }
        }
        reply(exchange, 404, error("ErrorItemNotFound", "The specified object was not found in the store."));
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        return JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject error(String code, String message) {
        JsonObject detail = new JsonObject();
        detail.addProperty("code", code);
        detail.addProperty("message", message);
        JsonObject error = new JsonObject();
        error.add("error", detail);
        return error;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
