/*
 * Checks BookmarkImporter.parse on HTML link lists, on two JSON layouts and on its limits, reading
 * each Result through its bookmarks list of [title, url] pairs, its skipped count and its
 * ownBackup flag. No activity is started; only the Robolectric runner is needed.
 */
package com.obrovio.quietbrowser;

import static org.junit.Assert.*;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bookmark formats and limits that import rests on. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkImporterTest {
    @Test public void htmlLinksInEveryQuotingAreDecodedAndNonWebOnesSkipped() throws Exception {
        // The input starts with a byte order mark and a space, quotes hrefs in three ways, and
        // mixes entities with inline tags. The first title loses its <b> tags and decodes &amp;
        // and &#x263A;. The blank second title falls back to its URL. The third keeps "<i>" as
        // text, because the entities are decoded after tags are stripped. The mailto link and the
        // host-less "http:/path" are the two skipped.
        BookmarkImporter.Result result = BookmarkImporter.parse("\uFEFF <DL><DT><A HREF=\"https://a.example/?x=1&amp;y=2\">A &amp; <b>B</b> &#x263A;</A>"
                + "<a href='https://b.example/'>  </a><a href=https://c.example/>C &lt;i&gt;</a>"
                + "<a href=\"mailto:a@b.example\">Mail</a><a href=\"http:/path\">Bad</a></DL>");
        assertEquals(3, result.bookmarks.size());
        assertArrayEquals(new String[]{"A & B \u263A", "https://a.example/?x=1&y=2"}, result.bookmarks.get(0));
        assertArrayEquals(new String[]{"https://b.example/", "https://b.example/"}, result.bookmarks.get(1));
        assertEquals("C <i>", result.bookmarks.get(2)[0]);
        assertEquals(2, result.skipped);
        assertFalse(result.ownBackup);
    }

    @Test public void jsonExportsOfChromeAndFirefoxAreWalked() throws Exception {
        // In the nested roots layout, a folder's children are walked in order, and an entry with
        // no name takes its URL as its title.
        BookmarkImporter.Result chrome = BookmarkImporter.parse("{\"roots\":{\"bar\":{\"children\":[{\"name\":\"C\",\"url\":\"https://c.example/\"},"
                + "{\"children\":[{\"url\":\"https://deep.example/\"}]}]}}}");
        assertEquals("C", chrome.bookmarks.get(0)[0]);
        assertEquals("https://deep.example/", chrome.bookmarks.get(1)[0]);
        BookmarkImporter.Result firefox = BookmarkImporter.parse("{\"children\":[{\"title\":\"F\",\"uri\":\"https://f.example/\"}]}");
        assertArrayEquals(new String[]{"F", "https://f.example/"}, firefox.bookmarks.get(0));
    }

    @Test public void limitsDepthAndEmptyInputs() throws Exception {
        JSONArray many = new JSONArray();
        for (int i = 0; i < 5001; i++) many.put(new JSONObject().put("url", "https://e" + i + ".example/"));
        assertEquals(BookmarkImporter.MAX, BookmarkImporter.parse(many.toString()).bookmarks.size());
        StringBuilder html = new StringBuilder();
        for (int i = 0; i < 5001; i++) html.append("<a href='https://h").append(i).append(".example/'>h</a>");
        // The HTML path is capped as well: of 5001 links, exactly one is counted as skipped, and
        // the parse does not fail.
        assertEquals(1, BookmarkImporter.parse(html.toString()).skipped);
        Object deep = new JSONObject().put("url", "https://deep.example/");
        for (int i = 0; i < 33; i++) deep = new JSONArray().put(deep);
        // An array whose only link is non-web and whose other member is a bare number still makes
        // parse throw.
        assertThrows(IOException.class, () -> BookmarkImporter.parse(new JSONArray().put(new JSONObject().put("url", "ftp://x/")).put(new JSONArray().put(0)).toString()));
        final String tooDeep = deep.toString();
        assertThrows(IOException.class, () -> BookmarkImporter.parse(tooDeep));
        // The backup format marker sets ownBackup even when no bookmarks are present.
        assertTrue(BookmarkImporter.parse("{\"format\":\"quiet-browser-backup\",\"settings\":{}}").ownBackup);
    }
}
