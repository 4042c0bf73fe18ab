/*
 * Runs the import and export flow for favorites and settings. menu opens a picker to read a file
 * (request 82) or create one (request 83). selected then reads or writes that document on a single
 * background thread while a progress dialog shows, and posts results back to the UI thread. An
 * import is parsed by BookmarkImporter and summarized by preview. On confirmation, new favorites
 * and, for this browser's own backups, validated settings go into one preferences edit. close sets
 * the shared closed flag, which halts reading and makes pending UI callbacks return early.
 */
package com.obrovio.quietbrowser;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class BrowserTransfers {
    final MainActivity activity;
    /**
     * A single thread runs transfers one after another. close shuts it down with shutdownNow.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * volatile because close writes it on the UI thread while the worker loop and posted callbacks
     * read it.
     */
    volatile boolean closed = false;
    /**
     * Each call to selected replaces this with a new dialog. close dismisses only the latest one.
     */
    ProgressDialog progress;

    BrowserTransfers(MainActivity activity) { this.activity = activity; }

    void menu() {
        if (activity.privateMode()) {
            activity.textTools.error("Return to regular browsing to import or export favorites and settings.");
            return;
        }
        new AlertDialog.Builder(activity).setTitle("Import & export")
            .setMessage("Import Chrome, Firefox or Edge bookmark HTML/JSON exports. Quiet Browser backups also restore supported settings. Other browsers' settings are not imported. Folders are flattened into favorites; existing favorites are kept.")
            .setPositiveButton("Import file", (d,w)->activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), 82))
            .setNeutralButton("Export backup", (d,w)->activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json").putExtra(Intent.EXTRA_TITLE, "QuietBrowser-Backup.json").addCategory(Intent.CATEGORY_OPENABLE), 83))
            .setNegativeButton("Cancel", null).show();
    }

    void selected(int request, Uri uri) {
        progress = ProgressDialog.show(activity, request == 82 ? "Reading import" : "Saving backup", "Please wait…", true, false);
        // Builds the backup on the calling thread before handing off, so the export reflects
        // preferences at the moment of selection. For an import, content stays null and is never
        // read.
        final String content = request == 83 ? backup() : null;
        worker.execute(() -> {
            try {
                if (request == 82) {
                    final BookmarkImporter.Result result;
                    try (InputStream input = activity.getContentResolver().openInputStream(uri); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                        if (input == null) throw new IOException("File unavailable.");
                        // The size check runs before each write, with a cap of 8,388,608 bytes (8
                        // × 1024 × 1024). For example, 8,388,000 bytes already buffered plus an
                        // 8192-byte read gives 8,396,192, which throws. Checking closed per chunk
                        // lets close stop a long read.
                        byte[] buffer = new byte[8192]; int read; while ((read = input.read(buffer)) != -1) { if (closed) throw new IOException("Canceled"); if (out.size() + read > 8_388_608) throw new IOException("Import files must be smaller than 8 MB."); out.write(buffer,0,read); }
                        result = BookmarkImporter.parse(out.toString("UTF-8"));
                    }
                    // The closed check keeps the dialog and preview from appearing after close.
                    activity.runOnUiThread(() -> { if (closed) return; progress.dismiss(); preview(result); });
                } else {
                    // Mode "wt" truncates the target, so overwriting a longer existing file leaves
                    // no old bytes at the end.
                    try (OutputStream output = activity.getContentResolver().openOutputStream(uri, "wt")) {
                        if (output == null) throw new IOException("File unavailable.");
                        output.write(content.getBytes("UTF-8"));
                    }
                    activity.runOnUiThread(() -> { if (closed) return; progress.dismiss(); new AlertDialog.Builder(activity).setTitle("Backup saved")
                        .setMessage("Favorites, per-site Quiet controls, manual hiding rules and text size were exported. Cookies, passwords and browsing history are excluded.")
                        .setPositiveButton("Done", null).show(); });
                }
            } catch (Exception exception) {
                // Catches every failure, including the "Canceled" and size-limit exceptions from
                // the read loop. Their messages are shown directly, with a generic text when the
                // message is null.
                activity.runOnUiThread(() -> { if (closed) return; progress.dismiss();
                    activity.textTools.error(exception.getMessage() == null ? "The file could not be processed." : exception.getMessage()); });
            }
        });
    }

    String backup() {
        try {
            // format and version label the file as this browser's backup for the importer to
            // recognize.
            JSONObject root = new JSONObject().put("format", "quiet-browser-backup").put("version", 1).put("bookmarks", activity.entries("bookmarks"));
            JSONObject settings = new JSONObject();
            settings.put("advanced", activity.advanced.exportSettings());
            settings.put("textZoom", activity.prefs.getInt("textZoom", 100));
            JSONArray sites = new JSONArray();
            TreeSet<String> hosts = new TreeSet<>();
            // Collects hosts from both "off:" and "rules:" keys. The TreeSet merges a host that
            // has both into one entry and sorts the output. For example, "off:a.com" and
            // "rules:a.com" yield one "a.com".
            for (String key : activity.prefs.getAll().keySet()) if (key.startsWith("off:") || key.startsWith("rules:")) hosts.add(key.substring(key.indexOf(':') + 1));
            for (String host : hosts) {
                JSONObject site = new JSONObject();
                // quiet is the inverse of the stored off flag. A host with no rules key gets an
                // empty array.
                site.put("host", host).put("quiet", !activity.prefs.getBoolean("off:" + host, false)).put("rules", new JSONArray(activity.prefs.getString("rules:" + host, "[]")));
                sites.put(site);
            }
            settings.put("sites", sites); root.put("settings", settings); return root.toString(2);
        } catch (Exception e) { return "{}"; }
    }

    void preview(BookmarkImporter.Result result) {
        JSONArray existing = activity.entries("bookmarks"); HashSet<String> urls = new HashSet<>();
        for (int i = 0; i < existing.length(); i++) urls.add(existing.optJSONObject(i).optString("url"));
        ArrayList<String[]> additions = new ArrayList<>(); int overLimit = 0, duplicates = 0;
        // URLs added in this pass join urls, so repeats inside the file also count as duplicates.
        // The duplicate test comes first, so a duplicate past the limit is counted as a duplicate.
        // For example, with 498 existing favorites and 5 new unique URLs, 2 are added and 3 are
        // over the limit.
        for (String[] bookmark : result.bookmarks) if (urls.contains(bookmark[1])) duplicates++;
        else if (existing.length() + additions.size() >= 500) overLimit++; else { urls.add(bookmark[1]); additions.add(bookmark); }
        int skipped = result.skipped + overLimit;
        String summary = additions.size() + " new favorites\n" + duplicates + " duplicates skipped\n" + skipped + " unsupported or over-limit entries skipped\n\n" + (result.ownBackup && result.settings != null ? "Quiet Browser settings will also be restored: text size and per-site Quiet controls/manual hiding rules." : "Other-browser settings are not imported.") + "\n\nFolders become a single favorites list. Up to 500 favorites are supported.";
        new AlertDialog.Builder(activity).setTitle("Review import").setMessage(summary).setPositiveButton("Import", (d,w) -> {
            try {
                // Re-reads favorites when Import is pressed and appends the additions worked out
                // when the preview was built.
                JSONArray target = activity.entries("bookmarks");
                for (String[] bookmark : additions) target.put(new JSONObject().put("title", bookmark[0]).put("url", bookmark[1]));
                // All changes go through this one editor and are applied together at the end, so
                // an exception before apply writes nothing.
                SharedPreferences.Editor editor = activity.prefs.edit().putString("bookmarks", target.toString());
                int restoredSites = 0;
                if (result.ownBackup && result.settings != null) {
                    JSONObject settings = result.settings;
                    if (settings.optJSONObject("advanced") != null) BrowserSettings.importSettings(settings.getJSONObject("advanced"), editor);
                    int zoom = settings.optInt("textZoom", 100);
                    // A zoom outside 50–200 is ignored, and the current value stays.
                    if (zoom >= 50 && zoom <= 200) editor.putInt("textZoom", zoom);
                    // At most 1000 site entries are processed. Non-object entries are skipped.
                    JSONArray sites = settings.optJSONArray("sites"); if (sites != null) for (int i = 0; i < sites.length() && i < 1000; i++) {
                        JSONObject site = sites.optJSONObject(i); if (site == null) continue;
                        // Hosts are lowercased. A host is rejected if it is empty, longer than 253
                        // characters, or contains anything besides letters, digits, dots, colons
                        // and hyphens.
                        String host = site.optString("host", "").toLowerCase(Locale.ROOT); if (host.length() > 253 || !host.matches("[a-z0-9.:-]+")) continue;
                        editor.putBoolean("off:" + host, !site.optBoolean("quiet", true));
                        // Keeps at most 100 rules per site, each a string under 1000 characters.
                        // Other values are dropped.
                        JSONArray source = site.optJSONArray("rules"), clean = new JSONArray(); if (source != null) for (int ri = 0; ri < source.length() && clean.length() < 100; ri++) { Object rule = source.opt(ri); if (rule instanceof String && ((String)rule).length() < 1000) clean.put(rule); }
                        // Replaces any rules already stored for the host instead of merging with
                        // them.
                        editor.putString("rules:" + host, clean.toString()); restoredSites++;
                    }
                }
                editor.apply();
                activity.advanced.applyAll();
                // apply updates the in-memory preferences at once, so this reads the zoom just
                // imported, or the old one if it was rejected.
                for (WebView tab : activity.tabs) tab.getSettings().setTextZoom(activity.prefs.getInt("textZoom", 100));
                // A tab with no URL or on the quiet.invalid host is sent home again with home.
                String currentUrl = activity.current.getUrl(); if (currentUrl == null || activity.host(currentUrl).equals("quiet.invalid")) activity.home(activity.current);
                new AlertDialog.Builder(activity).setTitle("Import complete").setMessage(additions.size() + " favorites added.\n" + restoredSites + " site settings restored.\n\nReload open sites to apply imported Quiet controls. Restart the browser to apply an imported appearance setting.")
                    .setPositiveButton("Done", null).show();
            } catch (Exception e) { activity.textTools.error("Could not complete import. " + e.getMessage()); }
        }).setNegativeButton("Cancel", null).show();
    }

    /**
     * The flag is set before shutdownNow interrupts the worker, so callbacks already posted see
     * closed and skip their dialogs.
     */
    void close() { closed = true; if (progress != null && progress.isShowing()) progress.dismiss(); worker.shutdownNow(); }
}
