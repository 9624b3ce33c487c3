/*
 * Answers GET requests for the site's bare HTTPS host with a bundled copy of the web app read from
 * packaged assets. The constructor checks a scanned file list and keeps it as the only set of
 * names that can ever be opened. intercept sends every page-route path to index.html and any other
 * path to the listed file of the same name, wrapped with a MIME type and encoding.
 * canonicalNavigationUrl and isEntryUrl fold the www host onto the bare host and test whether a
 * URL is a page route.
 */
package ru.zalbelia.app;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

final class AppShell {
    static final String DIRECTORY = "app-shell/";
    static final String MANIFEST = DIRECTORY + "manifest.json";
    /**
     * Fixed view routes; the whole path may end in one slash, so /friends/online/ matches while
     * /friends/all does not.
     */
    private static final Pattern VIEW_PATH = Pattern.compile(
            "/(?:chats/[A-Za-z0-9]{3,}|friends/(?:online|incoming|outgoing)" +
                    "|store/(?:decorations|badges|covers)" +
                    "|communities/(?:recommended|favorites|[a-f0-9]{32}(?:/(?:about|chat|members|manage))?)" +
                    "|profile/[A-Za-z0-9]{3,}" +
                    "|games/(?:ttt|tanks|snake)" +
                    "|settings/(?:account|decorations|appearance|chat|privacy|notifications|devices|language|platform))/?");

    private final Set<String> files;
    private final Assets assets;

    interface Assets { InputStream open(String name) throws IOException; }
    static final class Response {
        final String mimeType; final String encoding; final int status; final String reason; final InputStream data;
        Response(String mimeType, String encoding, int status, String reason, InputStream data) {
            this.mimeType = mimeType; this.encoding = encoding; this.status = status; this.reason = reason; this.data = data;
        }
    }

    AppShell(Collection<String> scannedFiles, Assets assets) {
        if (scannedFiles == null || assets == null) throw new IllegalArgumentException("Missing APK shell manifest or assets");
        Set<String> safe = new HashSet<>();
        // One bad entry rejects the whole list instead of being skipped, so a shell is never built
        // from a partly checked list.
        for (String file : scannedFiles) if (isAllowedFile(file)) safe.add(file); else throw new IllegalArgumentException("Invalid APK shell manifest entry");
        // index.html is required because every page route is answered with it.
        if (!safe.contains("index.html")) throw new IllegalArgumentException("Missing APK shell entry");
        files = Collections.unmodifiableSet(safe);
        this.assets = assets;
    }

    /**
     * With no files and no assets, intercept answers page routes with 503 and leaves every other
     * request unhandled.
     */
    private AppShell() { files = Collections.emptySet(); assets = null; }
    static AppShell unavailable() { return new AppShell(); }

    // Rewrites trusted www-host URLs to the apex host; other trusted URLs pass through unchanged.
    static String canonicalNavigationUrl(String url) {
        if (!SitePolicy.isTrusted(url)) return null;
        URI uri = URI.create(url);
        if (!"www.messenger.example".equalsIgnoreCase(uri.getHost())) return url;
        String path = uri.getRawPath();
        // Only the www host is rewritten: the scheme becomes https, any port or user info is
        // dropped, the raw path, query and fragment are kept, and an empty path becomes /.
        return "https://messenger.example" + (path == null || path.isEmpty() ? "/" : path)
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment());
    }

    static boolean isEntryUrl(String url) { return isEntryPath(trustedPath(canonicalNavigationUrl(url))); }

    /**
     * Uses the raw path, so percent-encoded characters never match; a bare segment needs three or
     * more letters or digits, so /abc is a route and /ab is not.
     */
    private static boolean isEntryPath(String path) {
        return "/".equals(path) || "/index.html".equals(path) || path != null
                && (path.matches("/[A-Za-z0-9]{3,}/?") || VIEW_PATH.matcher(path).matches());
    }

    Response intercept(String method, String url) {
        if (!"GET".equals(method)) return null;
        // The URL is not canonicalized here, so a www-host request gets a null path and stays
        // unhandled.
        String path = trustedPath(url);
        if (path == null) return null;
        boolean navigation = isEntryPath(path);
        if (assets == null) return navigation ? failure(503, "Service Unavailable") : null;
        String name = navigation ? "index.html" : path.substring(1);
        // For /assets/app.js the name is assets/app.js; only names in the checked list are opened,
        // and anything else returns null.
        if (!files.contains(name)) return null;
        try {
            InputStream data = assets.open(DIRECTORY + name);
            if (data == null) return failure(404, "Not Found");
            String mime = mimeType(name);
            // Images get no character encoding; the text types are declared UTF-8.
            return new Response(mime, mime.startsWith("image/") ? null : "UTF-8", 200, "OK", data);
        } catch (IOException | SecurityException ignored) { return failure(404, "Not Found"); }
    }

    private static Response failure(int status, String reason) {
        return new Response("text/plain", "UTF-8", status, reason,
                new ByteArrayInputStream("Bundled app shell is unavailable.".getBytes(StandardCharsets.UTF_8)));
    }

    private static String trustedPath(String url) {
        if (url == null) return null;
        try {
            URI uri = new URI(url);
            String authority = uri.getRawAuthority();
            // The authority must be exactly the bare host or that host with :443, ignoring case,
            // so user info, another port or the www host all give null.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || authority == null
                    || !"messenger.example".equalsIgnoreCase(authority) && !"messenger.example:443".equalsIgnoreCase(authority)) return null;
            String path = uri.getRawPath();
            return path == null || path.isEmpty() ? "/" : path;
        } catch (URISyntaxException ignored) { return null; }
    }

    private static boolean isAllowedFile(String file) {
        if ("index.html".equals(file) || "manifest.webmanifest".equals(file)) return true;
        if (file == null || !file.startsWith("assets/") || !(file.endsWith(".css") || file.endsWith(".js")
                || file.endsWith(".png") || file.endsWith(".gif") || file.endsWith(".webp"))) return false;
        // Limit -1 keeps empty segments, so double or trailing slashes fail; no segment may start
        // with a dot, which rules out . and .. as well.
        for (String part : file.split("/", -1)) if (!part.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*")) return false;
        return true;
    }

    private static String mimeType(String file) {
        if ("index.html".equals(file)) return "text/html";
        if ("manifest.webmanifest".equals(file)) return "application/manifest+json";
        if (file.endsWith(".css")) return "text/css";
        if (file.endsWith(".js")) return "application/javascript";
        if (file.endsWith(".gif")) return "image/gif";
        if (file.endsWith(".webp")) return "image/webp";
        return "image/png";
    }
}
