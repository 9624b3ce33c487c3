/*
 * The app's start here: runs MainActivity under Robolectric, its host, from a launcher intent, or
 * from a VIEW intent when -Dstart.url names a URL, with the site's stand-in listening, and prints
 * what the screen holds. Run through surefire (see README), which gives it the host's settings; it
 * is not one of the tests.
 */
package ru.zalbelia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ru.zalbelia.app.stubs.Host;
import ru.zalbelia.app.stubs.PageRequest;
import ru.zalbelia.app.stubs.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host.start(RuntimeEnvironment.getApplication());
        SiteServer.start();
        String given = System.getProperty("start.url", "");
        Intent intent = given.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(given));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        ViewGroup root = activity.findViewById(android.R.id.content);
        ViewGroup content = (ViewGroup) root.getChildAt(0);
        WebView web = (WebView) content.getChildAt(0);
        ViewGroup panel = (ViewGroup) content.getChildAt(1);
        String url = shadowOf(web).getLastLoadedUrl();
        System.out.println("intent: " + intent.getAction() + (given.isEmpty() ? "" : " " + given));
        System.out.println("loaded: " + url);
        System.out.println("error panel: " + (panel.getVisibility() == View.VISIBLE
                ? "shown: " + ((TextView) panel.getChildAt(1)).getText() : "hidden"));
        WebResourceResponse answer = shadowOf(web).getWebViewClient()
                .shouldInterceptRequest(web, new PageRequest(url, true, false));
        System.out.println("bundled shell: " + (answer == null ? "not answered"
                : answer.getStatusCode() + " " + answer.getMimeType() + ", " + read(answer) + " bytes"));
    }

    private static int read(WebResourceResponse answer) {
        try {
            return answer.getData().readAllBytes().length;
        } catch (java.io.IOException exception) {
            return -1;
        }
    }
}
