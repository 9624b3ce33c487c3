/*
 * Hosts a remote messenger web app in one full-screen WebView and limits what pages can do to
 * those that SitePolicy accepts. onCreate builds a FrameLayout root with the WebView under a
 * hidden error panel, then loads the home URL or a push link taken from the launching intent.
 * PageClient serves some requests from a lazily built AppShell, rewrites or blocks navigations,
 * and arms a 30-second load timeout. PageChrome gates camera and microphone access, file picking,
 * fullscreen video and JS dialogs. The flags pageFailed, stopped and backPending, plus
 * trustedPage(), decide whether page-driven actions run, and every pending file or permission
 * callback is answered exactly once.
 */
package ru.zalbelia.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class MainActivity extends Activity {
    private static final int NIGHT = Color.rgb(12, 11, 29);
    private static final int VIOLET = Color.rgb(190, 140, 255);
    /**
     * Request codes that route onActivityResult and onRequestPermissionsResult back to the file
     * chooser and the media-permission flow; they must stay distinct from each other and from the
     * push code 104.
     */
    private static final int PICK_FILE = 101;
    private static final int MEDIA_PERMISSION = 102;
    /**
     * Bound to the main looper, so posted load timeouts run on the UI thread and may touch web and
     * errorPanel directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameLayout root;
    private WebView web;
    /**
     * Set together with fullscreenCallback in onShowCustomView and cleared together by
     * endFullscreen; a non-null value makes back exit fullscreen first.
     */
    private View fullscreenView;
    private WebChromeClient.CustomViewCallback fullscreenCallback;
    /**
     * At most one chooser callback is pending; it is cleared before being invoked so a re-entrant
     * call can never deliver twice.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Media request parked while the runtime permission dialog is open; answered in
     * onRequestPermissionsResult or denied by cancelMediaRequest.
     */
    private PermissionRequest mediaRequest;
    private LinearLayout errorPanel;
    private TextView errorText;
    private Runnable loadTimeout;
    /**
     * Generation counter bumped on every page start; a timeout captures its value and acts only if
     * no newer navigation began, so stale timers do nothing.
     */
    private long navigation;
    /**
     * Set by showError and cleared by load or onPageStarted; while true, trustedPage() is false
     * and back moves the task to the background.
     */
    private boolean pageFailed;
    /**
     * True between onStop and onResume; blocks media grants and canStartCall.
     */
    private boolean stopped;
    /**
     * True while the back-handling script runs, so repeated back presses are dropped until its
     * callback returns.
     */
    private boolean backPending;
    private PushSupport push;
    private CallSupport calls;
    /**
     * Volatile because shouldInterceptRequest reads it off the UI thread; appShell() builds it
     * once under double-checked locking and the volatile write publishes the fully built object.
     */
    private volatile AppShell appShell;
    /**
     * Last canonical URL that began loading; the retry button reloads it.
     */
    private String lastSafeUrl = "https://messenger.example/";

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(NIGHT);
        getWindow().setNavigationBarColor(NIGHT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        root = new FrameLayout(this);
        root.setBackgroundColor(NIGHT);
        // On API 30+ the window draws edge to edge and the root pads itself. Bottom padding takes
        // the larger of the navigation bar and keyboard, e.g. a 48 px bar with an 800 px keyboard
        // gives 800, keeping the input above the keyboard.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right,
                        Math.max(bars.bottom, keyboard.bottom));
                // Consuming the insets stops the WebView from applying them a second time on top
                // of the root padding.
                return WindowInsets.CONSUMED;
            });
        } else {
            // Older releases keep default system UI and rely on SOFT_INPUT_ADJUST_RESIZE for the
            // keyboard.
            getWindow().getDecorView().setSystemUiVisibility(0);
        }
        setContentView(root);
        // Forces an inset pass so the listener pads the root before the first frame.
        root.requestApplyInsets();
        createErrorPanel();
        // The WebView is inserted at index 0 and the error panel is added after it, so the panel
        // always covers the page when shown.
        createWebView();
        root.addView(errorPanel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // API 33+ delivers back through the dispatcher; older releases reach goBack through
        // onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::goBack);
        }
        // notificationUrl falls back to the home URL, so the first load never uses raw intent
        // data.
        load(notificationUrl(getIntent()));
    }

    private void createWebView() {
        web = new WebView(this);
        web.setBackgroundColor(NIGHT);
        web.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        // Remote debugging stays off for every WebView in the process, since this is a static
        // setting.
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // File access is off and content access on; picked documents arrive as content URIs
        // through the chooser.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        settings.setGeolocationEnabled(false);
        // With popups and multiple windows disabled, window.open and target=_blank cannot spawn
        // new windows.
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(false);
        settings.setTextZoom(100);
        // Appends an app marker to the default user agent so the server can tell the app shell
        // from a browser.
        settings.setUserAgentString(settings.getUserAgentString() + " ZalbeLiaAndroid/" + BuildConfig.VERSION_NAME);
        // Push and call helpers are bound to this WebView instance and are rebuilt whenever
        // createWebView runs again after the renderer dies.
        push = new PushSupport(this, web);
        calls = new CallSupport(this, web);
        CookieManager.getInstance().setAcceptCookie(true);
        // First-party cookies are kept for the session and third-party cookies are refused for
        // this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new PageClient());
        web.setWebChromeClient(new PageChrome());
        // Downloads go through DownloadManager only when the current page passes trustedPage() and
        // the file URL passes SitePolicy.isTrusted; otherwise the user may confirm opening an
        // externally openable URL in a browser, or sees a toast.
        web.setDownloadListener((url, agent, disposition, type, size) -> {
            if (!trustedPage() || !SitePolicy.isTrusted(url)) {
                if (SitePolicy.canOpenExternally(url)) {
                    new AlertDialog.Builder(this)
                            .setTitle("Открыть файл в браузере?")
                            .setMessage("Загрузка будет выполнена внешним браузером.")
                            .setPositiveButton("Открыть", (dialog, which) -> openExternal(url))
                            .setNegativeButton("Отмена", null)
                            .show();
                } else {
                    Toast.makeText(this, "Этот файл нельзя загрузить через приложение.",
                            Toast.LENGTH_LONG).show();
                }
                return;
            }
            downloadFile(url, agent, disposition, type);
        });
        root.addView(web, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding, e.g. 28 dp at density 2.625 is 73.5 and becomes 74
        // px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void downloadFile(String url, String agent, String disposition, String mimeType) {
        try {
            // The platform guess is the base name; an RFC 5987 filename* value in the header
            // overrides it.
            String name = URLUtil.guessFileName(url, disposition, mimeType);
            Matcher utf8Name = Pattern.compile("(?i)filename\\*=UTF-8''([^;]+)")
                    .matcher(disposition == null ? "" : disposition);
            // A literal "+" is kept, since URLDecoder would turn it into a space, e.g.
            // "filename*=UTF-8''report%20v2+1.pdf" becomes "report v2+1.pdf".
            if (utf8Name.find()) {
                name = URLDecoder.decode(utf8Name.group(1).trim().replace("+", "%2B"), "UTF-8");
            }
            // Separators, reserved characters and control characters become underscores so the
            // name cannot address another directory, e.g. "../a:b" becomes ".._a_b".
            name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
            if (name.length() > 180) name = name.substring(0, 180);
            // Names left empty or equal to "." or ".." fall back to a fixed name.
            if (name.isEmpty() || ".".equals(name) || "..".equals(name)) name = "download";
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle(name).setDescription("Pixel Night")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The page's cookies, user agent and a fixed Referer are copied so the DownloadManager
            // request carries the same session as the WebView.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) request.addRequestHeader("Cookie", cookie);
            if (agent != null) request.addRequestHeader("User-Agent", agent);
            request.addRequestHeader("Referer", "https://messenger.example/");
            if (mimeType != null) request.setMimeType(mimeType);
            // A millisecond timestamp prefix keeps repeated downloads of the same name from
            // colliding.
            String storedName = "ZalbeLia-" + System.currentTimeMillis() + "-" + name;
            // API 29+ saves to the public Downloads directory; older releases use the app-specific
            // external Downloads directory.
            if (Build.VERSION.SDK_INT >= 29) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                        storedName);
            } else {
                request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS,
                        storedName);
            }
            getSystemService(DownloadManager.class).enqueue(request);
            Toast.makeText(this, "Файл загружается. Статус доступен в уведомлениях.",
                    Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
            Toast.makeText(this, "Не удалось начать загрузку файла.", Toast.LENGTH_LONG).show();
        }
    }

    private void createErrorPanel() {
        errorPanel = new LinearLayout(this);
        errorPanel.setOrientation(LinearLayout.VERTICAL);
        errorPanel.setGravity(Gravity.CENTER);
        errorPanel.setPadding(dp(28), dp(24), dp(28), dp(24));
        errorPanel.setBackgroundColor(NIGHT);

        TextView title = new TextView(this);
        title.setText("Pixel Night");
        title.setTextSize(28f);
        title.setTextColor(VIOLET);
        title.setGravity(Gravity.CENTER);

        errorText = new TextView(this);
        errorText.setTextColor(Color.rgb(208, 198, 226));
        errorText.setTextSize(16f);
        errorText.setGravity(Gravity.CENTER);
        errorText.setPadding(0, dp(18), 0, dp(22));

        Button retry = new Button(this);
        retry.setText("Попробовать снова");
        retry.setAllCaps(false);
        retry.setOnClickListener(view -> {
            // After a renderer crash web is null, so retry rebuilds the WebView and its helpers
            // before reloading.
            if (web == null) createWebView();
            load(lastSafeUrl);
        });
        Button browser = new Button(this);
        browser.setText("Открыть сайт в браузере");
        browser.setAllCaps(false);
        browser.setOnClickListener(view -> openExternal("https://messenger.example/"));

        errorPanel.addView(title);
        errorPanel.addView(errorText);
        errorPanel.addView(retry);
        errorPanel.addView(browser);
        // Hidden until showError makes it visible.
        errorPanel.setVisibility(View.GONE);
    }

    private void load(String url) {
        // Clears the failure state before loading; canonicalNavigationUrl returning null sends the
        // WebView to the home URL.
        pageFailed = false;
        errorPanel.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        String safeUrl = AppShell.canonicalNavigationUrl(url);
        web.loadUrl(safeUrl == null ? "https://messenger.example/" : safeUrl);
    }

    /**
     * Built lazily on first request interception; the failure result is cached as well, so a bad
     * manifest is not re-read during this activity's life.
     */
    private AppShell appShell() {
        AppShell loadedShell = appShell;
        if (loadedShell != null) return loadedShell;
        synchronized (this) {
            if (appShell != null) return appShell;
            // The manifest is a JSON array of asset names, read in 4 KB chunks.
            try (InputStream input = getAssets().open(AppShell.MANIFEST,
                    AssetManager.ACCESS_STREAMING)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Stops before buffering past 64 KiB, e.g. 65,000 bytes held plus a 4,096-byte
                    // read gives 69,096 and throws.
                    if (bytes.size() + read > 65_536) {
                        throw new IOException("APK shell manifest too large");
                    }
                    bytes.write(buffer, 0, read);
                }
                String data = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                // A leading byte-order mark is dropped so the tokenizer sees the array first.
                if (data.startsWith("\uFEFF")) data = data.substring(1);
                JSONTokener manifest = new JSONTokener(data);
                Object value = manifest.nextValue();
                // nextClean() returning 0 means only whitespace follows the array; trailing
                // content or a non-array root is rejected.
                if (!(value instanceof JSONArray) || manifest.nextClean() != 0) {
                    throw new JSONException("Expected an APK filename array");
                }
                JSONArray array = (JSONArray) value;
                ArrayList<String> names = new ArrayList<>();
                for (int index = 0; index < array.length(); index++) {
                    Object item = array.get(index);
                    if (!(item instanceof String)) {
                        throw new JSONException("Expected an APK filename");
                    }
                    names.add((String) item);
                }
                // AppShell receives the name list and an opener that streams each asset on demand.
                appShell = new AppShell(names, assetName -> getAssets().open(assetName,
                        AssetManager.ACCESS_STREAMING));
            } catch (IOException | JSONException | IllegalArgumentException ignored) {
                appShell = AppShell.unavailable();
            }
            return appShell;
        }
    }

    private void clearTimeout() {
        if (loadTimeout != null) {
            handler.removeCallbacks(loadTimeout);
            loadTimeout = null;
        }
    }

    private void showError(String message) {
        // pageFailed is set first so endFullscreen leaves the WebView hidden, and pending file and
        // media callbacks are answered before the panel appears.
        pageFailed = true;
        clearTimeout();
        endFullscreen();
        cancelMediaRequest();
        cancelFileRequest();
        // web may already be null after a renderer crash.
        if (web != null) web.setVisibility(View.INVISIBLE);
        errorText.setText(message);
        errorPanel.setVisibility(View.VISIBLE);
    }

    private void openExternal(String url) {
        // URLs that SitePolicy will not open externally are dropped silently; BROWSABLE limits the
        // target to apps accepting browser links.
        if (!SitePolicy.canOpenExternally(url)) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(this, "Не найдено приложение для этой ссылки.",
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean trustedPage() {
        // Page-driven actions need a live WebView showing a URL that SitePolicy.isTrusted accepts,
        // no error panel, and an activity that is not finishing.
        return web != null && SitePolicy.isTrusted(web.getUrl()) && !pageFailed && !isFinishing();
    }

    private void cancelFileRequest() {
        if (fileCallback != null) {
            ValueCallback<Uri[]> callback = fileCallback;
            // The field is cleared before the callback runs; passing null tells the WebView the
            // chooser was cancelled.
            fileCallback = null;
            callback.onReceiveValue(null);
        }
    }

    private void cancelMediaRequest() {
        if (mediaRequest != null) {
            PermissionRequest request = mediaRequest;
            mediaRequest = null;
            request.deny();
        }
    }

    @Override
    public void onRequestPermissionsResult(int id, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(id, permissions, results);
        // Results for the push prompt are forwarded to the push helper.
        if (id == PushSupport.PERMISSION && push != null) {
            push.permissionResult();
        } else if (id == MEDIA_PERMISSION && mediaRequest != null) {
            PermissionRequest request = mediaRequest;
            mediaRequest = null;
            // An empty results array, as when the dialog is interrupted, denies the request.
            boolean allowed = results.length > 0;
            // Each requested resource is re-checked against the permissions actually held instead
            // of the results array; an unknown resource or any missing permission denies all, e.g.
            // audio plus video with only the microphone granted is denied.
            for (String source : request.getResources()) {
                String androidPermission = null;
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(source)) {
                    androidPermission = Manifest.permission.RECORD_AUDIO;
                } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(source)) {
                    androidPermission = Manifest.permission.CAMERA;
                }
                if (androidPermission == null
                        || checkSelfPermission(androidPermission) != PackageManager.PERMISSION_GRANTED) {
                    allowed = false;
                }
            }
            // The page may have changed while the dialog was open, so stopped, trustedPage() and
            // the origin are checked again before granting.
            if (!stopped && trustedPage() && SitePolicy.isTrusted(request.getOrigin().toString())
                    && allowed) request.grant(request.getResources());
            else request.deny();
        }
    }

    @Override
    protected void onActivityResult(int id, int result, Intent data) {
        super.onActivityResult(id, result, data);
        // Results for other codes, or arriving after the callback was cancelled, are ignored.
        if (id != PICK_FILE || fileCallback == null) return;
        ValueCallback<Uri[]> callback = fileCallback;
        fileCallback = null;
        Uri[] documents = null;
        ArrayList<Uri> selected = new ArrayList<>();
        // Selections count only if the picker succeeded and the page still passes trustedPage().
        if (result == RESULT_OK && data != null && trustedPage()) {
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                // At most ten items of a multi-select are taken.
                for (int index = 0; index < Math.min(clipData.getItemCount(), 10); index++) {
                    addDocument(selected, clipData.getItemAt(index).getUri());
                }
            } else {
                addDocument(selected, data.getData());
            }
        }
        // An empty selection is delivered as null, which the WebView treats as a cancel.
        if (!selected.isEmpty()) documents = selected.toArray(new Uri[0]);
        callback.onReceiveValue(documents);
    }

    private void addDocument(ArrayList<Uri> destination, Uri candidate) {
        // Only content URIs from other apps are accepted; authorities starting with this package
        // name are skipped.
        if (candidate == null || !ContentResolver.SCHEME_CONTENT.equals(candidate.getScheme())
                || candidate.getAuthority() == null
                || candidate.getAuthority().startsWith(getPackageName())) return;
        try {
            // getType probes read access; a SecurityException leaves the URI out.
            getContentResolver().getType(candidate);
            destination.add(candidate);
        } catch (SecurityException ignored) {
            // Documents the app may not access are skipped.
        }
    }

    private void endFullscreen() {
        if (fullscreenView == null) return;
        root.removeView(fullscreenView);
        fullscreenView = null;
        WebChromeClient.CustomViewCallback callback = fullscreenCallback;
        fullscreenCallback = null;
        // The page is shown again only when no error panel replaced it; the WebView is notified
        // after the custom view is removed.
        if (web != null && !pageFailed) web.setVisibility(View.VISIBLE);
        if (callback != null) callback.onCustomViewHidden();
    }

    private void goBack() {
        // Back exits fullscreen before anything else.
        if (fullscreenView != null) {
            endFullscreen();
            return;
        }
        if (backPending) return;
        // On a failed or untrusted page the in-page script is skipped and history or task handling
        // applies.
        if (!trustedPage()) {
            navigateBack();
            return;
        }
        backPending = true;
        // The script closes in-page layers in priority order (active recorder, open dialog, emoji
        // picker, selection bar, welcome screen, open conversation) and returns true when it
        // handled back.
        web.evaluateJavascript("(function(){"
                + "if(window.PixelRecorder&&window.PixelRecorder.busy){window.PixelRecorder.cancel();return true;}"
                + "var d=document.querySelector('dialog[open]');if(d){if(d.dispatchEvent(new Event('cancel',{cancelable:true})))d.close();return true;}"
                + "var e=document.getElementById('emoji-picker');if(e&&!e.hidden&&typeof closeEmojiPicker==='function'){closeEmojiPicker();return true;}"
                + "var s=document.getElementById('message-selection-bar');if(s&&!s.hidden){document.getElementById('message-selection-cancel').click();return true;}"
                + "var w=document.getElementById('welcome-screen'),v=document.getElementById('chat-view');if(w&&!w.hidden&&v&&v.hidden&&typeof setProfileView==='function'){setProfileView('chats');return true;}"
                + "var c=document.querySelector('.is-conversation-screen');var b=document.getElementById('back-to-chats');"
                + "if(c&&b){b.click();return true;}"
                + "return false;})()", value -> {
            // The callback value is the JSON text of the result, so only "true" means the page
            // consumed back.
            backPending = false;
            if (!isFinishing() && !"true".equals(value)) navigateBack();
        });
    }

    private void navigateBack() {
        // On the entry URL, a failed page or with no history, the task moves to the background
        // instead of finishing, keeping the WebView state.
        if (web == null || pageFailed || AppShell.isEntryUrl(web.getUrl()) || !web.canGoBack()) {
            moveTaskToBack(true);
        } else {
            web.goBack();
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected void onResume() {
        super.onResume();
        stopped = false;
        if (web != null) web.onResume();
    }

    boolean canStartCall() {
        // Package-private combination of lifecycle and page checks for code outside this class.
        return !stopped && !isFinishing() && trustedPage();
    }

    @Override
    protected void onPause() {
        if (trustedPage()) {
            // Any recording in progress is cancelled when the activity leaves the foreground.
            web.evaluateJavascript("if(window.PixelRecorder){window.PixelRecorder.cancel();}", null);
        }
        // The WebView keeps running while CallService reports an active call, so the call page
        // continues in the background.
        if (web != null && !CallService.active()) web.onPause();
        // Cookies are written to storage so the session survives the process being killed.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Marks the activity stopped so later permission results are denied, and denies any parked
        // request now.
        stopped = true;
        cancelMediaRequest();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Helpers bound to the WebView are released before it is destroyed, and the view is
        // detached from the root before destroy.
        if (calls != null) {
            calls.destroy();
            calls = null;
        }
        if (push != null) push.destroy();
        clearTimeout();
        cancelFileRequest();
        cancelMediaRequest();
        endFullscreen();
        if (web != null) {
            root.removeView(web);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    private String notificationUrl(Intent source) {
        // Only data URIs accepted by SitePolicy.isTrusted with a 64-hex push key and a 48-hex
        // binding produce a link; anything else yields the home URL.
        Uri uri = source == null ? null : source.getData();
        if (uri == null || !SitePolicy.isTrusted(uri.toString())) return "https://messenger.example/";
        String key = uri.getQueryParameter("push");
        String binding = uri.getQueryParameter("binding");
        if (key == null || !key.matches("[a-f0-9]{64}")
                || binding == null || !binding.matches("[a-f0-9]{48}")) return "https://messenger.example/";
        // The link is rebuilt on the home URL with just those two parameters, so any other path or
        // query of the incoming URI is dropped.
        return Uri.parse("https://messenger.example/").buildUpon()
                .appendQueryParameter("push", key)
                .appendQueryParameter("binding", binding)
                .build().toString();
    }

    @Override
    protected void onNewIntent(Intent source) {
        super.onNewIntent(source);
        // Updates getIntent() so later reads see this intent, not the one that created the
        // activity.
        setIntent(source);
        String url = notificationUrl(source);
        // A plain relaunch leaves a healthy page where it is.
        if (url.equals("https://messenger.example/") && web != null && !pageFailed) return;
        if (web == null) createWebView();
        // On a healthy page the push is handed to window.PixelPush in place; JSONObject.quote
        // escapes both values, and a false or missing handler falls back to a full load.
        if (trustedPage() && !url.equals("https://messenger.example/")) {
            Uri uri = Uri.parse(url);
            String script = "if(window.PixelPush){window.PixelPush.open(" + JSONObject.quote(uri.getQueryParameter("push"))
                    + "," + JSONObject.quote(uri.getQueryParameter("binding")) + ");true;}else{false;}";
            web.evaluateJavascript(script, value -> {
                if (!"true".equals(value)) load(url);
            });
        } else {
            load(url);
        }
    }

    private final class PageClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            AppShell.Response response = appShell().intercept(
                    request.getMethod(), request.getUrl().toString());
            if (response == null) return null;
            Map<String, String> headers = new HashMap<>();
            // Served shell responses are never cached and must not be content-sniffed.
            headers.put("Cache-Control", "no-store");
            headers.put("X-Content-Type-Options", "nosniff");
            return new WebResourceResponse(response.mimeType, response.encoding,
                    response.status, response.reason, headers, response.data);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            String safeUrl = AppShell.canonicalNavigationUrl(url);
            if (safeUrl != null) {
                if (request.isForMainFrame() && !safeUrl.equals(url)) {
                    load(safeUrl);
                    return true;
                }
                return false;
            }
            if (request.isForMainFrame() && request.hasGesture()) openExternal(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            // Pending file and media callbacks from the previous page are answered before the new
            // page starts.
            cancelFileRequest();
            cancelMediaRequest();
            clearTimeout();
            if (!SitePolicy.isTrusted(url)) {
                view.stopLoading();
                showError("Этот адрес не относится к Pixel Night.");
                return;
            }
            String safeUrl = AppShell.canonicalNavigationUrl(url);
            // A trusted URL with no canonical form compares unequal here, so load falls back to
            // the home URL.
            if (!url.equals(safeUrl)) {
                view.stopLoading();
                load(safeUrl);
                return;
            }
            lastSafeUrl = url;
            pageFailed = false;
            errorPanel.setVisibility(View.GONE);
            web.setVisibility(View.VISIBLE);
            // Captured in the timeout so only this navigation's timer can show the error.
            long current = ++navigation;
            loadTimeout = () -> {
                if (navigation == current && web != null && web.getProgress() < 100) {
                    web.stopLoading();
                    showError("Не удалось загрузить сайт. Проверьте интернет и попробуйте снова.");
                }
            };
            // After 30 seconds without a visible commit or finish, a load still below 100 percent
            // is stopped and reported.
            handler.postDelayed(loadTimeout, 30_000L);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            // The timeout only covers the period before the first frame is visible.
            clearTimeout();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            clearTimeout();
            CookieManager.getInstance().flush();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Subresource failures are ignored; only a main-frame error replaces the page.
            if (request.isForMainFrame()) {
                showError("Не удалось открыть Pixel Night. Проверьте подключение к интернету и повторите попытку.");
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                        WebResourceResponse response) {
            // Only main-frame 4xx and 5xx responses show the error panel.
            if (request.isForMainFrame() && response.getStatusCode() >= 400) {
                showError("Сайт временно недоступен. Попробуйте зайти немного позже.");
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler sslHandler, SslError error) {
            // Every certificate error cancels the load.
            sslHandler.cancel();
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (calls != null) {
                calls.destroy();
                calls = null;
            }
            if (push != null) {
                push.destroy();
                push = null;
            }
            cancelFileRequest();
            cancelMediaRequest();
            // The dead renderer never answers a pending back script, so back must not wait on it.
            backPending = false;
            root.removeView(view);
            view.destroy();
            web = null;
            showError("Экран приложения был перезапущен системой. Нажмите «Попробовать снова».");
            return true;
        }
    }

    private final class PageChrome extends WebChromeClient {
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Only one or two resources from a page and origin accepted by SitePolicy.isTrusted
            // are considered; any resource other than audio or video capture denies the whole
            // request.
            String[] sources = request.getResources();
            if (stopped || !trustedPage() || !SitePolicy.isTrusted(request.getOrigin().toString())
                    || sources.length < 1 || sources.length > 2) {
                request.deny();
                return;
            }
            ArrayList<String> androidPermissions = new ArrayList<>();
            for (String source : sources) {
                String androidPermission;
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(source)) {
                    androidPermission = Manifest.permission.RECORD_AUDIO;
                } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(source)) {
                    androidPermission = Manifest.permission.CAMERA;
                } else {
                    request.deny();
                    return;
                }
                if (checkSelfPermission(androidPermission) != PackageManager.PERMISSION_GRANTED) {
                    androidPermissions.add(androidPermission);
                }
            }
            // A newer request replaces and denies any parked one.
            cancelMediaRequest();
            // When all needed permissions are already held, the request is granted without a
            // dialog.
            if (androidPermissions.isEmpty()) {
                request.grant(sources);
                return;
            }
            mediaRequest = request;
            requestPermissions(androidPermissions.toArray(new String[0]), MEDIA_PERMISSION);
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            // Drops the parked request if the WebView withdraws it, so it is not answered later.
            if (mediaRequest == request) mediaRequest = null;
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                         FileChooserParams params) {
            // Only open and multi-open modes are served; save mode or an untrusted page gets an
            // immediate cancel.
            cancelFileRequest();
            if (!trustedPage() || (params.getMode() != FileChooserParams.MODE_OPEN
                    && params.getMode() != FileChooserParams.MODE_OPEN_MULTIPLE)) {
                callback.onReceiveValue(null);
                return true;
            }
            fileCallback = callback;
            LinkedHashSet<String> acceptedTypes = new LinkedHashSet<>();
            // Accept values may be comma lists; each is lowercased and kept only if it is a MIME
            // type, and ".mov" maps to video/quicktime, e.g. "IMAGE/PNG, .mov, .pdf" yields
            // image/png and video/quicktime.
            for (String rawType : params.getAcceptTypes()) {
                for (String value : rawType.split(",")) {
                    String mimeType = value.trim().toLowerCase(Locale.ROOT);
                    if (mimeType.matches("(?:image|video|audio|application|text)/[a-z0-9.+*_-]+")) {
                        acceptedTypes.add(mimeType);
                    }
                    if (mimeType.equals(".mov")) acceptedTypes.add("video/quicktime");
                }
            }
            Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*");
            if (!acceptedTypes.isEmpty()) {
                picker.putExtra(Intent.EXTRA_MIME_TYPES, acceptedTypes.toArray(new String[0]));
            }
            picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                    params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
            picker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivityForResult(picker, PICK_FILE);
            } catch (ActivityNotFoundException ignored) {
                // Without a document picker the pending callback is answered with null.
                cancelFileRequest();
                Toast.makeText(MainActivity.this, "Не удалось открыть выбор файлов.",
                        Toast.LENGTH_LONG).show();
            }
            return true;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one fullscreen view at a time, and only for a page passing trustedPage();
            // otherwise the WebView is told it was hidden at once.
            if (fullscreenView != null || !trustedPage()) {
                callback.onCustomViewHidden();
                return;
            }
            fullscreenView = view;
            fullscreenCallback = callback;
            web.setVisibility(View.INVISIBLE);
            root.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void onHideCustomView() {
            endFullscreen();
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Alerts from other URLs or from a failed page are cancelled without UI; dismissing
            // the dialog also cancels the result, so the page is never left blocked.
            if (!SitePolicy.isTrusted(url) || !trustedPage()) {
                result.cancel();
                return true;
            }
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Pixel Night")
                    .setMessage(message)
                    .setPositiveButton("\u041e\u041a", (dialog, which) -> result.confirm())
                    .setOnCancelListener(dialog -> result.cancel())
                    .show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            // Confirm follows the same gating as alerts; the negative button and dismissal both
            // cancel, giving the page false.
            if (!SitePolicy.isTrusted(url) || !trustedPage()) {
                result.cancel();
                return true;
            }
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Pixel Night")
                    .setMessage(message)
                    .setPositiveButton("Подтвердить", (dialog, which) -> result.confirm())
                    .setNegativeButton("Отмена", (dialog, which) -> result.cancel())
                    .setOnCancelListener(dialog -> result.cancel())
                    .show();
            return true;
        }
    }
}
