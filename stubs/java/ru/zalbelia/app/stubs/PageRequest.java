/*
 * Stand-in for the request that the WebView hands its client, which Robolectric's WebView never
 * makes: a GET of one URL, for the main frame or a subresource, with or without a user gesture.
 */
package ru.zalbelia.app.stubs;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Map;

public final class PageRequest implements WebResourceRequest {
    private final Uri url;
    private final boolean mainFrame;
    private final boolean gesture;

    public PageRequest(String url, boolean mainFrame, boolean gesture) {
        this.url = Uri.parse(url);
        this.mainFrame = mainFrame;
        this.gesture = gesture;
    }

    @Override public Uri getUrl() { return url; }
    @Override public boolean isForMainFrame() { return mainFrame; }
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return gesture; }
    @Override public String getMethod() { return "GET"; }
    @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
}
