/*
 * Robolectric tests that drive MainActivity and its subclass PrivateActivity through their menus
 * and dialogs with the App helpers, then check stored preferences, WebView state, cookies and the
 * tab list. Each test builds its own activity, with either start() or an ActivityController where
 * the test needs recreate() or a full teardown. Preferences written by one activity in a test are
 * read back by the next one, so the tests rely on that shared store: the restore test saves tabs
 * on destroy and reads them on the next start, and the private test checks that a regular
 * preference does not reach the private session.
 */
package com.obrovio.quietbrowser;

import static com.obrovio.quietbrowser.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 17, 19 and 21: advanced settings, private sessions and tabs that come back. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * findViewsWithText matches content descriptions that contain the title, ignoring case, so
     * every Switch whose description contains it is clicked. A title that matches nothing clicks
     * nothing and raises no error here; the assertions that follow are what fail.
     */
    static void toggle(String title) {
        ArrayList<View> found = new ArrayList<>();
        latest().getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) if (view instanceof Switch) view.performClick();
        idle();
    }

    @Test public void advancedSettingsAreStoredAppliedAndReset() {
        MainActivity activity = start();
        web(activity.current).pushEntryToHistory("https://quiet.invalid/");
        menu(activity, "Advanced settings");
        tapInDialog("Search engine: Qwant");
        choose("DuckDuckGo");
        // The start page is loaded through loadDataWithBaseURL, and its search form's action
        // follows the chosen engine.
        assertTrue(web(activity.current).getLastLoadDataWithBaseURL().data.contains("action=\"https://duckduckgo.com/\""));
        BrowserStartTest.type(activity, "two words");
        // The typed words become the q parameter with the space encoded as '+', so "two words"
        // gives ?q=two+words.
        assertEquals("https://duckduckgo.com/?q=two+words", web(activity.current).getLastLoadedUrl());
        menu(activity, "Advanced settings");
        toggle("JavaScript");
        toggle("Show bottom toolbar");
        assertFalse(activity.prefs.getBoolean("javascript", true));
        assertFalse(activity.current.getSettings().getJavaScriptEnabled());
        assertEquals(View.GONE, activity.nav.getVisibility());
        tapInDialog("Reset advanced settings");
        ok();
        // The reset removes the key instead of storing the default, and the engine falls back to
        // Qwant.
        assertFalse(activity.prefs.contains("javascript"));
        assertEquals("Qwant", activity.advanced.engine());
    }

    @Test public void appearanceChoiceRecreatesInTheChosenTheme() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        menu(controller.get(), "Advanced settings");
        tapInDialog("Appearance: System");
        choose("Dark");
        assertEquals("Dark", controller.get().prefs.getString("appearance", null));
        assertTrue(BrowserStyle.DARK);
        assertEquals(0xFFAECBFA, BrowserStyle.ACCENT);
    }

    @Test public void privateSessionKeepsItsOwnStorageAndEndsClean() {
        MainActivity activity = start();
        menu(activity, "New private session");
        // The menu item only starts PrivateActivity through an intent, which is checked here by
        // class name; the session itself is built separately on the next lines.
        assertEquals(PrivateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.prefs.edit().putString("searchEngine", "Bing").apply();
        ActivityController<PrivateActivity> controller = Robolectric.buildActivity(PrivateActivity.class).setup();
        CookieManager.getInstance().setCookie("https://secret.example/", "session=1");
        // Turning the device or the system theme recreates the activity within the same session.
        MainActivity privateSession = controller.recreate().get();
        // The cookie set before recreate() is still there, so recreating does not end the session.
        assertEquals("session=1", CookieManager.getInstance().getCookie("https://secret.example/"));
        assertTrue(web(privateSession.current).getLastLoadDataWithBaseURL().data.contains("<div class='private'>"));
        assertEquals("Qwant", privateSession.advanced.engine());
        load(privateSession.current, "https://secret.example/");
        assertEquals(0, privateSession.entries("history").length());
        menu(privateSession, "Bookmark page");
        assertEquals("Favorites are not saved in private sessions.", message());
        menu(privateSession, "End private session");
        assertTrue(privateSession.isFinishing());
        assertTrue(web(privateSession.current).wasClearHistoryCalled());
        assertNull(CookieManager.getInstance().getCookie("https://secret.example/"));
    }

    @Test public void restoreTabsReopensTheSavedWebTabsWithTheSelection() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.prefs.edit().putBoolean("restoreTabs", true).apply();
        load(activity.current, "https://one.example/");
        activity.newTab("https://two.example/");
        activity.newTab(null);
        // This selects the second of three tabs, the one on two.example; the third tab, opened
        // with null, is not brought back after the restart.
        activity.select(activity.tabs.get(1));
        controller.pause().stop().destroy();
        MainActivity next = start();
        assertEquals(2, next.tabs.size());
        assertEquals("https://two.example/", next.current.getUrl());

        // Three saved entries with about:blank among them give two tabs, and the selection 7 is
        // past the end, so it lands on the last tab, b.example.
        next.prefs.edit().putString("sessionTabs", "[\"https://a.example/\",\"about:blank\",\"https://b.example/\"]").putInt("sessionSelected", 7).apply();
        MainActivity clamped = start();
        assertEquals(2, clamped.tabs.size());
        assertEquals("https://b.example/", clamped.current.getUrl());
    }

    @Test public void instanceStateReopensTheTabs() {
        Bundle state = new Bundle();
        // Three saved entries (an https page, an empty string and a file: path) give two tabs, and
        // the out-of-range selection 5 ends on the second, last tab.
        state.putStringArrayList("openTabs", new ArrayList<>(Arrays.asList("https://a.example/", "", "file:///etc/passwd")));
        state.putInt("selectedTab", 5);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertEquals(2, activity.tabs.size());
        assertSame(activity.tabs.get(1), activity.current);
        assertEquals("https://a.example/", activity.tabs.get(0).getUrl());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        load(controller.get().current, "https://kept.example/");
        // recreate() saves and restores instance state, so the loaded address comes back in the
        // new activity.
        controller.recreate();
        assertEquals("https://kept.example/", controller.get().current.getUrl());
    }
}
