/*
 * Base for the Robolectric tests that run MainActivity. Every test first starts the host stub,
 * then launches the activity from an intent, and reaches the WebView, its clients and the error
 * panel through the activity's content view. launch must run before any other helper, because
 * root, web, panel and the shadow getters all read the activity field that launch sets. idle
 * drains the main looper so posted work has landed before assertions. post, quoted and
 * permissionResult drive the page bridge and the permission callback the way the platform would.
 */
package ru.zalbelia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import ru.zalbelia.app.stubs.Host;
import ru.zalbelia.app.stubs.PageRequest;
import ru.zalbelia.app.stubs.ShadowWebViewCompat;

/** Runs MainActivity as the app joins it, playing the WebView's own part for the tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
    static final String SITE = "https://messenger.example";
    static final String HOME = SITE + "/";
    /**
     * Sixty-four lowercase hex characters; MainActivityTest shows that an upper-cased copy makes a
     * push link fall back to HOME.
     */
    static final String KEY = "0123456789abcdef".repeat(4);
    /**
     * Forty-eight hex characters; appending one more character makes MainActivityTest's push link
     * count as malformed.
     */
    static final String BINDING = "fedcba9876543210".repeat(3);
    /**
     * The push link form the activity accepts: HOME with push and binding query parameters, in
     * that order.
     */
    static final String PUSH_LINK = HOME + "?push=" + KEY + "&binding=" + BINDING;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both stay null until launch runs, and each launch replaces them.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void host() {
        Host.start(app);
    }

    MainActivity launch(Intent intent) {
        // setClass retargets whatever intent is passed at MainActivity, so callers may give only
        // an action or data; setup carries the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup();
        activity = controller.get();
        // Drains work the activity posted during startup, such as its first load, so loaded() is
        // current when launch returns.
        idle();
        return activity;
    }

    MainActivity launch() {
        // Launcher action without the launcher category; the activity is still expected to load
        // HOME.
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    ViewGroup root() {
        // The single child of the content frame, which holds the WebView and the error panel.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    WebView web() {
        // The WebView is expected at index 0. This gives null when it is absent, as after the
        // render process is gone in PageTest.
        return root().getChildAt(0) instanceof WebView ? (WebView) root().getChildAt(0) : null;
    }

    LinearLayout panel() {
        // Takes the first LinearLayout child. Throwing makes a missing panel fail the test rather
        // than surface later as a null.
        for (int index = 0; index < root().getChildCount(); index++)
            if (root().getChildAt(index) instanceof LinearLayout) return (LinearLayout) root().getChildAt(index);
        throw new AssertionError("no error panel");
    }

    /** The error panel's text while it shows, else null. */
    String error() {
        // Child 1 holds the message; PageTest clicks children 2 and 3 as the retry and browser
        // buttons. Any visibility other than VISIBLE reads as null.
        return panel().getVisibility() == View.VISIBLE ? ((TextView) panel().getChildAt(1)).getText().toString() : null;
    }

    String loaded() {
        // The last URL passed to loadUrl on this WebView; callbacks fired by hand, such as
        // onPageStarted, do not change it.
        return shadowOf(web()).getLastLoadedUrl();
    }

    WebViewClient client() {
        return shadowOf(web()).getWebViewClient();
    }

    WebChromeClient chrome() {
        return shadowOf(web()).getWebChromeClient();
    }

    /**
     * Posts the page's message to a bridge from a main-frame origin; the message and the replies
     * so far come back with ' standing for ".
     */
    List<String> post(String bridge, String origin, String message) {
        // Tests write JSON with single quotes, so "{'id':'1'}" is sent as {"id":"1"}.
        return ShadowWebViewCompat.post(web(), bridge, origin, message.replace('\'', '"'));
    }

    static String quoted(List<String> replies) {
        // Joins replies with newlines and maps " back to ', so expected replies can be written
        // with single quotes; a null list stays null.
        return replies == null ? null : String.join("\n", replies).replace('"', '\'');
    }

    /** Answers the runtime permission prompt as the system does, with one result for each permission. */
    void permissionResult(int code, int result, String... permissions) {
        // Every permission gets the same result code.
        int[] results = new int[permissions.length];
        java.util.Arrays.fill(results, result);
        // Calls Activity's hidden dispatcher by reflection, with the name and result extras the
        // system sends, so the activity's onRequestPermissionsResult sees a real prompt answer.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, code), ReflectionHelpers.ClassParameter.from(Intent.class,
                        new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)));
    }

    static void idle() {
        // Runs only tasks that are already due; delayed work needs the clock advanced, as
        // PageTest's 30-second case does with ShadowLooper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        // Arguments are the URL, whether it is the main frame, and whether a user gesture started
        // it.
        return new PageRequest(url, mainFrame, gesture);
    }
}
