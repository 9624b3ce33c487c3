/*
 * Stand-in for the WebView provider's feature list, which Robolectric lacks: it reports the
 * message-listener support that ShadowWebViewCompat provides, and nothing else.
 */
package ru.zalbelia.app.stubs;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
    @Implementation
    public static boolean isFeatureSupported(String feature) {
        return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
    }
}
