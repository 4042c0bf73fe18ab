/*
 * Works the browser menu's rows through taps and dialog choices, then checks the results in the
 * WebView shadow, in the stored lists read back with entries, and in prefs. Lists come back as
 * JSON arrays of objects with a url field, newest first. Per-site state lives in prefs under
 * "rules:" and "off:" keys followed by the host.
 */
package com.obrovio.quietbrowser;

import static com.obrovio.quietbrowser.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 to 12: favorites, history, page tools, Quiet mode, element hiding and clearing data. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * JUnit builds a new test object for each test method, so every test gets its own activity.
     */
    MainActivity activity = start();

    @Test public void favoritesAreAddedListedOpenedShownAndCleared() throws Exception {
        // Bookmarking with no page loaded shows a message instead of saving.
        menu(activity, "Bookmark page");
        assertEquals("Open a website before adding a favorite.", message());
        load(activity.current, "https://fav.example/");
        menu(activity, "Bookmark page");
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        tap(activity, "Home");
        String home = web(activity.current).getLastLoadDataWithBaseURL().data;
        assertTrue(home.contains("href='https://fav.example/'"));
        // Once a favorite exists, the home page lists favorites in place of the default site
        // tiles.
        assertFalse(home.contains("Wikipedia"));
        tap(activity, "Bookmarks");
        // List rows read title, newline, URL; here the title shown is the URL itself.
        choose("https://fav.example/\nhttps://fav.example/");
        assertEquals("https://fav.example/", web(activity.current).getLastLoadedUrl());
        menu(activity, "Bookmarks");
        // The neutral button of the list dialog clears the whole list.
        button(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, activity.entries("bookmarks").length());
    }

    @Test public void historyIsListedOpenedAndCleared() {
        load(activity.current, "https://old.example/");
        load(activity.current, "https://new.example/");
        menu(activity, "History");
        assertEquals("https://new.example/\nhttps://new.example/", String.valueOf(shadowOf(alert()).getItems()[0]));
        choose("https://old.example/\nhttps://old.example/");
        assertEquals("https://old.example/", web(activity.current).getLastLoadedUrl());
        menu(activity, "History");
        button(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, activity.entries("history").length());
    }

    @Test public void listsKeepTheNewestEntriesUpToTheirLimit() throws Exception {
        // Worked case for the cap of 200: saving h0 to h204 keeps the newest 200, which are h204
        // down to h5. Saving h100 again moves it to the front rather than adding a copy, so the
        // length stays 200 and h5 stays last.
        for (int i = 0; i < 205; i++) activity.saveEntry("history", "t", "https://h" + i + ".example/", 200);
        activity.saveEntry("history", "again", "https://h100.example/", 200);
        JSONArray history = activity.entries("history");
        assertEquals(200, history.length());
        assertEquals("https://h100.example/", history.getJSONObject(0).getString("url"));
        assertEquals("https://h204.example/", history.getJSONObject(1).getString("url"));
        assertEquals("https://h5.example/", history.getJSONObject(199).getString("url"));
    }

    @Test public void pageToolsFindShareSwitchSiteAndTextSize() {
        load(activity.current, "https://tools.example/");
        menu(activity, "Find in page");
        ((EditText) shadowOf(alert()).getView()).setText("word");
        ok();
        assertEquals("Find results", title());
        menu(activity, "Share page");
        // Share goes out as a chooser, so the page URL is read from the wrapped EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://tools.example/", share.getStringExtra(Intent.EXTRA_TEXT));
        menu(activity, "Use desktop site");
        assertTrue(activity.current.getSettings().getUseWideViewPort());
        assertFalse(activity.current.getSettings().getUserAgentString().contains("Mobile"));
        menu(activity, "Use mobile site");
        assertFalse(activity.current.getSettings().getUseWideViewPort());
        activity.newTab(null);
        menu(activity, "Text size");
        choose("150%");
        // The tab opened before the size was chosen gets it too, because text size applies to
        // every tab.
        for (var tab : activity.tabs) assertEquals(150, tab.getSettings().getTextZoom());
    }

    @Test public void quietModeTogglesPerSiteFromMenuAndSiteControls() {
        load(activity.current, "https://site.example/");
        menu(activity, "Quiet mode for this site");
        // Quiet mode starts on for a site, so the menu row turns it off. The site controls dialog,
        // titled with the host, shows the state, and its OK button turns Quiet mode back on.
        assertFalse(activity.quiet(activity.current));
        tap(activity, "Site controls");
        assertEquals("site.example", title());
        assertTrue(message().contains("Quiet mode: Off"));
        ok();
        assertTrue(activity.quiet(activity.current));
    }

    @Test public void pickedElementsAreStoredPerHostAndReset() throws Exception {
        load(activity.current, "https://ads.example/");
        menu(activity, "Hide embedded elements");
        choose("Tap an element to hide");
        // The app asks for the pick after a delay. A null answer means nothing is picked yet, so
        // it asks again. A selector string is saved as a JSON array under the host's rules key.
        assertTrue(web(activity.current).getLastEvaluatedJavascript().contains("window.__quietPicked=null"));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        answer(activity.current, "null");
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        answer(activity.current, "\"div:nth-of-type(2)\"");
        assertEquals("[\"div:nth-of-type(2)\"]", activity.prefs.getString("rules:ads.example", null));
        menu(activity, "Hide embedded elements");
        choose("Reset manual hiding for this site");
        assertNull(activity.prefs.getString("rules:ads.example", null));

        // With 100 rules already stored, a further pick is not added.
        JSONArray full = new JSONArray();
        for (int i = 0; i < 100; i++) full.put("p" + i);
        activity.prefs.edit().putString("rules:ads.example", full.toString()).apply();
        menu(activity, "Hide embedded elements");
        choose("Tap an element to hide");
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        answer(activity.current, "\"span\"");
        assertEquals(100, new JSONArray(activity.prefs.getString("rules:ads.example", null)).length());

        // The off key set to true means Quiet mode is off for the host, so picking is refused.
        activity.prefs.edit().putBoolean("off:ads.example", true).apply();
        menu(activity, "Hide embedded elements");
        choose("Tap an element to hide");
        assertEquals("Turn Quiet mode on for this site first.", message());
    }

    @Test public void clearBrowsingDataKeepsFavoritesAndDropsHistory() {
        load(activity.current, "https://kept.example/");
        activity.performMenuAction(3);
        // Clearing empties stored history and the WebView's own history, but keeps the favorites
        // list.
        menu(activity, "Clear browsing data");
        ok();
        assertEquals(0, activity.entries("history").length());
        assertEquals(1, activity.entries("bookmarks").length());
        assertTrue(web(activity.current).wasClearHistoryCalled());
    }
}
