/*
 * Bridges a WebView page to CallService through a JavaScript message listener named
 * ZalbeLiaCall. The page posts JSON requests with an id and an action, and each accepted request
 * gets a JSON reply with the same id and an ok flag. The latest instance sits in a weak static
 * reference so CallService can report call interruptions back to the page through ended.
 */
package ru.zalbelia.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.lang.ref.WeakReference;
import java.util.HashSet;

import org.json.JSONObject;

final class CallSupport {
    /**
     * Each constructor replaces it; destroy clears it only if no newer instance has taken its
     * place.
     */
    private static WeakReference<CallSupport> current = new WeakReference<>(null);
    private final Activity activity;
    private final WebView web;
    private boolean destroyed;

    CallSupport(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        current = new WeakReference<>(this);
        // Without listener support no bridge is installed, and the page has no way to start calls.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        HashSet<String> origins = new HashSet<>();
        origins.add("https://messenger.example");
        origins.add("https://www.messenger.example");
        WebViewCompat.addWebMessageListener(web, "ZalbeLiaCall", origins,
                (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
                    // Beyond the origin list given to the listener, each message is checked again
                    // against SitePolicy and the WebView's current URL; rejected messages get no
                    // reply at all.
                    if (!isMainFrame || !SitePolicy.isTrusted(sourceOrigin.toString())
                            || !SitePolicy.isTrusted(view.getUrl())
                            || destroyed || activity.isFinishing()) return;
                    String id = "";
                    try {
                        // Empty or oversized payloads are dropped without a reply.
                        if (message.getData() == null || message.getData().length() > 1024) return;
                        JSONObject request = new JSONObject(message.getData());
                        id = request.optString("id");
                        // A payload such as {"id":"7","action":"speaker","enabled":true} routes
                        // audio to the speaker and replies with id 7 and ok true; an id that is
                        // not 1 to 12 digits gets no reply.
                        if (!id.matches("[0-9]{1,12}")) return;
                        switch (request.optString("action")) {
                            case "start":
                                if (!(activity instanceof MainActivity) || !((MainActivity) activity).canStartCall()
                                        || activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                                        != PackageManager.PERMISSION_GRANTED) throw new IllegalStateException(
                                        "Разреши доступ к микрофону и вернись в приложение.");
                                activity.startForegroundService(new Intent(activity, CallService.class)
                                        .setAction(CallService.START));
                                break;
                            // Stopping this way does not call ended, so the page gets only the
                            // reply and no interruption event.
                            case "stop":
                                activity.stopService(new Intent(activity, CallService.class));
                                break;
                            case "speaker":
                                CallService.speaker(request.optBoolean("enabled"));
                                break;
                            default: throw new IllegalArgumentException("Неизвестное действие звонка.");
                        }
                        replyProxy.postMessage(new JSONObject().put("id", id).put("ok", true).toString());
                    } catch (Exception ignored) {
                        try {
                            // The reply always carries the same fixed message, never the
                            // exception's own text; id stays empty when parsing failed before it
                            // was read.
                            replyProxy.postMessage(new JSONObject().put("id", id).put("ok", false)
                                    .put("message", "Не удалось включить режим звонка. Проверь разрешение микрофона.")
                                    .toString());
                        } catch (Exception ignoredReply) {}
                    }
                });
    }

    static void ended(boolean failed) {
        CallSupport support = current.get();
        if (support == null || support.destroyed) return;
        // Runs on the UI thread, where destroyed is checked again because destroy may have run in
        // between.
        support.activity.runOnUiThread(() -> {
            // Notify the page only while it is still on a trusted site.
            if (!support.destroyed && SitePolicy.isTrusted(support.web.getUrl()))
                support.web.evaluateJavascript("window.dispatchEvent(new CustomEvent('pixel-call-interrupted',"
                        + "{detail:{failed:" + failed + "}}));", null);
        });
    }

    void destroy() {
        // Set first so listener callbacks and pending ended posts stop acting on this page.
        destroyed = true;
        if (current.get() == this) current.clear();
        activity.stopService(new Intent(activity, CallService.class));
    }
}
