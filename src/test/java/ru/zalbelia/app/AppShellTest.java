/*
 * Checks AppShell's URL rules and request answers without starting Android. It covers the static
 * canonicalNavigationUrl and isEntryUrl, the constructor's checks on the bundled file list, and
 * intercept on a shell built from four listed names. The reader lambda returns each name's own
 * bytes as the file body and throws for gone.css. That lets a test tell a listed but unreadable
 * file (404) from an unlisted one (null).
 */
package ru.zalbelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static ru.zalbelia.app.AppRun.SITE;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.util.List;

import org.junit.Test;

public class AppShellTest {
    private final AppShell shell = new AppShell(List.of("index.html", "assets/app.js", "assets/logo.png", "assets/gone.css"),
            name -> {
                // gone.css is listed but cannot be read, which intercept is expected to turn into
                // a 404 rather than a null.
                if (name.endsWith("gone.css")) throw new FileNotFoundException(name);
                // Because the body is the requested name, a page route's body shows which file
                // served it: app-shell/index.html.
                return new ByteArrayInputStream(name.getBytes());
            });

    @Test
    public void foldsTheWwwHostOntoTheBareHost() {
        // Upper-case WWW and the default port 443 fold away, while the path, query and fragment
        // are kept unchanged.
        assertEquals(SITE + "/chats/abc?x=1#top", AppShell.canonicalNavigationUrl("https://WWW.messenger.example:443/chats/abc?x=1#top"));
        // An empty path becomes "/".
        assertEquals(SITE + "/", AppShell.canonicalNavigationUrl("https://www.messenger.example"));
        assertEquals(SITE + "/a%20b", AppShell.canonicalNavigationUrl(SITE + "/a%20b"));
        // Plain http or a foreign host gives null, even for the www form.
        assertNull(AppShell.canonicalNavigationUrl("http://www.messenger.example/"));
        assertNull(AppShell.canonicalNavigationUrl("https://other.example/"));
    }

    @Test
    public void entryUrlsAreThePageRoutes() {
        // The empty path, index.html and these route shapes pass. "/ab", the encoded "%41bc", a
        // doubled slash, "/friends/all", "/chats/ab" and an asset path are rejected.
        for (String path : new String[]{"", "/", "/index.html", "/abc", "/abc/", "/friends/online/", "/communities/"
                + "0123456789abcdef".repeat(2) + "/members", "/settings/privacy", "/games/snake"})
            assertTrue(path, AppShell.isEntryUrl(SITE + path));
        assertTrue(AppShell.isEntryUrl("https://www.messenger.example/chats/abc"));
        for (String path : new String[]{"/ab", "/friends/all", "/%41bc", "/abc//", "/chats/ab", "/assets/app.js"})
            assertFalse(path, AppShell.isEntryUrl(SITE + path));
        assertFalse(AppShell.isEntryUrl("https://other.example/"));
    }

    @Test
    public void oneBadEntryOrNoIndexRejectsTheWholeList() {
        // Any one of these beside index.html rejects the whole list: a parent step, an empty
        // segment, a dot-file, an .exe, a top-level non-index file and a space.
        for (String bad : new String[]{"../index.html", "assets//a.js", "assets/.a.js", "assets/a.exe", "app.js", "assets/a b.js"})
            assertThrows(bad, IllegalArgumentException.class, () -> new AppShell(List.of("index.html", bad), name -> null));
        // Without index.html, or with no list at all, the constructor throws too.
        assertThrows(IllegalArgumentException.class, () -> new AppShell(List.of("assets/app.js"), name -> null));
        assertThrows(IllegalArgumentException.class, () -> new AppShell(null, name -> null));
    }

    @Test
    public void answersRoutesWithIndexAndListedFilesByName() throws Exception {
        // An explicit :443 still matches, and a route is answered with index.html as text/html 200
        // UTF-8.
        AppShell.Response page = shell.intercept("GET", SITE + ":443/profile/abc");
        assertEquals("text/html 200 UTF-8 app-shell/index.html", page.mimeType + " " + page.status + " " + page.encoding
                + " " + new String(page.data.readAllBytes()));
        AppShell.Response script = shell.intercept("GET", SITE + "/assets/app.js");
        assertEquals("application/javascript UTF-8", script.mimeType + " " + script.encoding);
        AppShell.Response image = shell.intercept("GET", SITE + "/assets/logo.png");
        assertEquals("image/png", image.mimeType);
        // Images carry no encoding; HTML and script carry UTF-8.
        assertNull(image.encoding);
        assertEquals(404, shell.intercept("GET", SITE + "/assets/gone.css").status);
        // Unlisted assets, the www host, http, user info and another port all give null, which
        // leaves the request to the WebView.
        for (String url : new String[]{SITE + "/assets/other.js", "https://www.messenger.example/", "http://messenger.example/",
                "https://user@messenger.example/", SITE + ":8443/"}) assertNull(url, shell.intercept("GET", url));
        // Only GET is answered.
        assertNull(shell.intercept("POST", SITE + "/"));
    }

    @Test
    public void withoutAListPageRoutesGet503() {
        // The unavailable shell answers page routes with 503 text/plain, and gives null for asset
        // paths.
        AppShell.Response failure = AppShell.unavailable().intercept("GET", SITE + "/chats/abc");
        assertEquals(503, failure.status);
        assertEquals("text/plain", failure.mimeType);
        assertNull(AppShell.unavailable().intercept("GET", SITE + "/assets/app.js"));
    }
}
