/*
 * Stand-in for the WebView's message-listener support, which Robolectric lacks: it keeps each
 * listener that the app installs, and post delivers a page's message from a main-frame origin to
 * it, as the page's window.<name>.postMessage would, collecting the replies.
 */
package ru.zalbelia.app.stubs;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
    private static final Map<WebView, Map<String, Object[]>> listeners = new HashMap<>();

    @Implementation
    public static void addWebMessageListener(WebView web, String name, Set<String> origins,
                                             WebViewCompat.WebMessageListener listener) {
        listeners.computeIfAbsent(web, key -> new HashMap<>()).put(name, new Object[]{origins, listener});
    }

    @Implementation
    public static void removeWebMessageListener(WebView web, String name) {
        Map<String, Object[]> named = listeners.get(web);
        if (named != null) named.remove(name);
    }

    /**
     * Returns the list that the listener's replies go to, also those sent later; null when the
     * page has no such object, because none was installed or the origin is not among its rules.
     */
    @SuppressWarnings("unchecked")
    public static List<String> post(WebView web, String name, String origin, String message) {
        Object[] entry = listeners.getOrDefault(web, Map.of()).get(name);
        if (entry == null || !((Set<String>) entry[0]).contains(origin)) return null;
        List<String> replies = new ArrayList<>();
        ((WebViewCompat.WebMessageListener) entry[1]).onPostMessage(web, new WebMessageCompat(message),
                Uri.parse(origin), true, new JavaScriptReplyProxy() {
                    @Override public void postMessage(String data) { replies.add(data); }
                    @Override public void postMessage(byte[] data) { replies.add(new String(data)); }
                });
        return replies;
    }
}
