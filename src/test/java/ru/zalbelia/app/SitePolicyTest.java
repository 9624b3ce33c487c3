/*
 * Checks SitePolicy's two URL predicates against lists of accepted and refused URLs, labelling
 * each assertion with its URL so that a failure names it.
 */
package ru.zalbelia.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SitePolicyTest {
    /**
     * Trusted means https to the site's host in any case, or its www subdomain, with port 443 if a
     * port is given; user info, other ports, lookalike hosts, spaces and scheme-less text are
     * refused.
     */
    @Test
    public void trustsOnlyTheSiteOverHttpsOnItsOwnPort() {
        for (String url : new String[]{"https://messenger.example/", "https://MESSENGER.example:443/chats/abc",
                "https://www.messenger.example/?a=1"}) assertTrue(url, SitePolicy.isTrusted(url));
        for (String url : new String[]{null, "http://messenger.example/", "https://messenger.example:8443/",
                "https://user@messenger.example/", "https://messenger.example.evil/", "https://evil/messenger.example",
                "https://messenger.example/ bad", "messenger.example"}) assertFalse(url, SitePolicy.isTrusted(url));
    }

    /**
     * External opening takes http or https with a host and no user info, and mailto or tel with
     * something after the colon.
     */
    @Test
    public void opensExternallyOnlyWebLinksWithAHostAndMailOrPhoneWithATarget() {
        for (String url : new String[]{"https://other.example/a", "http://other.example", "mailto:a@b.example", "tel:+100"})
            assertTrue(url, SitePolicy.canOpenExternally(url));
        for (String url : new String[]{null, "tel:", "javascript:alert(1)", "intent://x#Intent;end", "file:///etc/hosts",
                "https://user:pw@other.example/", "https:///path", "content://x/y", "bad url"})
            assertFalse(url, SitePolicy.canOpenExternally(url));
    }
}
