/*
 * Turns imported text into a Result that holds a list of {title, url} pairs, optional settings and
 * a count of rejected entries. Text starting with "{" or "[" is parsed as JSON; an object whose
 * format is "quiet-browser-backup" supplies settings and a "bookmarks" array, and any other JSON
 * is walked recursively. Any other text is scanned for anchor tags. Every candidate goes through
 * add, which enforces MAX and keeps only http/https URLs with an authority. parse throws when
 * neither a bookmark nor settings were found.
 */
package com.obrovio.quietbrowser;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class BookmarkImporter {
    static final int MAX = 5000;

    static final class Result {
        final ArrayList<String[]> bookmarks = new ArrayList<>();
        JSONObject settings;
        int skipped = 0;
        boolean ownBackup = false;
    }

    static Result parse(String raw) throws Exception {
        String text = raw.trim();
        // trim does not remove U+FEFF, so a leading byte-order mark is cut off by hand and the
        // rest is trimmed again.
        if (text.startsWith("\uFEFF")) text = text.substring(1).trim();
        Result result = new Result();
        if (text.startsWith("{") || text.startsWith("[")) {
            // The JSON constructors throw on malformed text, and that exception propagates out of
            // parse.
            Object root = text.startsWith("{") ? new JSONObject(text) : new JSONArray(text);
            if (root instanceof JSONObject && "quiet-browser-backup".equals(((JSONObject) root).optString("format"))) {
                JSONObject object = (JSONObject) root;
                // A missing version counts as 1; any other number aborts the whole import.
                if (object.optInt("version", 1) != 1) throw new IOException("This backup version is not supported.");
                result.ownBackup = true;
                result.settings = object.optJSONObject("settings");
                walk(object.optJSONArray("bookmarks"), result, 0);
            } else walk(root, result, 0);
        } else {
            // HTML export: href may be double-quoted, single-quoted or bare; group 4 is the link text
            Matcher matcher = Pattern.compile(
                "<a\\b[^>]*\\bhref\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))[^>]*>(.*?)</a\\s*>",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text);
            // Tags inside the link text are removed before entities are decoded, so an encoded
            // "&lt;b&gt;" stays visible text.
            while (matcher.find()) add(result, decode(matcher.group(4).replaceAll("<[^>]*>", "")),
                decode(matcher.group(1) != null ? matcher.group(1) : matcher.group(2) != null
                    ? matcher.group(2) : matcher.group(3)));
        }
        // A backup holding only settings and no bookmarks still succeeds.
        if (result.bookmarks.isEmpty() && result.settings == null)
            throw new IOException("No supported bookmarks found. Select a Chrome, Firefox or Edge HTML/JSON "
                + "bookmark export, or a Quiet Browser backup.");
        return result;
    }

    static void walk(Object node, Result result, int depth) throws Exception {
        // depth grows by one per array and per nested object, so object, then children array, then
        // child object gives 0, 1, 2; past 32 the subtree is ignored.
        if (node == null || depth > 32 || result.bookmarks.size() >= MAX) return;
        if (node instanceof JSONArray) for (int i = 0; i < ((JSONArray) node).length() && result.bookmarks.size() < MAX; i++)
            walk(((JSONArray) node).opt(i), result, depth + 1);
        else if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            // "url" wins over "uri"; a node without either adds nothing but its children and roots
            // are still walked.
            String url = object.optString("url", object.optString("uri", ""));
            // The title falls back to "name" and then to the URL itself.
            if (!url.isEmpty()) add(result, object.optString("title", object.optString("name", url)), url);
            if (object.optJSONArray("children") != null) walk(object.optJSONArray("children"), result, depth + 1);
            JSONObject roots = object.optJSONObject("roots");
            // Every value under "roots" is walked whatever its key.
            if (roots != null) for (Iterator<String> keys = roots.keys(); keys.hasNext();)
                walk(roots.opt(keys.next()), result, depth + 1);
        }
    }

    static void add(Result result, String title, String url) {
        // The HTML loop keeps calling add after the cap, so each extra link raises skipped.
        if (result.bookmarks.size() >= MAX) { result.skipped++; return; }
        String cleanUrl = url.trim();
        try {
            // The URI constructor throws on illegal characters, and the catch below counts that
            // entry as skipped.
            URI uri = new URI(cleanUrl);
            String scheme = uri.getScheme();
            if ((!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
                || uri.getRawAuthority() == null || uri.getRawAuthority().isEmpty()) result.skipped++;
            else result.bookmarks.add(new String[] { title == null || title.trim().isEmpty() ? cleanUrl : title.trim(), cleanUrl });
        } catch (Exception ignored) { result.skipped++; }
    }

    /**
     * Decodes numeric entities and the six named ones listed; any other name, such as "&copy;", is
     * left unmatched and kept as written.
     */
    static String decode(String text) {
        Matcher matcher = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|amp|quot|apos|lt|gt|nbsp);").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String code = matcher.group(1), value = matcher.group();
            try {
                // An out-of-range code point such as &#x110000; or an overflowing number throws,
                // is caught, and the entity text stays unchanged.
                if (code.startsWith("#")) value = new String(Character.toChars(code.startsWith("#x")
                    ? Integer.parseInt(code.substring(2), 16) : Integer.parseInt(code.substring(1))));
                else switch (code) {
                    case "amp": value = "&"; break;
                    case "quot": value = "\""; break;
                    case "apos": value = "'"; break;
                    case "lt": value = "<"; break;
                    case "gt": value = ">"; break;
                    case "nbsp": value = " "; break;
                }
            } catch (Exception ignored) {}
            // quoteReplacement stops a decoded "$" or "\", as from "&#36;", being read as a group
            // reference by appendReplacement.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
