/*
 * Drives a freshly started activity through start-up, the address bar, tabs, and back, forward and
 * home navigation. It checks the state each action leaves on the current tab's shadow WebView. The
 * type helper feeds the address bar the way a keyboard's Go key does, and each test works on its
 * own activity.
 */
package com.obrovio.quietbrowser;

import static com.obrovio.quietbrowser.App.*;
import static org.junit.Assert.*;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 to 4: start, address bar, tabs, back/forward/home. */
@RunWith(RobolectricTestRunner.class)
public class BrowserStartTest {
    @Test public void startsOnOneTabShowingTheHomePage() {
        MainActivity activity = start();
        assertEquals(1, activity.tabs.size());
        assertEquals("1", activity.tabsButton.getText().toString());
        assertEquals(View.VISIBLE, activity.nav.getVisibility());
        // The home page is written with loadDataWithBaseURL under a base URL on the reserved
        // .invalid domain. A "{{" left in the data would mean a template placeholder went
        // unfilled, and the private marker must be absent in a normal session.
        var page = web(activity.current).getLastLoadDataWithBaseURL();
        assertEquals("https://quiet.invalid/", page.baseUrl);
        assertTrue(page.data.contains("action=\"https://www.qwant.com/\""));
        assertTrue(page.data.contains("<input type='hidden' name='t' value='web'>"));
        assertTrue(page.data.contains("Search with Qwant"));
        for (String site : new String[]{"Wikipedia", "DuckDuckGo", "Qwant", "Mozilla"})
            assertTrue(site, page.data.contains("<span class='label'>" + site + "</span>"));
        assertFalse(page.data.contains("{{"));
        assertFalse(page.data.contains("class='private'"));
    }

    static void type(MainActivity activity, String text) {
        activity.address.setText(text);
        // Setting the text alone loads nothing; the Go editor action is what submits it.
        activity.address.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
    }

    @Test public void addressBarLoadsSearchesAndCompletes() {
        MainActivity activity = start();
        type(activity, "https://example.org/page");
        assertEquals("https://example.org/page", web(activity.current).getLastLoadedUrl());
        type(activity, "quiet browser");
        assertEquals("https://www.qwant.com/?q=quiet+browser&t=web", web(activity.current).getLastLoadedUrl());
        type(activity, "example.com");
        assertEquals("https://example.com", web(activity.current).getLastLoadedUrl());
        type(activity, "   ");
        assertEquals("https://example.com", web(activity.current).getLastLoadedUrl());
    }

    @Test public void tabsOpenSwitchCloseAndStopAtTwenty() {
        MainActivity activity = start();
        WebView first = activity.current;
        load(first, "https://first.example/");
        tap(activity, "New tab");
        assertEquals(2, activity.tabs.size());
        assertEquals("2", activity.tabsButton.getText().toString());
        load(activity.current, "https://second.example/");
        tap(activity, "Tabs");
        tapInDialog("https://first.example/");
        assertSame(first, activity.current);
        tap(activity, "Tabs");
        // Close tab closes the tab now shown, which is the first one, so the second becomes
        // current.
        tapInDialog("Close tab");
        assertEquals(1, activity.tabs.size());
        assertEquals("https://second.example/", activity.current.getUrl());
        tap(activity, "Tabs");
        tapInDialog("New tab");
        assertEquals(2, activity.tabs.size());
        while (activity.tabs.size() < 20) activity.newTab(null);
        tap(activity, "New tab");
        assertEquals(20, activity.tabs.size());
        assertEquals("Close a tab before opening another. This build supports up to 20 tabs.", message());
    }

    @Test public void backHomeAndSystemBackActOnTheCurrentTab() {
        MainActivity activity = start();
        load(activity.current, "https://one.example/");
        load(activity.current, "https://two.example/");
        tap(activity, "Back");
        assertEquals("https://one.example/", activity.current.getUrl());
        tap(activity, "Forward");
        assertEquals("https://two.example/", activity.current.getUrl());
        tap(activity, "Home");
        assertEquals("https://quiet.invalid/", web(activity.current).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("", activity.address.getText().toString());
        // System back steps back in the current tab's history, landing on one.example even after
        // Home.
        activity.onBackPressed();
        assertEquals("https://one.example/", activity.current.getUrl());
        activity.newTab(null);
        // In a new tab with nothing to go back to, back closes that tab. Once one tab is left,
        // further presses finish the activity.
        activity.onBackPressed();
        assertEquals(1, activity.tabs.size());
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
