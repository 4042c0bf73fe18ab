/*
 * Plays the WebView's callbacks against the current tab of a started activity. It takes the
 * WebViewClient, WebChromeClient and DownloadListener that the app installed on the shadow WebView
 * and calls them as a page would. Helpers build a popup window message and a main-frame request
 * stub. Results are read from the tab and hidden-popup lists, the address bar, stored history,
 * dialogs and the shadow DownloadManager.
 */
package com.obrovio.quietbrowser;

import static com.obrovio.quietbrowser.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 5, 20 and 22: what the page's callbacks do, downloads, full-screen video and file choosers. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    MainActivity activity = start();

    /**
     * Reads the chrome client from whichever tab is current, so it follows tab switches.
     */
    WebChromeClient chrome() { return web(activity.current).getWebChromeClient(); }

    /**
     * Builds the message that WebView hands to onCreateWindow, carrying a WebViewTransport for the
     * new window. The gesture flag says whether a user gesture opened it. The return value says
     * whether the app took the window.
     */
    boolean popup(boolean gesture) {
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = activity.current.new WebViewTransport();
        return chrome().onCreateWindow(activity.current, false, gesture, message);
    }

    /**
     * A main-frame GET with a user gesture, so only the URL differs between the navigations it is
     * used for.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void finishedPagesSetTheAddressBarAndHistory() throws Exception {
        load(activity.current, "https://a.example/");
        load(activity.current, "https://b.example/");
        // Visiting a, b, then a again leaves two history entries with a first, because a revisit
        // moves the entry to the front instead of adding another.
        load(activity.current, "https://a.example/");
        assertEquals("https://a.example/", activity.address.getText().toString());
        JSONArray history = activity.entries("history");
        assertEquals(2, history.length());
        assertEquals("https://a.example/", history.getJSONObject(0).getString("url"));
        // Finishing on the home page's base URL adds no history and empties the address bar.
        web(activity.current).getWebViewClient().onPageFinished(activity.current, "https://quiet.invalid/");
        assertEquals(2, activity.entries("history").length());
        assertEquals("", activity.address.getText().toString());
    }

    @Test public void quietSitesGetTheScriptRulesAndSilentDialogs() {
        activity.prefs.edit().putString("rules:quiet.example", "[\"div.banner\"]").apply();
        load(activity.current, "https://quiet.example/");
        assertTrue(activity.quietJS.contains("MutationObserver"));
        // The site's stored rules reach the page inside the injected script as its rules array.
        assertTrue(web(activity.current).getLastEvaluatedJavascript().contains("const rules=[\"div.banner\"]"));
        boolean[] answered = new boolean[1];
        JsResult result = new JsResult(r -> answered[0] = true);
        // On a quiet site, JavaScript alerts, confirms and prompts are taken over (true), and the
        // alert is answered without a dialog. Once the site is switched off, the alert returns
        // false, which leaves the dialog to WebView.
        assertTrue(chrome().onJsAlert(activity.current, "https://quiet.example/", "Disable your adblocker", result));
        assertTrue(answered[0]);
        assertTrue(chrome().onJsConfirm(activity.current, "", "", new JsResult(r -> {})));
        assertTrue(chrome().onJsPrompt(activity.current, "", "", "", new JsPromptResult(r -> {})));
        activity.prefs.edit().putBoolean("off:quiet.example", true).apply();
        assertFalse(chrome().onJsAlert(activity.current, "", "", new JsResult(r -> {})));
    }

    @Test public void nonWebLinksAreRefusedAndPermissionsDenied() {
        var client = web(activity.current).getWebViewClient();
        // Returning true stops WebView from loading the intent: URL, while the https link returns
        // false and loads as usual.
        assertTrue(client.shouldOverrideUrlLoading(activity.current, request("intent://scan#Intent;end")));
        assertFalse(client.shouldOverrideUrlLoading(activity.current, request("https://a.example/next")));
        boolean[] denied = new boolean[1];
        // The camera request must be denied; calling grant fails the test.
        chrome().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://a.example"); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { fail(); }
            public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
    }

    @Test public void popupsBecomeATabOnlyWhenAllowedAndHideOtherwise() {
        menu(activity, "Allow next popup");
        // The allow row lets one gesture popup become a real tab. The next three gesture popups
        // are still accepted but kept in the hidden list, and a popup without a gesture is
        // refused.
        assertTrue(popup(true));
        assertEquals(2, activity.tabs.size());
        for (int i = 0; i < 3; i++) assertTrue(popup(true));
        assertEquals(2, activity.tabs.size());
        assertEquals(3, activity.hidden.size());
        assertFalse(popup(false));
        WebView hidden = activity.hidden.get(0);
        // A hidden popup's page loads add no history, and its downloads raise no dialog.
        web(hidden).getWebViewClient().onPageFinished(hidden, "https://popup.example/");
        assertEquals(0, activity.entries("history").length());
        web(hidden).getDownloadListener().onDownloadStart("https://popup.example/file.zip", "agent", "", "application/zip", 1);
        idle();
        assertNull(alert());
        // Twenty seconds of looper time is enough for the hidden popups to be dropped.
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(0, activity.hidden.size());
        activity.prefs.edit().putBoolean("backgroundPopups", false).apply();
        // With backgroundPopups off, a popup without a gesture is still refused.
        assertFalse(popup(false));
    }

    @Test public void downloadHandsTheFileToDownloadManagerWithAgentAndCookies() {
        // The cookie is set for the download's site so that the test can see it copied into the
        // request headers.
        android.webkit.CookieManager.getInstance().setCookie("https://files.example/", "session=42");
        var listener = web(activity.current).getDownloadListener();
        // A data: URL raises no download dialog.
        listener.onDownloadStart("data:text/plain,hi", "agent", "", "text/plain", 2);
        idle();
        assertNull(alert());
        listener.onDownloadStart("https://files.example/report.zip", "QuietAgent/1", "", "application/zip", 10);
        idle();
        assertEquals("Download file?", title());
        ok();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        var request = shadowOf(shadowOf(manager).getRequest(0));
        assertEquals(Uri.parse("https://files.example/report.zip"), request.getUri());
        // The request carries the page's user agent first and then the cookie for that URL, in
        // that order.
        assertEquals("[Pair{User-Agent QuietAgent/1}, Pair{Cookie session=42}]", request.getRequestHeaders().toString());
        menu(activity, "Downloads");
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test public void fullScreenVideoHidesTheBarsUntilBack() {
        boolean[] hidden = new boolean[1];
        // Full-screen video hides both bars. System back ends it through the custom view callback
        // and shows the bars again without closing the tab.
        chrome().onShowCustomView(new View(activity), () -> hidden[0] = true);
        assertEquals(View.GONE, activity.bar.getVisibility());
        assertEquals(View.GONE, activity.nav.getVisibility());
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, activity.bar.getVisibility());
        assertEquals(View.VISIBLE, activity.nav.getVisibility());
        assertEquals(1, activity.tabs.size());
    }

    @Test public void fileChooserAnswerReachesThePage() {
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> received[0] = value;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        assertTrue(chrome().onShowFileChooser(activity.current, callback, params));
        // The picked content URI reaches the page as a one-element array.
        reply(activity, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/photo.png")));
        assertArrayEquals(new Uri[]{Uri.parse("content://files/photo.png")}, received[0]);
        received[0] = new Uri[0];
        chrome().onShowFileChooser(activity.current, callback, params);
        // A cancelled chooser answers with null. received starts as an empty array so that a
        // missing answer would not pass.
        reply(activity, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }
}
