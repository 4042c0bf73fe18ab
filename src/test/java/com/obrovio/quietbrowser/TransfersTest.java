/*
 * Robolectric tests of the "Import & export" dialog: its neutral button exports a backup to a
 * chosen file, and its positive button imports a file chosen through reply(). Imports show a
 * review dialog that ok() accepts. Each test works on the activity started in the field
 * initializer, which JUnit builds anew for every test, with files from a TemporaryFolder. The
 * tests check the backup JSON, the favorites list from entries("bookmarks") and the stored
 * preferences.
 */
package com.obrovio.quietbrowser;

import static com.obrovio.quietbrowser.App.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 16: export a backup, import bookmark exports and backups with a review. */
@RunWith(RobolectricTestRunner.class)
public class TransfersTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    MainActivity activity = start();

    /**
     * Opens the dialog, presses the given button and answers the file request it raises with the
     * file's URI; both export and import go through this.
     */
    void answer(int button, File file) {
        menu(activity, "Import & export");
        button(button);
        reply(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    void importing(String content) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        answer(DialogInterface.BUTTON_POSITIVE, file);
        // Waits until a dialog other than the "Reading import" progress one is showing, which is
        // either the review or an error message.
        await(() -> alert().isShowing() && !"Reading import".equals(title()));
    }

    @Test public void exportWritesFavoritesSettingsAndSiteControls() throws Exception {
        load(activity.current, "https://saved.example/");
        activity.performMenuAction(3);
        activity.prefs.edit().putInt("textZoom", 120).putBoolean("off:loud.example", true)
                .putString("rules:ads.example", "[\"div.ad\"]").putString("searchEngine", "Bing").apply();
        File file = folder.newFile();
        answer(DialogInterface.BUTTON_NEUTRAL, file);
        await(() -> "Backup saved".equals(title()));
        JSONObject backup = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("quiet-browser-backup", backup.getString("format"));
        assertEquals("https://saved.example/", backup.getJSONArray("bookmarks").getJSONObject(0).getString("url"));
        JSONObject settings = backup.getJSONObject("settings");
        assertEquals(120, settings.getInt("textZoom"));
        assertEquals("Bing", settings.getJSONObject("advanced").getString("searchEngine"));
        // Sites come out sorted by host. Only rules were stored for ads.example, and it appears
        // with quiet true. The off: flag set for loud.example appears as quiet false with an empty
        // rules list.
        assertEquals("[{\"host\":\"ads.example\",\"quiet\":true,\"rules\":[\"div.ad\"]},{\"host\":\"loud.example\",\"quiet\":false,\"rules\":[]}]",
                settings.getJSONArray("sites").toString());
    }

    @Test public void browserExportsAreReviewedThenAddedWithoutDuplicates() throws Exception {
        load(activity.current, "https://kept.example/");
        activity.performMenuAction(3);
        importing("<!DOCTYPE NETSCAPE-Bookmark-file-1><DL><DT><A HREF=\"https://kept.example/\">Kept</A>"
                + "<DT><A HREF=\"https://new.example/\" ADD_DATE=\"1\">New &amp; shiny</A><DT><A HREF=\"javascript:void(0)\">Script</A></DL>");
        assertEquals("Review import", title());
        assertTrue(message().startsWith("1 new favorites\n1 duplicates skipped\n1 unsupported or over-limit entries skipped"));
        ok();
        assertEquals("Import complete", title());
        JSONArray favorites = activity.entries("bookmarks");
        assertEquals(2, favorites.length());
        // The new favorite follows the existing one, with the entity decoded to "&".
        assertEquals("New & shiny", favorites.getJSONObject(1).getString("title"));
        // A JSON bookmark tree under roots is also accepted and adds one more favorite, for three
        // in all.
        importing("{\"roots\":{\"bookmark_bar\":{\"children\":[{\"name\":\"Json\",\"url\":\"https://json.example/\"}]}}}");
        ok();
        assertEquals(3, activity.entries("bookmarks").length());
        importing("<html><body>No links here</body></html>");
        assertTrue(message().startsWith("No supported bookmarks found."));
    }

    @Test public void backupsRestoreSettingsWithinTheirFilters() throws Exception {
        // The rule list starts with a 1000-character string and the number 7, then 101 short
        // rules. Only 100 strings are kept, starting at r0, so the long string and the number are
        // both dropped.
        JSONArray rules = new JSONArray().put("x".repeat(1000)).put(7);
        for (int i = 0; i < 101; i++) rules.put("r" + i);
        JSONObject backup = new JSONObject().put("format", "quiet-browser-backup").put("version", 1)
                .put("bookmarks", new JSONArray().put(new JSONObject().put("title", "B").put("url", "https://b.example/")))
                .put("settings", new JSONObject().put("textZoom", 300)
                        .put("advanced", new JSONObject().put("searchEngine", "Bing").put("javascript", false).put("images", "false"))
                        .put("sites", new JSONArray().put(new JSONObject().put("host", "Ads.Example").put("quiet", false).put("rules", rules))
                                .put(new JSONObject().put("host", "bad host/").put("quiet", false))));
        importing(backup.toString());
        assertTrue(message().contains("Quiet Browser settings will also be restored"));
        ok();
        assertTrue(message().contains("1 site settings restored."));
        // 300 is not kept: the stored zoom reads as 100, which is also the default passed to
        // getInt.
        assertEquals(100, activity.prefs.getInt("textZoom", 100));
        assertEquals("Bing", activity.prefs.getString("searchEngine", null));
        assertFalse(activity.prefs.getBoolean("javascript", true));
        // "images" is given as a string rather than a boolean and is not stored.
        assertFalse(activity.prefs.contains("images"));
        // The host is stored in lower case, and quiet false becomes the off: flag set to true.
        assertTrue(activity.prefs.getBoolean("off:ads.example", false));
        JSONArray stored = new JSONArray(activity.prefs.getString("rules:ads.example", null));
        assertEquals(100, stored.length());
        assertEquals("r0", stored.getString(0));
        // The host with a space and a slash is rejected, which is why only one site was counted as
        // restored.
        assertFalse(activity.prefs.getAll().keySet().stream().anyMatch(key -> key.contains("bad host")));
        // The same backup with version 2 is refused as a whole.
        importing(backup.put("version", 2).toString());
        assertTrue(message().contains("This backup version is not supported."));
    }

    @Test public void privateSessionsRefuseImportAndExport() {
        MainActivity privateSession = Robolectric.buildActivity(PrivateActivity.class).setup().get();
        menu(privateSession, "Import & export");
        assertEquals("Return to regular browsing to import or export favorites and settings.", message());
    }
}
