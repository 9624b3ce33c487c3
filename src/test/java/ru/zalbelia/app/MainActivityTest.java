/*
 * Checks what MainActivity loads from its launching or new intent, and how its WebViewClient
 * answers page routes. A launcher start loads HOME. A VIEW intent whose push link has the expected
 * form loads as given, and any other link loads HOME. On a page that is already running, a push
 * link is first offered to the page's PixelPush script, and the link is loaded only if the page
 * replies "false".
 */
package ru.zalbelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.IOException;

import org.junit.Test;

public class MainActivityTest extends AppRun {
    @Test
    public void launchLoadsHomeAndTheShellAnswersPageRoutes() throws IOException {
        launch();
        assertEquals(HOME, loaded());
        assertNull(error());
        // A route under HOME is answered from the bundled shell with the app's title and
        // Cache-Control no-store.
        WebResourceResponse page = client().shouldInterceptRequest(web(), request(HOME + "chats/abc42", true, false));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes()).contains("<title>Pixel Night</title>"));
        assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
        // Not in the bundled list, and not the site: both go to the network.
        assertNull(client().shouldInterceptRequest(web(), request(HOME + "assets/app.js", false, false)));
        assertNull(client().shouldInterceptRequest(web(), request("https://other.example/", true, false)));
    }

    @Test
    public void pushLinkFromTheLaunchingIntentIsLoaded() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(PUSH_LINK)));
        assertEquals(PUSH_LINK, loaded());
    }

    @Test
    public void malformedPushLinksLoadHome() {
        // These links fall back to HOME: an upper-case key, a binding one character too long, and
        // the right query on another host.
        for (String link : new String[]{HOME + "?push=" + KEY.toUpperCase() + "&binding=" + BINDING,
                HOME + "?push=" + KEY + "&binding=" + BINDING + "0", "https://other.example/?push=" + KEY + "&binding=" + BINDING}) {
            launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            assertEquals(link, HOME, loaded());
        }
    }

    @Test
    public void pushLinkOnALivePageGoesToThePageThenFallsBackToALoad() {
        launch();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(PUSH_LINK)));
        // The key and binding are put into the script as double-quoted strings; the script
        // evaluates to true when PixelPush exists and opens the link, else to false.
        assertEquals("if(window.PixelPush){window.PixelPush.open(\"" + KEY + "\",\"" + BINDING + "\");true;}else{false;}",
                shadowOf(web()).getLastEvaluatedJavascript());
        // "true" means the page handled the link, so no load happens and HOME stays loaded.
        shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(HOME, loaded());
        // "false" makes the activity load the push link itself.
        shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(PUSH_LINK, loaded());
    }
}
