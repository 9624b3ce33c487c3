/*
 * Stand-in for the site's server, which can't be had here: an HTTPS server on this machine (the
 * hosts file beside stubs/ points the site host at it) answering the two actions that the app
 * posts to /api.php. push_register keeps a token and answers a new 48-hex binding for it;
 * push_resolve answers the notification of an event created for that binding. Requests without a
 * session cookie that login issued get 401; while down, every request gets 500.
 */
package ru.zalbelia.app.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public final class SiteServer {
    public static final String HOST = "messenger.example";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static SiteServer running;
    private final Set<String> sessions = new HashSet<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, JSONObject> events = new HashMap<>();
    private boolean down;

    /** Starts the server once for this JVM and makes the JVM trust its certificate. */
    public static synchronized SiteServer start() throws Exception {
        if (running != null) return running;
        File store = File.createTempFile("site", ".p12");
        store.delete();
        char[] password = "site-password".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "site", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=" + HOST,
                "-ext", "SAN=dns:" + HOST + ",dns:www." + HOST, "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", new String(password)).redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(store)) {
            keys.load(input, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        SiteServer site = new SiteServer();
        server.createContext("/api.php", site::handle);
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        running = site;
        return site;
    }

    /** A new session, as a login on the site gives; returns the cookie to set for the host. */
    public synchronized String login() {
        String session = hex(16);
        sessions.add(session);
        return "session=" + session;
    }

    public synchronized void down(boolean value) {
        down = value;
    }

    /** What push_register does: keeps the token and answers its new binding. */
    public synchronized String register(String token, String previousBinding) {
        if (previousBinding != null) tokens.remove(previousBinding);
        String binding = hex(24);
        tokens.put(binding, token);
        return binding;
    }

    public synchronized String tokenOf(String binding) {
        return tokens.get(binding);
    }

    /** Creates an event for a binding, as the site does when a message arrives; returns its id. */
    public synchronized String event(String binding, String category, String title, String body) throws Exception {
        String id = hex(32);
        events.put(id, new JSONObject().put("binding", binding).put("notification",
                new JSONObject().put("category", category).put("title", title).put("body", body)));
        return id;
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            synchronized (this) {
                if (down) status = 500;
                else if (!"POST".equals(exchange.getRequestMethod())) status = 405;
                else if (!hasSession(exchange.getRequestHeaders().getFirst("Cookie"))) status = 401;
                else if ("push_register".equals(request.optString("action"))
                        && !request.optString("token").isEmpty()) {
                    answer.put("ok", true).put("binding", register(request.getString("token"),
                            request.optString("previousBinding", null)));
                } else if ("push_resolve".equals(request.optString("action"))) {
                    JSONObject event = events.get(request.optString("eventId"));
                    boolean known = event != null && event.getString("binding").equals(request.optString("binding"))
                            && tokens.containsKey(request.optString("binding"));
                    answer.put("ok", known);
                    if (known) answer.put("notification", event.getJSONObject("notification"));
                } else answer.put("ok", false).put("error", "unknown action");
            }
        } catch (Exception exception) {
            status = 400;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private boolean hasSession(String cookie) {
        if (cookie == null) return false;
        for (String part : cookie.split(";\\s*")) {
            if (part.startsWith("session=") && sessions.contains(part.substring(8))) return true;
        }
        return false;
    }

    private static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        StringBuilder text = new StringBuilder();
        for (byte item : value) text.append(String.format("%02x", item));
        return text.toString();
    }
}
