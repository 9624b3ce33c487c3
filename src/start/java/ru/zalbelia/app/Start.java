/*
 * The app's start here: runs MainActivity under Robolectric, its host, from a launcher intent, or
 * from a VIEW intent when -Dstart.url names a URL, with the site's stand-in listening, and prints
 * what the screen holds. It joins the app as the tests' AppRun does. Run through surefire (see
 * README), which gives it the host's settings; it is not one of the tests.
 */
package ru.zalbelia.app;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import org.junit.Test;

import ru.zalbelia.app.stubs.SiteServer;

public class Start extends AppRun {
    @Test
    public void start() throws Exception {
        SiteServer.start();
        String given = System.getProperty("start.url", "");
        Intent intent = given.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(given));
        launch(intent);
        String url = loaded();
        System.out.println("intent: " + intent.getAction() + (given.isEmpty() ? "" : " " + given));
        System.out.println("loaded: " + url);
        System.out.println("error panel: " + (error() == null ? "hidden" : "shown: " + error()));
        WebResourceResponse answer = client().shouldInterceptRequest(web(), request(url, true, false));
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
