package com.obrovio.quietbrowser;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The origin of an HTTPS address, written as a page's location.origin writes it, so the vault can
 * compare it with the origin that its page script reports.
 */
final class LoginOrigin {
    /**
     * Gives "https://host" or "https://host:port" with the host in lower case and the default
     * port left out, and null for anything that is not an https URL with a host.
     */
    static String of(String url) {
        if (url == null) return null;
        // android.net.Uri, as the app's other code parses addresses: java.net.URI refuses some
        // that WebView reports, such as a "|" in the query or an underscore in the host.
        Uri uri = Uri.parse(url);
        if (!"https".equalsIgnoreCase(uri.getScheme()) || TextUtils.isEmpty(uri.getHost())) return null;
        int port = uri.getPort();
        return "https://" + uri.getHost().toLowerCase(Locale.ROOT) + (port == -1 || port == 443 ? "" : ":" + port);
    }
}
