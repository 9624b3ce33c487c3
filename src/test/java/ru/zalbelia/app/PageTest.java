/*
 * Exercises MainActivity's WebView clients and lifecycle by calling their callbacks directly with
 * hand-built requests, responses, errors, permission requests and file-chooser parameters. The
 * anonymous helpers write what the app does with them into the shared answers list, so a test can
 * check the order of grants, denials, dialog results and hide callbacks. The main observations are
 * the error panel read through error(), and the shadow WebView's last loaded URL and last
 * evaluated script. Callbacks for evaluateJavascript are fired by hand to choose what the page
 * replies.
 */
package ru.zalbelia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PageTest extends AppRun {
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private final List<String> answers = new ArrayList<>();

    @Test
    public void linksStayOnTheSiteFoldOntoTheBareHostOrGoToAnExternalAppOnAGesture() {
        launch();
        // A www link is consumed with true, and the bare-host form of the same URL is loaded by
        // the activity.
        assertTrue(client().shouldOverrideUrlLoading(web(), request("https://www.messenger.example/chats/abc?x=1", true, true)));
        assertEquals(HOME + "chats/abc?x=1", loaded());
        // A bare-host page link without a gesture returns false, so the WebView carries on loading
        // it itself.
        assertFalse(client().shouldOverrideUrlLoading(web(), request(HOME + "friends/online", true, false)));
        // An off-site main-frame link with a gesture is handed to another app as a VIEW intent in
        // the BROWSABLE category.
        assertTrue(client().shouldOverrideUrlLoading(web(), request("https://other.example/a", true, true)));
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://other.example/a", external.getAction() + " " + external.getData());
        assertTrue(external.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Without a gesture, from a subframe, or with a javascript: scheme, the link is still
        // consumed, but no app is started.
        assertTrue(client().shouldOverrideUrlLoading(web(), request("https://other.example/b", true, false)));
        assertTrue(client().shouldOverrideUrlLoading(web(), request("https://other.example/c", false, true)));
        assertTrue(client().shouldOverrideUrlLoading(web(), request("javascript:alert(1)", true, true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void untrustedStartsMainFrameErrorsAndHttpFailuresShowTheErrorPanelAndSslErrorsCancel() {
        launch();
        // Starting a page on another host shows the off-site message and hides the WebView.
        client().onPageStarted(web(), "https://other.example/", null);
        assertEquals("Этот адрес не относится к Pixel Night.", error());
        assertEquals(View.INVISIBLE, web().getVisibility());
        // A www start makes the activity reload the bare-host form, and the panel hides again.
        client().onPageStarted(web(), "https://www.messenger.example/abc", null);
        assertEquals(HOME + "abc", loaded());
        assertNull(error());
        // Subresource errors, and a main-frame response with status 200, leave the panel hidden.
        client().onReceivedError(web(), request(HOME + "a.png", false, false), failure());
        client().onReceivedHttpError(web(), request(HOME + "a.png", false, false), response(500));
        client().onReceivedHttpError(web(), request(HOME, true, false), response(200));
        assertNull(error());
        // Only a main-frame HTTP error status, here 404, shows the site-unavailable message.
        client().onReceivedHttpError(web(), request(HOME, true, false), response(404));
        assertEquals("Сайт временно недоступен. Попробуйте зайти немного позже.", error());
        client().onPageStarted(web(), HOME, null);
        // A main-frame network error after a fresh start shows the could-not-open message.
        client().onReceivedError(web(), request(HOME, true, false), failure());
        assertTrue(error().startsWith("Не удалось открыть Pixel Night."));
        boolean[] cancelled = {false};
        // The handler fails the test if proceed is called, so an SSL error may only cancel.
        client().onReceivedSslError(web(), new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
            @Override public void proceed() { throw new AssertionError(); }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void aLoadStillRunningAfter30SecondsShowsTheErrorUnlessItCommitted() {
        launch();
        client().onPageStarted(web(), HOME, null);
        // A commit at 29 seconds stops the timeout; 5 more seconds pass, and the panel stays
        // hidden.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        client().onPageCommitVisible(web(), HOME);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertNull(error());
        // Two starts with no commit: 30 seconds later the load-failed message shows.
        client().onPageStarted(web(), HOME, null);
        client().onPageStarted(web(), HOME + "chats/abc", null);
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals("Не удалось загрузить сайт. Проверьте интернет и попробуйте снова.", error());
    }

    @Test
    public void retryReloadsTheLastSafeUrlRebuildingTheWebViewAfterACrashAndBrowserOpensTheSite() {
        launch();
        // The error is reported for HOME, yet retry (child 2) reloads chats/abc, the URL of the
        // last on-site page start.
        client().onPageStarted(web(), HOME + "chats/abc", null);
        client().onReceivedError(web(), request(HOME, true, false), failure());
        panel().getChildAt(2).performClick();
        assertEquals(HOME + "chats/abc", loaded());
        assertNull(error());
        // Back on a plain page, followed by a lost render process: onRenderProcessGone returns
        // true, the WebView is removed, and the panel shows the restart message.
        activity.onBackPressed();
        assertTrue(client().onRenderProcessGone(web(), null));
        assertNull(web());
        assertTrue(error().startsWith("Экран приложения был перезапущен"));
        // With no WebView, back moves the task to the back.
        activity.onBackPressed();
        assertTrue(movedToBack());
        // Retry after the crash builds a new visible WebView and loads chats/abc again.
        panel().getChildAt(2).performClick();
        assertEquals(HOME + "chats/abc", loaded());
        assertEquals(View.VISIBLE, web().getVisibility());
        // Child 3 opens HOME in another app.
        panel().getChildAt(3).performClick();
        assertEquals(Uri.parse(HOME), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void backLeavesFullscreenThenAsksThePageThenGoesBackInHistoryElseMovesTheTaskToBack() {
        launch();
        View video = new View(activity);
        // While fullscreen, back only calls the hide callback and evaluates no script.
        chrome().onShowCustomView(video, () -> answers.add("hidden"));
        activity.onBackPressed();
        assertEquals(List.of("hidden"), answers);
        assertNull(shadowOf(web()).getLastEvaluatedJavascript());
        web().loadUrl(HOME + "chats/abc/media");
        shadowOf(web()).setCanGoBack(true);
        activity.onBackPressed();
        // On a media path with history, back first asks the PixelRecorder script.
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().startsWith("(function(){if(window.PixelRecorder"));
        // A "true" reply means the page handled back, so there is no goBack.
        shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, shadowOf(web()).getGoBackInvocations());
        activity.onBackPressed();
        // A "false" reply on the media path leads to one goBack, and the task stays in front.
        shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        assertFalse(movedToBack());
        web().loadUrl(HOME + "chats/abc");
        activity.onBackPressed();
        // On chats/abc a "false" reply moves the task to the back, and goBack stays at one even
        // though canGoBack is still true.
        shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        assertTrue(movedToBack());
    }

    @Test
    public void trustedDownloadsGoToDownloadManagerUnderACleanedNameWithTheSession() {
        launch();
        CookieManager.getInstance().setCookie(HOME, "session=abc");
        shadowOf(web()).getDownloadListener().onDownloadStart(HOME + "files/1", "Agent/1",
                "attachment; filename=\"x.pdf\"; filename*=UTF-8''..%2Freport%3A%20v2+1.pdf", "application/pdf", 10);
        DownloadManager.Request request = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals(".._report_ v2+1.pdf", shadowOf(request).getTitle());
        // The destination file name is that cleaned name with a prefix ending in "-".
        assertTrue(shadowOf(request).getDestination().toString().endsWith("-.._report_ v2+1.pdf"));
        // The request carries the site's cookie from CookieManager, the page's user agent, and
        // HOME as Referer.
        assertTrue(shadowOf(request).getRequestHeaders().containsAll(List.of(Pair.create("Cookie", "session=abc"),
                Pair.create("User-Agent", "Agent/1"), Pair.create("Referer", HOME))));
        assertEquals("Файл загружается. Статус доступен в уведомлениях.", ShadowToast.getTextOfLatestToast());
        // A name that cleans to ".." becomes "download"; a 300-character name is cut to 180
        // characters.
        shadowOf(web()).getDownloadListener().onDownloadStart(HOME + "files/2", null, "attachment; filename*=UTF-8''..", null, 1);
        shadowOf(web()).getDownloadListener().onDownloadStart(HOME + "files/3", null, "attachment; filename*=UTF-8''"
                + "a".repeat(300), null, 1);
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        assertEquals("download " + "a".repeat(180), shadowOf(shadowOf(downloads).getRequest(1)).getTitle() + " "
                + shadowOf(shadowOf(downloads).getRequest(2)).getTitle());
    }

    @Test
    public void otherDownloadsAskBeforeABrowserOrAreRefused() {
        launch();
        // A javascript: URL is refused with a toast, and nothing else happens.
        shadowOf(web()).getDownloadListener().onDownloadStart("javascript:1", "Agent/1", null, null, 1);
        assertEquals("Этот файл нельзя загрузить через приложение.", ShadowToast.getTextOfLatestToast());
        // A download from another host starts nothing until the dialog's positive button is
        // clicked. It then opens as a VIEW intent, and no DownloadManager request is made.
        shadowOf(web()).getDownloadListener().onDownloadStart("https://files.other.example/a.zip", "Agent/1", null, null, 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://files.other.example/a.zip", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(0, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void fileChooserOpensThePickerWithTheAcceptedTypesAndReturnsUpToTenOtherAppsDocuments() {
        launch();
        List<Uri[]> picked = new ArrayList<>();
        // Multiple mode starts ACTION_OPEN_DOCUMENT with EXTRA_ALLOW_MULTIPLE set.
        assertTrue(chrome().onShowFileChooser(web(), picked::add, chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The entries "IMAGE/PNG, .mov, .pdf" and "text/plain" give image/png, video/quicktime and
        // text/plain; .pdf does not appear.
        assertArrayEquals(new String[]{"image/png", "video/quicktime", "text/plain"},
                picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://ru.zalbelia.app.files/own"));
        clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/a.png")));
        for (int index = 0; index < 12; index++) clip.addItem(new ClipData.Item(Uri.parse("content://docs.other/" + index)));
        Intent documents = new Intent();
        documents.setClipData(clip);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, documents);
        assertEquals(8, picked.get(0).length);
        assertEquals("content://docs.other/7", picked.get(0)[7].toString());
        chrome().onShowFileChooser(web(), picked::add, chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
        // A cancelled picker passes null to the callback.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Save mode answers null at once, without opening a picker.
        chrome().onShowFileChooser(web(), picked::add, chooser(WebChromeClient.FileChooserParams.MODE_SAVE));
        assertEquals(Arrays.asList(picked.get(0), null, null), picked);
    }

    @Test
    public void cameraAndMicrophoneAreGrantedWhenHeldElseAskedForAndCheckedAgain() {
        launch();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The microphone is already held, so the audio request is granted at once.
        chrome().onPermissionRequest(media(HOME, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        chrome().onPermissionRequest(media(HOME, PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        // For audio and video together, only the missing CAMERA permission is requested.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The prompt said yes, but the microphone alone is held: the request for both is denied.
        permissionResult(102, PackageManager.PERMISSION_GRANTED, Manifest.permission.CAMERA);
        // This video request waits for the prompt's answer.
        chrome().onPermissionRequest(media(HOME, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // With CAMERA now held, the prompt's answer grants the waiting video request.
        permissionResult(102, PackageManager.PERMISSION_GRANTED, Manifest.permission.CAMERA);
        // Another origin is denied, and so is a resource other than camera or microphone.
        chrome().onPermissionRequest(media("https://other.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        chrome().onPermissionRequest(media(HOME, PermissionRequest.RESOURCE_MIDI_SYSEX));
        assertEquals(List.of("grant " + PermissionRequest.RESOURCE_AUDIO_CAPTURE, "deny", "grant "
                + PermissionRequest.RESOURCE_VIDEO_CAPTURE, "deny", "deny"), answers);
    }

    @Test
    public void fullscreenVideoCoversTheWebViewUntilHidden() {
        launch();
        View video = new View(activity);
        chrome().onShowCustomView(video, () -> answers.add("hidden"));
        // A second fullscreen view is refused while one shows, and its callback runs at once.
        chrome().onShowCustomView(new View(activity), () -> answers.add("second refused"));
        // The fullscreen view is added to the root and covers the WebView, which turns invisible
        // until hidden.
        assertEquals(root(), video.getParent());
        assertEquals(View.INVISIBLE, web().getVisibility());
        chrome().onHideCustomView();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, web().getVisibility());
        assertEquals(List.of("second refused", "hidden"), answers);
    }

    @Test
    public void alertAndConfirmShowDialogsForTheTrustedPageOnly() {
        launch();
        // An alert from HOME shows a dialog with the page's text; its OK confirms the result.
        assertTrue(chrome().onJsAlert(web(), HOME, "Привет", result()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Привет", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JsResult declined = result();
        chrome().onJsConfirm(web(), HOME, "Удалить?", declined);
        // The negative button cancels the confirm instead of confirming it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        chrome().onJsConfirm(web(), HOME, "Удалить?", result());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JsResult foreign = result();
        // An alert from another host is cancelled without a dialog.
        chrome().onJsAlert(web(), "https://other.example/", "x", foreign);
        idle();
        // The two "true" entries are the alert's OK and the second confirm's OK.
        assertEquals(List.of("true", "true"), answers);
        assertTrue(shadowOf(declined).wasCancelled() && shadowOf(foreign).wasCancelled());
    }

    @Test
    public void pauseStopAndDestroyReleaseWhatThePageHeld() {
        launch();
        // CAMERA is not held, so this request waits for the prompt when the pause comes.
        chrome().onPermissionRequest(media(HOME, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        controller.pause();
        // Pause cancels the page's recorder and pauses the WebView, but leaves the waiting request
        // unanswered.
        assertEquals("if(window.PixelRecorder){window.PixelRecorder.cancel();}", shadowOf(web()).getLastEvaluatedJavascript());
        assertTrue(shadowOf(web()).wasOnPauseCalled());
        assertEquals(List.of(), answers);
        // Stop denies the waiting request.
        controller.stop();
        assertEquals(List.of("deny"), answers);
        android.webkit.WebView web = web();
        // Destroy destroys the WebView, detaches it from its parent and stops CallService.
        controller.destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertNull(web.getParent());
        assertEquals(CallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private boolean movedToBack() {
        // Read by reflection from the shadow's private field.
        return ReflectionHelpers.getField(shadowOf(activity), "isTaskMovedToBack");
    }

    private static WebResourceError failure() {
        return new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    private static WebResourceResponse response(int status) {
        return new WebResourceResponse("text/html", "UTF-8", status, "Status", null, null);
    }

    private JsResult result() {
        // Only a confirmed result reaches this receiver as "true"; cancellation is checked through
        // the shadow's wasCancelled.
        return new JsResult(result -> answers.add(String.valueOf(result.getResult())));
    }

    private PermissionRequest media(String origin, String... resources) {
        return new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return resources; }
            // Records the granted resources joined with commas, so a grant of several resources
            // reads as one entry.
            @Override public void grant(String[] granted) { answers.add("grant " + String.join(",", granted)); }
            @Override public void deny() { answers.add("deny"); }
        };
    }

    private static WebChromeClient.FileChooserParams chooser(int mode) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            // Mixed case and file extensions, to test how the app turns accept types into MIME
            // types.
            @Override public String[] getAcceptTypes() { return new String[]{"IMAGE/PNG, .mov, .pdf", "text/plain"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            // With no intent offered here, the picker intent the test sees is one the activity
            // builds itself.
            @Override public Intent createIntent() { return null; }
        };
    }
}
