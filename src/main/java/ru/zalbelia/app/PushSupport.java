/*
 * Connects a web page shown in a WebView to the device's push notification setup, and lets
 * background code call the site's API with the WebView's cookies. The constructor creates the
 * notification channels and registers a JavaScript message listener. Each JSON request from the
 * page carries a numeric id and an action, and every reply goes back through answer with that same
 * id. Enabling may first ask for the notification permission and park the reply until
 * permissionResult is called; token then fetches the messaging token asynchronously. The epoch
 * counter, bumped by disable and destroy, makes late token callbacks drop their answer, while
 * shared preferences hold the binding, origin and enabled flag, written under LOCK, which
 * PushWorker also takes.
 */
package ru.zalbelia.app;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class PushSupport {
    /**
     * Request code passed to requestPermissions for the notification prompt, so its result can be
     * told apart from other permission requests.
     */
    static final int PERMISSION = 104;
    /**
     * Guards the read-check-write steps on the shared preferences in both this class and
     * PushWorker, which runs on a worker thread, so a rebind or disable cannot interleave with a
     * worker's compare-and-update.
     */
    static final Object LOCK = new Object();
    private final Activity activity;
    private final WebView web;
    /**
     * Reply channel and request id of the one enable request waiting on the permission prompt; a
     * non-null reply means a prompt is outstanding, and any further enable is told to confirm it
     * instead of opening another.
     */
    private JavaScriptReplyProxy permissionReply;
    private String permissionId;
    // Bumped to make pending token callbacks stale.
    private long epoch;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("pixel-push", Context.MODE_PRIVATE);
    }

    /**
     * True only when the app's notifications are switched on and, on API 33 and later, the
     * POST_NOTIFICATIONS runtime permission is granted; below 33 that permission does not exist,
     * so only the switch counts.
     */
    static boolean allowed(Context context) {
        return (Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) && context.getSystemService(NotificationManager.class)
                .areNotificationsEnabled();
    }

    /**
     * Creates five channels whose ids get a "pixel_" prefix, so "messages" becomes
     * "pixel_messages", the id PushWorker posts to. Calling this again is harmless, since
     * re-creating an existing channel only updates its name and keeps the user's importance
     * choice.
     */
    static void channels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (String[] entry : new String[][]{{"messages", "Личные сообщения"}, {"friends", "Друзья"},
                {"announcements", "Объявления"}, {"reports", "Ответы на жалобы"}, {"test", "Проверка уведомлений"}}) {
            NotificationChannel channel = new NotificationChannel("pixel_" + entry[0], entry[1],
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Private visibility hides the notification's content on a secure lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            manager.createNotificationChannel(channel);
        }
    }

    PushSupport(Activity host, WebView browser) {
        activity = host;
        web = browser;
        channels(host);
        // Without listener support the page gets no bridge at all, but the channels above still
        // exist for PushWorker.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        // The bridge object is only injected for the two listed origins; the handler also checks
        // that the message came from the main frame, that both the source URI and the WebView's
        // current URL pass isTrusted, and that the activity is not finishing.
        WebViewCompat.addWebMessageListener(browser, "ZalbeLiaPush", new HashSet<>(Arrays.asList(
                "https://messenger.example", "https://www.messenger.example")), (view, message, sourceUri, mainFrame, reply) -> {
                    if (!mainFrame || !SitePolicy.isTrusted(sourceUri.toString())
                            || !SitePolicy.isTrusted(view.getUrl()) || host.isFinishing()) return;
                    // Starts empty so the catch block can still answer if parsing fails before the
                    // id is read.
                    String id = "";
                    try {
                        // Null or over 1024 characters: dropped with no reply.
                        if (message.getData() == null || message.getData().length() > 1024) return;
                        JSONObject request = new JSONObject(message.getData());
                        id = request.optString("id");
                        // Requests without an id of 1 to 12 digits, such as "42", get no reply,
                        // since every reply echoes the id.
                        if (!id.matches("[0-9]{1,12}")) return;
                        switch (request.optString("action")) {
                            // Needs no work of its own: answer always includes the current allowed
                            // flag.
                            case "permissions" -> answer(reply, id, null, null);
                            case "enable" -> {
                                if (permissionReply != null) {
                                    answer(reply, id, "Подтвердите запрос разрешения.", null);
                                } else if (Build.VERSION.SDK_INT >= 33
                                        && host.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    // The reply is parked here and finished by permissionResult.
                                    permissionReply = reply;
                                    permissionId = id;
                                    host.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                            PERMISSION);
                                } else token(reply, id, true);
                            }
                            case "bind" -> {
                                String binding = request.optString("binding");
                                // The binding must be exactly 48 lowercase hex characters. It is
                                // stored with the sender's origin so api later calls that same
                                // host.
                                if (!binding.matches("[a-f0-9]{48}") || !allowed(host))
                                    answer(reply, id, "Уведомления не разрешены.", null);
                                else {
                                    synchronized (LOCK) {
                                        // commit writes synchronously, so PushWorker sees the new
                                        // binding as soon as the lock is released.
                                        prefs(host).edit().putString("binding", binding)
                                                .putString("origin", sourceUri.toString()).putBoolean("enabled", true)
                                                .commit();
                                    }
                                    // Persists the session cookies that api later reads from
                                    // CookieManager on a background thread.
                                    CookieManager.getInstance().flush();
                                    answer(reply, id, null, null);
                                }
                            }
                            // status reports a token only if pushes are already enabled and never
                            // turns messaging on; restore and enable do.
                            case "status" -> token(reply, id, false);
                            case "restore" -> token(reply, id, true);
                            case "disable" -> {
                                // Bumping epoch makes any getToken callback still in flight return
                                // silently, so no token arrives after the disable reply; clearing
                                // the parked reply makes a later permissionResult do nothing.
                                epoch++;
                                permissionReply = null;
                                permissionId = null;
                                synchronized (LOCK) {
                                    // With an empty binding, no queued PushWorker input can match,
                                    // so all pending work ends without effect.
                                    prefs(host).edit().putString("binding", "").putBoolean("enabled", false).commit();
                                }
                                // Stops the messaging library from generating a token
                                // automatically on later app starts.
                                FirebaseMessaging.getInstance().setAutoInitEnabled(false);
                                host.getSystemService(NotificationManager.class).cancelAll();
                                answer(reply, id, null, null);
                            }
                            case "settings" -> {
                                host.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                        .putExtra(Settings.EXTRA_APP_PACKAGE, host.getPackageName()));
                                answer(reply, id, null, null);
                            }
                            default -> answer(reply, id, "Неизвестное действие.", null);
                        }
                    } catch (Exception exception) {
                        // Any JSON or system failure gets a generic error, using the id if it was
                        // read already, else "".
                        answer(reply, id, "Не удалось настроить уведомления.", null);
                    }
                });
    }

    /**
     * Replies with an empty token when notifications are not allowed or, for a status check, when
     * pushes were never enabled. Otherwise it asks the messaging library for its token and replies
     * when the task completes. Binding the listener to the activity means it is removed
     * automatically when the activity stops.
     */
    private void token(JavaScriptReplyProxy reply, String id, boolean enable) {
        if (!allowed(activity)) {
            answer(reply, id, null, "");
            return;
        }
        if (!enable && !prefs(activity).getBoolean("enabled", false)) {
            answer(reply, id, null, "");
            return;
        }
        // Snapshot of epoch: if disable or destroy bump it before the task completes, the callback
        // discards the result.
        long generation = epoch;
        if (enable) FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(activity, task -> {
            if (generation != epoch || !SitePolicy.isTrusted(web.getUrl())) return;
            // On success the error is null and the token is the result; on failure it is the other
            // way round.
            answer(reply, id, task.isSuccessful() ? null
                    : "Не удалось подключиться к сервису уведомлений. Проверьте интернет и Google Play services.",
                    task.isSuccessful() ? task.getResult() : null);
        });
    }

    /**
     * Takes and clears the parked enable request first, so the next enable can prompt again. It
     * then continues with token if the page is still on a URL that passes isTrusted; token checks
     * allowed itself, so a denial ends in an empty token.
     */
    void permissionResult() {
        JavaScriptReplyProxy reply = permissionReply;
        String id = permissionId;
        permissionReply = null;
        permissionId = null;
        if (reply != null && SitePolicy.isTrusted(web.getUrl())) token(reply, id, true);
    }

    /**
     * Invalidates pending token callbacks and drops any parked permission reply.
     */
    void destroy() {
        epoch++;
        permissionReply = null;
        permissionId = null;
    }

    /**
     * Every reply is JSON with id, allowed and optionally error and token; a status check while
     * notifications are blocked gives {"id":"7","allowed":false,"token":""}. Nothing is sent if
     * the activity is finishing or the WebView has moved to a URL failing isTrusted, and send
     * failures are swallowed.
     */
    private void answer(JavaScriptReplyProxy reply, String id, String error, String token) {
        if (activity.isFinishing() || !SitePolicy.isTrusted(web.getUrl())) return;
        try {
            JSONObject response = new JSONObject().put("id", id).put("allowed", allowed(activity));
            if (error != null) response.put("error", error);
            if (token != null) response.put("token", token);
            reply.postMessage(response.toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * Posts JSON to /api.php on the host saved with the binding, or on HOME if none was saved,
     * sending the WebView's cookies for that host. It returns null when no cookie exists, on 401,
     * 403 or 409, or when the body lacks ok:true. Other non-200 codes and oversized bodies throw,
     * which PushWorker turns into a retry.
     */
    static JSONObject api(Context context, JSONObject body) throws Exception {
        String origin = prefs(context).getString("origin", SitePolicy.HOME);
        if (!SitePolicy.isTrusted(origin)) return null;
        // Only the host is kept, so the request always uses https on the default port, whatever
        // path the saved origin had.
        String base = "https://" + Uri.parse(origin).getHost();
        String cookie = CookieManager.getInstance().getCookie(base + "/");
        if (cookie == null || cookie.isEmpty()) return null;
        HttpsURLConnection connection = (HttpsURLConnection) new URL(base + "/api.php").openConnection();
        try {
            // With redirects off, a 3xx reaches the status check below and throws.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("Origin", base);
            connection.setRequestProperty("User-Agent", "ZalbeLiaAndroid/" + BuildConfig.VERSION_NAME + " Push");
            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
            // Sends a Content-Length header and streams the body without buffering it internally.
            connection.setFixedLengthStreamingMode(data.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(data);
            }
            int code = connection.getResponseCode();
            if (code == 401 || code == 403 || code == 409) return null;
            if (code != 200) throw new IOException("Push endpoint unavailable");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                int count;
                while ((count = input.read(buffer)) >= 0) {
                    // Caps the body at 16 KiB: 15,000 bytes already read plus a 2,048-byte chunk
                    // is 17,048, which exceeds 16,384 and throws.
                    if (output.size() + count > 16 * 1024) throw new IOException("Oversized push response");
                    output.write(buffer, 0, count);
                }
                JSONObject response = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
                return response.optBoolean("ok") ? response : null;
            }
        } finally {
            // Runs on every path, including early null returns and exceptions.
            connection.disconnect();
        }
    }
}
