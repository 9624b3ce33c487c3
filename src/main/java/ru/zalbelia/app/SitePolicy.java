/*
 * URL checks shared by the app: isTrusted decides which page URLs may use the push bridge and
 * which saved origin api may call, and canOpenExternally accepts links by scheme. Null or
 * unparsable input is rejected by both.
 */
package ru.zalbelia.app;

import java.net.URI;
import java.util.Locale;

public final class SitePolicy {
    public static final String HOME = "https://messenger.example/";

    private SitePolicy() {
    }

    /**
     * Requires https, no user info, no port or port 443, and one of the two site hosts compared
     * case-insensitively; so an https URL on the site's host with ":443" passes, while the same
     * URL with port 8443 or http fails.
     */
    public static boolean isTrusted(String value) {
        if (value == null) return false;
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            return "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getRawUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && host != null
                    && ("messenger.example".equalsIgnoreCase(host)
                    || "www.messenger.example".equalsIgnoreCase(host));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * http and https links need a host and no user info; mailto and tel need something after the
     * colon, so "tel:" fails. Every other scheme is rejected.
     */
    public static boolean canOpenExternally(String value) {
        if (value == null) return false;
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if ("https".equals(scheme) || "http".equals(scheme)) {
                return uri.getHost() != null && uri.getRawUserInfo() == null;
            }
            return ("mailto".equals(scheme) || "tel".equals(scheme))
                    && !uri.getRawSchemeSpecificPart().isEmpty();
        } catch (Exception ignored) {
            return false;
        }
    }
}
