/*
 * Maps an engine name to a query URL; any name other than the three listed falls back to Qwant,
 * which also gets &t=web.
 */
package com.obrovio.quietbrowser;

import java.net.URLEncoder;

final class SearchEngine {
    static String base(String name) {
        if (name.equals("DuckDuckGo")) return "https://duckduckgo.com/";
        if (name.equals("Google")) return "https://www.google.com/search";
        if (name.equals("Bing")) return "https://www.bing.com/search";
        return "https://www.qwant.com/";
    }

    static String url(String name, String query) {
        try {
            // URLEncoder turns spaces into plus signs, so Google with "a b" gets ?q=a+b.
            return base(name) + "?q=" + URLEncoder.encode(query, "UTF-8")
                    + (name.equals("DuckDuckGo") || name.equals("Google")
                    || name.equals("Bing") ? "" : "&t=web");
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
