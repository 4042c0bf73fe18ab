/*
 * Runs the browser's single screen. It builds the toolbar, address field, progress line, page area
 * and bottom bar in code, then keeps a list of tab WebViews of which only `current` is attached to
 * the page area. Every WebView passes through configure, which installs the page, chrome,
 * long-press and download handlers. Those handlers inject the page-quieting scripts, record
 * history and send popups either into a new tab or into short-lived invisible views. Bookmarks,
 * history, per-site rules and settings live in one SharedPreferences file chosen by privateMode.
 * Menu choices arrive as numbered actions, and the lifecycle methods pause, save, restore and
 * destroy both the tab list and the hidden-popup list.
 */
package com.obrovio.quietbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Open tabs in display order. When the shown tab closes, the last one in the list is selected,
     * and the list's size is the number written on the tabs button.
     */
    ArrayList<WebView> tabs = new ArrayList<>();
    /**
     * Popup windows that were not approved. Each is attached at 1×1 pixel with zero alpha, kept
     * out of history, dialogs, downloads, video and file choosers, and removed only through
     * disposeHidden.
     */
    ArrayList<WebView> hidden = new ArrayList<>();
    /**
     * quietJS stays empty if the asset cannot be read, so inject then evaluates an empty script.
     * current is the one tab attached to content, and most actions call it without a null check,
     * so it must be set once startup finishes.
     */
    SharedPreferences prefs; String quietJS = ""; WebView current;
    FrameLayout content; LinearLayout bar; LinearLayout nav; EditText address;
    TextView backButton; TextView forwardButton; TextView tabsButton; ProgressBar progress;
    /**
     * customVideo is non-null only while a page's fullscreen view is shown. It blocks a second
     * fullscreen view, and it makes the back key leave video first.
     */
    View customVideo; WebChromeClient.CustomViewCallback videoCallback;
    /**
     * allowPopup is a one-shot permission. Menu action 9 sets it, and it is cleared after 30
     * seconds or when a gesture popup uses it. desktop tracks the current tab's wide-viewport
     * setting and is re-read in select.
     */
    ValueCallback<Uri[]> fileCallback; boolean allowPopup = false; boolean desktop = false;
    /**
     * pickerGeneration rises each time an element picker starts and again in onDestroy, so any
     * polling chain holding an older number stops. The handler also runs the hidden-popup timers
     * and the delayed screen read.
     */
    LinearLayout root; Handler handler = new Handler(); int pickerGeneration = 0; TextTools textTools;
    BrowserTransfers transfers;
    PasswordVault vault;
    BrowserSettings advanced;
    /**
     * Static so it outlives activity recreation within the process. WebView accepts a data
     * directory suffix only once per process and only before the first WebView is created.
     */
    static boolean suffixConfigured = false;
    /**
     * Returns false here. When it returns true, another preferences file and a separate WebView
     * data directory are used, no history or favorites are written, tabs are not saved, and data
     * is wiped at start and on final destroy.
     */
    protected boolean privateMode() { return false; }

    /**
     * Converts dp to pixels and truncates the result. For example, density 2.75 times 4 dp gives
     * 11.0, which becomes 11 px.
     */
    int dp(int value) { return (int) (getResources().getDisplayMetrics().density * value); }

    @Override public void onCreate(Bundle savedInstanceState) {
        // Reads the system night flag, which ThemeMode combines with the stored appearance choice
        // whose default is "System".
        final boolean night = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        // Preferences are read directly here because prefs is not assigned yet. The theme has to
        // be chosen before super.onCreate and before any view is built.
        final String appearancePreference = getSharedPreferences(
                privateMode() ? "private-browser" : "browser", MODE_PRIVATE)
                .getString("appearance", "System");
        final boolean dark = ThemeMode.dark(appearancePreference, night);
        setTheme(dark ? android.R.style.Theme_Material_NoActionBar
                : android.R.style.Theme_Material_Light_NoActionBar);
        BrowserStyle.configure(dark);
        // From API 31 with "System" appearance, the accent follows the device's dynamic palette.
        // Dark mode takes the lighter 200 shade and light mode the 600 shade.
        if (Build.VERSION.SDK_INT >= 31 && "System".equals(appearancePreference)) {
            BrowserStyle.ACCENT = getColor(dark ? android.R.color.system_accent1_200
                    : android.R.color.system_accent1_600);
        }
        super.onCreate(savedInstanceState);
        // Runs before the first WebView exists in this method. The static flag keeps a recreated
        // private activity from setting the suffix a second time.
        if (privateMode() && !suffixConfigured) {
            WebView.setDataDirectorySuffix("private");
            suffixConfigured = true;
        }
        prefs = getSharedPreferences(privateMode() ? "private-browser" : "browser", MODE_PRIVATE);
        if (privateMode() && savedInstanceState == null) {
            // Private sessions start with cookies and web storage wiped; a recreated activity
            // continues its session.
            CookieManager.getInstance().removeAllCookies(null);
            WebStorage.getInstance().deleteAllData();
        }
        // The helpers are created before any tab, because configure calls advanced.apply and
        // newTab uses textTools.error.
        textTools = new TextTools(this); transfers = new BrowserTransfers(this); vault = new PasswordVault(this);
        advanced = new BrowserSettings(this);
        getWindow().setStatusBarColor(BrowserStyle.BG);
        getWindow().setNavigationBarColor(BrowserStyle.BG);
        // The light bar flags switch the status and navigation bar icons to dark, so they stay
        // visible on a light BG colour.
        if (!dark) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        try {
            // Copies quiet.js in 4 KB chunks and decodes it as UTF-8. Any exception is swallowed
            // and leaves quietJS empty.
            InputStream in = getAssets().open("quiet.js"); ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096]; int n; while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            in.close(); quietJS = out.toString("UTF-8");
        } catch (Exception ignored) {}
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BrowserStyle.BG);
        // This 4 dp top padding is only the starting value; the insets listener below replaces all
        // four paddings.
        root.setPadding(0, dp(4), 0, 0);
        setContentView(root);
        // Pads the root by the system bar insets and consumes them, so the child views do not
        // apply the same insets again. This keeps content clear of the status and navigation bars.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            root.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });
        bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(4), dp(6), dp(4), dp(6));
        // -1 is MATCH_PARENT. The bar fills the width at a fixed 62 dp height.
        root.addView(bar, new LinearLayout.LayoutParams(-1, dp(62)));
        iconButton(bar, "home", "Home", () -> home(current), 44);
        LinearLayout addressField = new LinearLayout(this); addressField.setGravity(Gravity.CENTER_VERTICAL);
        addressField.setBackground(BrowserStyle.round(BrowserStyle.FIELD, dp(28)));
        // Width 0 with weight 1 lets the rounded address field take whatever width the fixed-size
        // buttons leave.
        bar.addView(addressField, new LinearLayout.LayoutParams(0, -1, 1));
        iconButton(addressField, "site", "Site controls", this::siteControls, 40);
        address = new EditText(this); address.setSingleLine(true); address.setTextSize(14f); address.setTextColor(BrowserStyle.TEXT);
        address.setHintTextColor(BrowserStyle.MUTED); address.setHint(privateMode() ? "Private browsing" : "Search or enter address");
        address.setPadding(0,0,dp(12),0); address.setBackgroundColor(Color.TRANSPARENT); address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        address.setSelectAllOnFocus(true); address.setImeOptions(EditorInfo.IME_ACTION_GO);
        // On the Go key, navigates, hides the keyboard and moves focus to the page. The page
        // callbacks only rewrite the address while it lacks focus, so leaving focus here lets the
        // loaded URL appear.
        addressField.addView(address, new LinearLayout.LayoutParams(0, -1, 1)); address.setOnEditorActionListener((v,a,e) -> { navigate(address.getText().toString());
            ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(address.getWindowToken(),0); current.requestFocus(); return true; });
        // The tabs button drops its icon and shows the tab count as bold text inside a stroked,
        // rounded outline inset by 11 dp. select and closeTab keep the number current.
        tabsButton = iconButton(bar, "tabs", "Tabs", this::showTabs, 44);
        tabsButton.setCompoundDrawables(null, null, null, null);
        tabsButton.setTextSize(14f); tabsButton.setTypeface(null, Typeface.BOLD);
        GradientDrawable tabOutline = BrowserStyle.round(Color.TRANSPARENT, dp(5));
        tabOutline.setStroke(dp(2), BrowserStyle.TEXT); tabsButton.setBackground(new InsetDrawable(tabOutline, dp(11)));
        iconButton(bar, "menu", "Browser menu", this::menu, 40);
        // A horizontal progress line tinted with the accent colour. onProgressChanged shows it for
        // the current tab and hides it at 100.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setProgressTintList(ColorStateList.valueOf(BrowserStyle.ACCENT));
        root.addView(progress, new LinearLayout.LayoutParams(-1, dp(2)));
        content = new FrameLayout(this);
        // Height 0 with weight 1 makes the page area fill the space between the progress line and
        // the bottom bar.
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        nav = new LinearLayout(this); nav.setPadding(dp(10), dp(4), dp(10), dp(4)); nav.setGravity(Gravity.CENTER);
        nav.setBackgroundColor(BrowserStyle.SURFACE);
        root.addView(nav, new LinearLayout.LayoutParams(-1, dp(58)));
        // Back and forward check the current tab's history first. updateChrome dims these two
        // buttons when there is nowhere to go.
        backButton = iconButton(nav, "back", "Back", () -> { if (current.canGoBack()) current.goBack(); }, 0);
        forwardButton = iconButton(nav, "forward", "Forward", () -> { if (current.canGoForward()) current.goForward(); }, 0);
        iconButton(nav, "plus", "New tab", () -> newTab(null), 0); iconButton(nav, "star", "Bookmarks", () -> listEntries("bookmarks"), 0);
        iconButton(nav, "text", "Copy text from image or PDF", this::textMenu, 0);
        // Tabs are restored only outside private mode and only when the saved state holds
        // "openTabs". Otherwise opening the first tabs is left to advanced.startup.
        if (savedInstanceState != null && !privateMode() && savedInstanceState.containsKey("openTabs")) restoreTabs(savedInstanceState);
        else advanced.startup();
    }

    /**
     * Builds a text-glyph button. In the toolbar its width is replaced by a fixed 48 dp; in any
     * other row it shares the width equally by weight. The "☰" glyph gets the spoken label
     * "Browser menu".
     */
    TextView addButton(LinearLayout parent, String text, Runnable action) {
        TextView b = new TextView(this); b.setText(text); b.setTextSize(21f); b.setTextColor(0xFF64DBC8); b.setGravity(Gravity.CENTER);
        b.setContentDescription(text.equals("☰") ? "Browser menu" : text);
        parent.addView(b, new LinearLayout.LayoutParams(0, -1, 1));
        if (parent == bar) b.setLayoutParams(new LinearLayout.LayoutParams(dp(48), -1));
        b.setOnClickListener(v -> action.run()); return b;
    }

    /**
     * Builds an icon-only button: text size 0 hides any text, and a 23 dp icon is drawn on top.
     * widthDp 0 means the button shares the row by weight, as on the bottom bar; any other value
     * fixes the width in dp. The description serves as both the spoken label and the tooltip.
     */
    TextView iconButton(LinearLayout parent, String icon, String description, Runnable action, int widthDp) {
        TextView b = new TextView(this);
        b.setTextSize(0f);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(12), dp(11), dp(12), dp(11));
        BrowserStyle.Icon drawable = new BrowserStyle.Icon(icon, BrowserStyle.TEXT);
        drawable.setBounds(0, 0, dp(23), dp(23));
        b.setCompoundDrawables(null, drawable, null, null);
        b.setContentDescription(description);
        b.setTooltipText(description);
        b.setBackground(BrowserStyle.ripple(Color.TRANSPARENT, dp(22)));
        parent.addView(b, widthDp == 0 ? new LinearLayout.LayoutParams(0, dp(48), 1)
                : new LinearLayout.LayoutParams(dp(widthDp), dp(48)));
        b.setOnClickListener(v -> action.run());
        return b;
    }

    /**
     * Dims back or forward to 35% alpha when the current tab cannot move that way. It does nothing
     * before a tab exists.
     */
    void updateChrome() {
        if (current == null) return;
        if (backButton != null) {
            backButton.setAlpha(current.canGoBack() ? 1f : .35f);
            forwardButton.setAlpha(current.canGoForward() ? 1f : .35f);
        }
    }
    /**
     * Each call builds a fresh BrowserUI over this activity and holds no state between calls.
     */
    void menu() { new BrowserUI(this).menu(); }
    void showTabs() { new BrowserUI(this).tabs(); }
    void siteControls() { new BrowserUI(this).site(); }
    String host(String url) { try { return Uri.parse(url).getHost() == null ? "" : Uri.parse(url).getHost().toLowerCase(Locale.ROOT); } catch (Exception e) { return ""; } }
    /**
     * Quiet mode is on unless "off:<host>" is stored as true. All pages without a host share the
     * single key "off:".
     */
    boolean quiet(WebView view) { return !prefs.getBoolean("off:" + host(view.getUrl()), false); }
    /**
     * Runs quietJS, then a script built from the site's stored selector list. The list is spliced
     * in as a JavaScript array literal, and matching elements get opacity 0 and pointer-events
     * none. Because inject runs on both commit and finish, window.__quietManual keeps one
     * MutationObserver per document. That observer batches DOM changes into one re-apply 200 ms
     * later. An empty list never installs an observer.
     */
    void inject(WebView view) {
        if (!quiet(view)) return;
        view.evaluateJavascript(quietJS, null);
        String saved = prefs.getString("rules:" + host(view.getUrl()), "[]");
        String js = "(function(){const rules=" + saved + ";function apply(){for(const s of rules){try{document.querySelectorAll(s).forEach(e=>{e.style.setProperty('opacity','0','important');e.style.setProperty('pointer-events','none','important');});}catch(e){}}}apply();" +
                "if(rules.length&&!window.__quietManual){window.__quietManual=true;let pending=false;new MutationObserver(()=>{if(!pending){pending=true;setTimeout(()=>{pending=false;apply();},200);}}).observe(document.documentElement,{childList:true,subtree:true});}})()";
        view.evaluateJavascript(js, null);
    }
    void configure(WebView webView) {
        WebSettings s = webView.getSettings();
        // Text zoom comes from the stored value, 100 by default, and menu action 10 also pushes it
        // to open tabs. advanced.apply runs after these base settings, and desktop mode is applied
        // last when it is the default.
        s.setTextZoom(prefs.getInt("textZoom", 100));
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setDatabaseEnabled(!privateMode()); s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setMediaPlaybackRequiresUserGesture(true); s.setBuiltInZoomControls(true); s.setDisplayZoomControls(false);
        s.setSafeBrowsingEnabled(true);
        advanced.apply(webView);
        if (prefs.getBoolean("desktopDefault", false)) advanced.desktop(webView, true);
        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageCommitVisible(WebView v, String url) { inject(v); }
            // Only the current tab updates the address, and only while it is not being edited. The
            // home page and about: pages show an empty field. History records visible http(s)
            // pages, newest first, capped at 200, using the URL when there is no title.
            @Override public void onPageFinished(WebView v, String url) { inject(v); if (v == current && !address.hasFocus()) { address.setText(url.startsWith("about:") || host(url).equals("quiet.invalid") ? "" : url); updateChrome(); } if (!privateMode() && !hidden.contains(v) && url.startsWith("http") && !host(url).equals("quiet.invalid")) saveEntry("history", v.getTitle(), url, 200); }
            @Override public void onPageStarted(WebView v, String url, Bitmap icon) { if (v == current && !address.hasFocus()) { address.setText(url.startsWith("about:") || host(url).equals("quiet.invalid") ? "" : url); updateChrome(); } }
            // A main-frame link in the current tab whose path ends in .pdf goes to
            // textTools.remote instead of loading. For every scheme other than http, https and
            // about, returning true cancels the navigation, so links such as mailto: or intent: do
            // nothing.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                String scheme = request.getUrl().getScheme();
                if (v == current && request.isForMainFrame() && request.getUrl().getPath() != null && request.getUrl().getPath().toLowerCase(Locale.ROOT).endsWith(".pdf")) {
                    textTools.remote(request.getUrl().toString()); return true;
                }
                return !("https".equals(scheme) || "http".equals(scheme) || "about".equals(scheme));
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            // A page closing its own window either removes a hidden popup or closes a tab. Closing
            // the last tab immediately opens a new home tab.
            @Override public void onCloseWindow(WebView closing) { if (hidden.contains(closing)) disposeHidden(closing); else closeTab(closing); }
            // A popup becomes a real tab only when allowPopup is set and the page reports a user
            // gesture, and that use clears the permission. In every case the created view is
            // handed back through the transport message so the popup content loads into it.
            // Returning false refuses the window outright.
            @Override public boolean onCreateWindow(WebView opener, boolean dialog, boolean gesture, Message resultMsg) {
                WebView temp = new WebView(MainActivity.this);
                if (allowPopup && gesture) {
                    allowPopup = false; configure(temp); tabs.add(temp); select(temp);
                } else {
                    // Unapproved popups load in a tiny invisible view and are discarded after 20 seconds.
                    if (hidden.size() >= 3 || !prefs.getBoolean("backgroundPopups", true)) { temp.destroy(); return false; }
                    configure(temp); hidden.add(temp); advanced.apply(temp);
                    temp.setAlpha(0f); temp.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                    // Index 0 places the 1×1 view beneath the current tab in the frame.
                    content.addView(temp, 0, new FrameLayout.LayoutParams(1, 1));
                    handler.postDelayed(() -> disposeHidden(temp), 20000);
                }
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(temp); resultMsg.sendToTarget(); return true;
            }
            // For hidden popups and quiet sites, alerts are confirmed without being shown.
            // Returning false elsewhere lets WebView show its own dialog.
            @Override public boolean onJsAlert(WebView v, String url, String message, JsResult result) { if (hidden.contains(v) || quiet(v)) { result.confirm(); return true; } return false; }
            // Cancelling reports false to the page's confirm() without showing anything.
            @Override public boolean onJsConfirm(WebView v, String url, String message, JsResult result) { if (hidden.contains(v) || quiet(v)) { result.cancel(); return true; } return false; }
            // Cancelling makes the page's prompt() return null without a dialog.
            @Override public boolean onJsPrompt(WebView v, String url, String message, String value, JsPromptResult result) { if (hidden.contains(v) || quiet(v)) { result.cancel(); return true; } return false; }
            // Every permission request (camera, microphone and others) is denied without asking.
            @Override public void onPermissionRequest(PermissionRequest req) { req.deny(); }
            // beforeunload prompts are always confirmed silently, so leaving a page never asks the
            // user.
            @Override public boolean onJsBeforeUnload(WebView v, String url, String message, JsResult result) { result.confirm(); return true; }
            // Progress from background tabs is ignored, so the shared bar reflects only the
            // current tab.
            @Override public void onProgressChanged(WebView v, int p) { if (v == current) { progress.setProgress(p); progress.setVisibility(p == 100 ? View.INVISIBLE : View.VISIBLE); } }
            // Only one fullscreen view is allowed at a time, and a second request is ended
            // immediately. While it shows, both bars are hidden and the window goes fullscreen
            // until exitVideo reverses it.
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                if (hidden.contains(webView) || customVideo != null) { callback.onCustomViewHidden(); return; }
                customVideo = view; videoCallback = callback; content.addView(view, new FrameLayout.LayoutParams(-1,-1));
                bar.setVisibility(View.GONE); nav.setVisibility(View.GONE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            @Override public void onHideCustomView() { exitVideo(); }
            // Hidden popups get null at once. A still-pending earlier request is answered null
            // before being replaced, so each callback is answered exactly once. Request code 80 is
            // matched in onActivityResult, and a failed launch answers null.
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (hidden.contains(v)) { callback.onReceiveValue(null); return true; }
                if (fileCallback != null) fileCallback.onReceiveValue(null); fileCallback = callback;
                try { startActivityForResult(params.createIntent(), 80); } catch (Exception e) { fileCallback = null; callback.onReceiveValue(null); }
                return true;
            }
        });
        // Long-pressing an image or an image link offers OCR, opening it in a new tab, or copying
        // its URL. Returning false for other targets keeps the default long-press behaviour.
        webView.setOnLongClickListener(v -> {
            WebView.HitTestResult hit = webView.getHitTestResult();
            if (hit != null && (hit.getType() == WebView.HitTestResult.IMAGE_TYPE || hit.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) && hit.getExtra() != null) {
                final String imageUrl = hit.getExtra();
                new AlertDialog.Builder(this).setTitle("Image").setItems(
                        new String[]{"Copy text from image (OCR)", "Open image in new tab", "Copy image address"},
                        (d, i) -> {
                            if (i == 0) textTools.remote(imageUrl);
                            else if (i == 1) newTab(imageUrl);
                            else {
                                ClipboardManager clip = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                                clip.setPrimaryClip(ClipData.newPlainText("Image address", imageUrl));
                            }
                        }).show();
                return true;
            }
            return false;
        });
        // Downloads from hidden popups and from non-http URLs are ignored. The page's user agent
        // and cookies are copied onto the DownloadManager request so session-bound files fetch as
        // the page would. The file name is guessed from the URL, Content-Disposition and MIME
        // type.
        webView.setDownloadListener((url, agent, disposition, mime, length) -> {
            if (hidden.contains(webView) || !url.startsWith("http")) return;
            new AlertDialog.Builder(this).setTitle("Download file?").setMessage(url)
                .setNegativeButton("Cancel", null)
                .setNeutralButton("Read image/PDF", (d, i) -> textTools.remote(url))
                .setPositiveButton("Download", (d, i) -> {
                    try {
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        request.addRequestHeader("User-Agent", agent);
                        String cookie = CookieManager.getInstance().getCookie(url);
                        if (cookie != null) request.addRequestHeader("Cookie", cookie);
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, disposition, mime));
                        ((DownloadManager)getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
                    } catch (Exception failed) {
                        new AlertDialog.Builder(this).setMessage("Download could not start.").setPositiveButton("OK", null).show();
                    }
                }).show();
        });
    }
    /**
     * hidden.remove returning false means this view was already disposed. That lets the 20-second
     * timer, onCloseWindow, onPause and onDestroy all call this without destroying a view twice.
     */
    void disposeHidden(WebView temp) {
        if (!hidden.remove(temp)) return;
        content.removeView(temp); temp.stopLoading(); temp.destroy();
    }
    void newTab(String url) {
        // Hard cap of 20 tabs; restoreTabs stops at the same count.
        if (tabs.size() >= 20) {
            textTools.error("Close a tab before opening another. This build supports up to 20 tabs.");
            return;
        }
        // configure runs before the view is added and selected, so every handler is in place
        // before the first load starts.
        WebView view = new WebView(this); configure(view); tabs.add(view); select(view);
        // A null URL opens the generated home page rather than a blank one.
        if (url == null) home(view); else view.loadUrl(url);
    }
    void select(WebView view) {
        // Only one tab is attached to content at a time, so the previous one is detached first.
        // desktop is re-read from the wide-viewport setting because that flag belongs to each tab.
        if (current != null) content.removeView(current); current = view; desktop = view.getSettings().getUseWideViewPort();
        content.addView(view, new FrameLayout.LayoutParams(-1, -1));
        // The address shows empty for tabs not yet loaded, about: pages and the home page.
        // Otherwise it shows the tab's URL.
        address.setText(view.getUrl() == null || view.getUrl().startsWith("about:") || host(view.getUrl()).equals("quiet.invalid") ? "" : view.getUrl()); tabsButton.setText(String.valueOf(tabs.size()));
        tabsButton.setContentDescription(tabs.size() + " open tabs");
        updateChrome();
    }
    void closeTab(WebView view) {
        // Views not in tabs are ignored. The view is destroyed after leaving the list. If no tabs
        // remain, current is cleared and a new home tab opens. If the shown tab closed, the last
        // tab in the list becomes current.
        if (!tabs.contains(view)) return; boolean shown = view == current; if (shown) content.removeView(view);
        tabs.remove(view); view.destroy(); if (tabs.isEmpty()) { current = null; newTab(null); }
        else if (shown) select(tabs.get(tabs.size()-1)); tabsButton.setText(String.valueOf(tabs.size()));
        tabsButton.setContentDescription(tabs.size() + " open tabs");
        updateChrome();
    }
    void home(WebView view) {
        try {
            String html = readAsset("home.html");
            StringBuilder shortcuts = new StringBuilder();
            JSONArray favorites = entries("bookmarks");
            if (favorites.length() == 0) {
                String[][] starter = {{"Wikipedia", "https://www.wikipedia.org"},
                        {"DuckDuckGo", "https://duckduckgo.com"},
                        {"Qwant", "https://www.qwant.com"}, {"Mozilla", "https://www.mozilla.org"}};
                for (String[] site : starter) shortcuts.append(shortcut(site[0], site[1]));
            } else for (int i = 0; i < favorites.length() && i < 12; i++) {
                JSONObject item = favorites.getJSONObject(i);
                shortcuts.append(shortcut(item.optString("title", "Favorite"), item.getString("url")));
            }
            // The accent is masked to its RGB bits and printed as six hex digits, so 0xFF3366CC
            // becomes "#3366cc". The search URL and engine name are HTML-escaped, and one engine
            // also gets an extra hidden form field.
            html = html.replace("{{HOME_THEME}}", BrowserStyle.DARK ? "dark" : "light")
                    .replace("{{HOME_ACCENT}}", String.format(Locale.ROOT, "#%06x", BrowserStyle.ACCENT & 0xFFFFFF))
                    .replace("{{SEARCH_ACTION}}", TextUtils.htmlEncode(advanced.searchBase()))
                    .replace("{{SEARCH_NAME}}", TextUtils.htmlEncode(advanced.engine()))
                    .replace("{{SEARCH_EXTRA}}", advanced.engine().equals("Qwant")
                            ? "<input type='hidden' name='t' value='web'>" : "")
                    .replace("{{FAVORITES}}", shortcuts.toString())
                    .replace("{{PRIVATE}}", privateMode() ? "<div class='private'>Private session · History is not saved. Downloads and copied text remain. End this session from the menu when finished.</div>" : "");
            view.loadDataWithBaseURL("https://quiet.invalid/", html, "text/html", "UTF-8", null);
            address.setText("");
        } catch (Exception e) { view.loadUrl("about:blank"); }
    }
    String readAsset(String name) throws Exception {
        try (InputStream input = getAssets().open(name); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int count; while ((count = input.read(buffer)) != -1) out.write(buffer, 0, count);
            return out.toString("UTF-8");
        }
    }
    /**
     * Builds one escaped shortcut link. The tile shows the upper-cased first character of the
     * title, or ☆ when the title is empty.
     */
    String shortcut(String title, String url) {
        String safeTitle = TextUtils.htmlEncode(title), safeUrl = TextUtils.htmlEncode(url);
        return "<a class='shortcut' href='" + safeUrl + "'><span class='tile'>" +
                TextUtils.htmlEncode(title.isEmpty() ? "☆" : title.substring(0, 1).toUpperCase(Locale.ROOT)) +
                "</span><span class='label'>" + safeTitle + "</span></a>";
    }
    void navigate(String raw) {
        String q = raw.trim(); if (q.isEmpty()) return; if (!q.matches("(?i)^https?://.*")) q = q.contains(" ") || !q.contains(".") ? advanced.search(q) : "https://" + q;
        // Addresses whose path ends in .pdf go to the text tools instead of the tab.
        if (Uri.parse(q).getPath() != null && Uri.parse(q).getPath().toLowerCase(Locale.ROOT).endsWith(".pdf")) textTools.remote(q);
        else current.loadUrl(q);
    }
    /**
     * A missing or malformed stored list reads as an empty array, so callers never see an
     * exception.
     */
    JSONArray entries(String key) { try { return new JSONArray(prefs.getString(key, "[]")); } catch (Exception e) { return new JSONArray(); } }
    void saveEntry(String key, String title, String url, int limit) {
        // Puts the new item first, then copies older items whose URL differs until limit is
        // reached. Revisiting a URL therefore moves it to the top instead of duplicating it, and
        // the oldest entries fall off. Any JSON failure silently skips the save.
        try { JSONArray old = entries(key); JSONArray next = new JSONArray(); JSONObject item = new JSONObject(); item.put("title", title == null ? url : title); item.put("url", url); next.put(item);
            for (int i = 0; i < old.length() && next.length() < limit; i++) if (!old.getJSONObject(i).getString("url").equals(url)) next.put(old.get(i)); prefs.edit().putString(key, next.toString()).apply(); } catch (Exception ignored) {}
    }
    void listEntries(String key) {
        JSONArray array = entries(key); String[] labels = new String[array.length()];
        // Each label is the title, a newline, then the URL. An entry missing either field leaves a
        // null label rather than aborting the list.
        for (int i=0;i<array.length();i++) try { labels[i] = array.getJSONObject(i).getString("title") + "\n" + array.getJSONObject(i).getString("url"); } catch (Exception ignored) {}
        new AlertDialog.Builder(this).setTitle(key.equals("history") ? "History" : "Bookmarks").setItems(labels, (d,i) -> { try { current.loadUrl(array.getJSONObject(i).getString("url")); } catch (Exception ignored) {} })
            .setNeutralButton("Clear list", (d,i) -> prefs.edit().remove(key).apply()).setNegativeButton("Close", null).show();
    }
    /**
     * Dispatches numbered menu actions. Action 1 ends the session when private and opens a private
     * window otherwise. Action 3 only saves http(s) pages, up to 500. Action 7 builds a desktop
     * user agent by editing the default string. Action 8 stores the current quiet value under
     * "off:<host>", which flips it: a quiet site becomes off, an off site becomes quiet. Action 9
     * opens a 30-second popup window. Action 10 saves the zoom and applies it to every tab.
     */
    void performMenuAction(int action) {
        if (action == 0) newTab(null);
        else if (action == 1) { if (privateMode()) { clearData(); finishAndRemoveTask(); } else startActivity(new Intent(this, PrivateActivity.class)); }
        else if (action == 2) listEntries("bookmarks");
        else if (action == 3) { if (privateMode() || current.getUrl() == null || host(current.getUrl()).equals("quiet.invalid") || !current.getUrl().startsWith("http")) textTools.error(privateMode() ? "Favorites are not saved in private sessions." : "Open a website before adding a favorite."); else { saveEntry("bookmarks", current.getTitle(), current.getUrl(), 500); Toast.makeText(this, "Added to favorites", Toast.LENGTH_SHORT).show(); } }
        else if (action == 4) listEntries("history");
        else if (action == 5) { final EditText input = new EditText(this); input.setHint("Find on this page"); new AlertDialog.Builder(this).setTitle("Find in page").setView(input)
                .setPositiveButton("Find", (d,w) -> { current.findAllAsync(input.getText().toString()); findControls(); }).setNegativeButton("Cancel", null).show(); }
        else if (action == 6) { if (current.getUrl() != null) startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, current.getUrl()), "Share page")); }
        else if (action == 7) { desktop = !desktop; current.getSettings().setUserAgentString(desktop ? WebSettings.getDefaultUserAgent(this).replace("; wv","").replace("Android","X11; Linux x86_64").replace("Mobile ","") : null); current.getSettings().setUseWideViewPort(desktop); current.getSettings().setLoadWithOverviewMode(desktop); current.reload(); }
        else if (action == 8) { prefs.edit().putBoolean("off:" + host(current.getUrl()), quiet(current)).apply(); current.reload(); }
        else if (action == 9) { allowPopup = true; handler.postDelayed(() -> allowPopup = false, 30000); }
        else if (action == 10) { int[] zooms = {80,100,120,150,180}; new AlertDialog.Builder(this).setTitle("Text size").setItems(new String[]{"80%","100%","120%","150%","180%"}, (d,w) -> { int zoom = zooms[w]; prefs.edit().putInt("textZoom", zoom).apply(); for (WebView tab : tabs) tab.getSettings().setTextZoom(zoom); }).show(); }
        else if (action == 11) new AlertDialog.Builder(this).setTitle("Clear browsing data?").setMessage("Clears cookies, web storage, history and cache. Bookmarks remain.")
                .setPositiveButton("Clear", (d,w) -> { clearData(); home(current); }).setNegativeButton("Cancel", null).show();
        else if (action == 12) new AlertDialog.Builder(this).setTitle("Quiet Browser 0.4.1")
                .setMessage("Experimental Android browser. Android 9 or newer.\n\n" +
                        "Loads ad requests without fabricating impressions or clicks; hides recognized containers. Hidden popups are limited to three at a time, for 20 seconds each. No stealth guarantee. Third-party cookies are disabled by default; Advanced settings can change this.\n\n" +
                        "Private sessions use separate WebView storage and save no browsing history. Use End private session to clear cookies and storage. Downloads remain.\n\n" +
                        "Offline English OCR: image long-press, visible screen, local image/PDF files, and embedded PDFs. PDF page navigation and selectable text. Android 15+ uses PDF text layers when available; other pages use OCR.\n\n" +
                        "Camera, microphone, location and website notification requests are declined. No background browsing.\n\nNo device testing has been completed yet.")
                .setNeutralButton("Open-source notices", (d,w) -> showLicenses()).setPositiveButton("OK", null).show();
        else if (action == 13) textMenu();
        else if (action == 14) elementMenu();
        else if (action == 15) transfers.menu();
        else if (action == 16) advanced.show();
        else if (action == 17) vault.menu();
    }
    /**
     * Lists every file in the licenses asset folder and shows the chosen one as selectable,
     * scrollable text. If the folder cannot be listed, nothing is shown.
     */
    void showLicenses() {
        try {
            final String[] names = getAssets().list("licenses");
            new AlertDialog.Builder(this).setTitle("Open-source notices").setItems(names, (d, i) -> {
                try {
                    InputStream input = getAssets().open("licenses/" + names[i]);
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192]; int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                    input.close();
                    TextView text = new TextView(this); text.setText(output.toString("UTF-8")); text.setTextIsSelectable(true);
                    text.setPadding(dp(12), dp(8), dp(12), dp(8));
                    ScrollView scroll = new ScrollView(this); scroll.addView(text);
                    new AlertDialog.Builder(this).setTitle(names[i]).setView(scroll).setPositiveButton("Close", null).show();
                } catch (Exception failed) { textTools.error("Could not open notice."); }
            }).setNegativeButton("Close", null).show();
        } catch (Exception ignored) {}
    }
    /**
     * "Read visible screen" runs 350 ms after this list is dismissed rather than immediately.
     */
    void textMenu() {
        new AlertDialog.Builder(this).setTitle("Copy text • offline OCR").setItems(
                new String[]{"Read visible screen", "Open image or PDF file", "Find embedded PDF on this page", "Open image or PDF address"},
                (d,i) -> {
                    if (i == 0) handler.postDelayed(() -> textTools.screen(), 350);
                    else if (i == 1) textTools.chooseFile();
                    else if (i == 2) findPdf();
                    else {
                        final EditText input = new EditText(this); input.setSingleLine(true); input.setHint("https://…");
                        new AlertDialog.Builder(this).setTitle("Image or PDF address").setView(input)
                                .setPositiveButton("Open", (dd,ii) -> textTools.remote(input.getText().toString().trim()))
                                .setNegativeButton("Cancel", null).show();
                    }
                }).setNegativeButton("Close", null).show();
    }
    void findPdf() {
        // Collects embed, object, iframe and link URLs. Non-links count when typed application/pdf
        // or when they are OBJECT or EMBED; any URL counts when .pdf comes before its end, a query
        // or a fragment. Duplicates are removed and the first 40 are kept.
        String script = "JSON.stringify(Array.from(document.querySelectorAll('embed,object,iframe,a[href]'))" +
                ".map(e=>({url:e.src||e.data||e.href||'',type:e.type||'',tag:e.tagName}))" +
                ".filter(e=>e.url&&((e.tag!=='A'&&(e.type==='application/pdf'||e.tag==='OBJECT'||e.tag==='EMBED'))" +
                "||/\\.pdf(?:$|[?#])/i.test(e.url)))" +
                ".filter((e,i,all)=>all.findIndex(x=>x.url===e.url)===i).map(e=>e.url).slice(0,40))";
        current.evaluateJavascript(script, value -> {
            try {
                // evaluateJavascript returns the result JSON-encoded, so the JSON.stringify output
                // arrives as a quoted string. Wrapping it in brackets and reading element 0
                // unquotes it, and the inner text is then parsed as the array.
                JSONArray raw = new JSONArray("[" + value + "]");
                JSONArray links = new JSONArray(raw.getString(0));
                if (links.length() == 0) {
                    textTools.error("No direct PDF address found. For viewer-only or protected PDFs, use Read visible screen or save and open the PDF file.");
                    return;
                }
                final String[] addresses = new String[links.length()];
                for (int i=0;i<links.length();i++) addresses[i] = links.getString(i);
                new AlertDialog.Builder(this).setTitle("Open PDF").setItems(addresses,
                        (d,i) -> textTools.remote(addresses[i])).setNegativeButton("Cancel", null).show();
            } catch (Exception e) { textTools.error("Could not inspect this page. Try Read visible screen."); }
        });
    }
    /**
     * Reset deletes the site's rules and reloads. Picking needs quiet mode, because inject skips
     * non-quiet sites.
     */
    void elementMenu() {
        new AlertDialog.Builder(this).setTitle("Hide embedded elements").setItems(new String[]{"Tap an element to hide", "Reset manual hiding for this site"}, (d,i) -> {
            if (i == 1) { prefs.edit().remove("rules:" + host(current.getUrl())).apply(); current.reload(); return; }
            if (!quiet(current)) { textTools.error("Turn Quiet mode on for this site first."); return; }
            final WebView view = current; final String target = view.getUrl();
            // Each new picker raises pickerGeneration so any earlier polling chain ends.
            final int picking = ++pickerGeneration;
            // The tap script cancels the click, then walks from the tapped element up to the
            // nearest ancestor with an id, or up to html. Each step adds tag:nth-of-type(n), and
            // the path is joined with " > ". The element is hidden at once. The listener removes
            // itself after one tap or 30 seconds.
            String js = "(function(){window.__quietPicked=null;function pick(e){e.preventDefault();e.stopImmediatePropagation();document.removeEventListener('click',pick,true);clearTimeout(timer);" +
                    "let el=e.target;if(!el||el===document.body||el===document.documentElement)return;let path=[];for(let node=el;node&&node.nodeType===1&&node!==document.documentElement;node=node.parentElement){let part=node.tagName.toLowerCase();if(node.id){path.unshift('#'+CSS.escape(node.id));break;}let n=1;for(let p=node.previousElementSibling;p;p=p.previousElementSibling)if(p.tagName===node.tagName)n++;path.unshift(part+':nth-of-type('+n+')');}" +
                    "window.__quietPicked=path.join(' > ');el.style.setProperty('opacity','0','important');el.style.setProperty('pointer-events','none','important');}document.addEventListener('click',pick,true);const timer=setTimeout(()=>document.removeEventListener('click',pick,true),30000);})()";
            view.evaluateJavascript(js, null); Toast.makeText(this, "Tap the unwanted ad or element within 30 seconds", Toast.LENGTH_LONG).show();
            // 100 polls at 300 ms spans about 30 seconds, matching the script's listener timeout.
            pollPicker(view, target, picking, 100);
        }).setNegativeButton("Close", null).show();
    }
    // Polls the page for the selector picked by the tap script and stores it as a hiding rule for the site.
    void pollPicker(WebView view, String target, int generation, int polls) {
        // Polling stops when attempts run out, a newer picker started, another tab was selected,
        // the page navigated away, or the activity is finishing.
        if (polls <= 0 || generation != pickerGeneration || current != view || !Objects.equals(target, view.getUrl()) || isFinishing()) return;
        handler.postDelayed(() -> {
            // Rechecked after the delay because the generation or the selected tab may change
            // during the 300 ms wait.
            if (generation != pickerGeneration || current != view) return;
            view.evaluateJavascript("window.__quietPicked||null", value -> {
                // A page-side null arrives as the text "null", which means nothing has been picked
                // yet.
                if (value == null || value.equals("null")) { pollPicker(view, target, generation, polls - 1); return; }
                try {
                    // Same bracket unwrapping as findPdf: the selector arrives as a JSON string
                    // literal. At most 100 rules per host are kept.
                    String selector = new JSONArray("[" + value + "]").getString(0);
                    String key = "rules:" + host(target); JSONArray rules = new JSONArray(prefs.getString(key, "[]"));
                    if (rules.length() < 100) { rules.put(selector); prefs.edit().putString(key, rules.toString()).apply(); }
                    Toast.makeText(this, "Hidden. Reset from Hide embedded elements if needed.", Toast.LENGTH_SHORT).show();
                } catch (Exception ignored) {}
            });
        }, 300);
    }
    /**
     * Reopens itself after Next or Previous so the controls stay up. Done removes the match
     * highlights.
     */
    void findControls() {
        new AlertDialog.Builder(this).setTitle("Find results").setPositiveButton("Next", (d,w) -> { current.findNext(true); findControls(); })
                .setNeutralButton("Previous", (d,w) -> { current.findNext(false); findControls(); }).setNegativeButton("Done", (d,w) -> current.clearMatches()).show();
    }
    /**
     * Clears each tab's cache, history and form data, then all cookies and web storage, and drops
     * the stored history list. Bookmarks are kept.
     */
    void clearData() {
        for (WebView tab : tabs) { tab.clearCache(true); tab.clearHistory(); tab.clearFormData(); }
        CookieManager.getInstance().removeAllCookies(null); CookieManager.getInstance().flush(); WebStorage.getInstance().deleteAllData(); prefs.edit().remove("history").apply();
    }
    /**
     * Does nothing without a fullscreen view. The bottom bar returns only if "showBottomBar" is
     * true (default true). The page is told the view was hidden after it is removed.
     */
    void exitVideo() {
        if (customVideo == null) return; content.removeView(customVideo); customVideo = null;
        bar.setVisibility(View.VISIBLE); nav.setVisibility(prefs.getBoolean("showBottomBar", true) ? View.VISIBLE : View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (videoCallback != null) videoCallback.onCustomViewHidden(); videoCallback = null;
    }
    /**
     * Back first leaves fullscreen, then goes back in the tab's history, then closes the tab if
     * others remain. Only on the last tab does it fall through to the default.
     */
    @Override public void onBackPressed() { if (customVideo != null) exitVideo(); else if (current.canGoBack()) current.goBack(); else if (tabs.size() > 1) closeTab(current); else super.onBackPressed(); }
    /**
     * Private sessions save nothing. Home tabs are stored as "" so restore rebuilds the home page.
     * indexOf returns -1 when current is not in the list, and max turns that into 0.
     */
    @Override protected void onSaveInstanceState(Bundle state) { if (!privateMode()) { ArrayList<String> urls = new ArrayList<>(); for (WebView tab : tabs) urls.add(tab.getUrl() == null || host(tab.getUrl()).equals("quiet.invalid") ? "" : tab.getUrl()); state.putStringArrayList("openTabs", urls); state.putInt("selectedTab", Math.max(0, tabs.indexOf(current))); } super.onSaveInstanceState(state); }
    /**
     * Entries that are neither empty nor http(s) are skipped, and at most 20 tabs return. The
     * saved index is clamped to the restored count; for example, index 5 with 3 restored tabs
     * selects tab 2. An empty result opens one home tab.
     */
    void restoreTabs(Bundle state) {
        ArrayList<String> urls = state.getStringArrayList("openTabs");
        if (urls != null) for (String raw : urls) {
            if (tabs.size() >= 20) break;
            if (!raw.isEmpty() && !raw.matches("(?i)^https?://.*")) continue;
            newTab(raw.isEmpty() ? null : raw);
        }
        if (tabs.isEmpty()) newTab(null);
        int selected = Math.max(0, Math.min(tabs.size() - 1, state.getInt("selectedTab", 0)));
        select(tabs.get(selected));
        advanced.applyAll();
    }
    /**
     * Pauses every tab, disposes all hidden popups instead of letting them run in the background,
     * and flushes cookies to storage. The copy of hidden avoids changing the list while iterating
     * it.
     */
    @Override protected void onPause() { super.onPause(); if (vault != null) vault.pause(); if (advanced != null) advanced.saveSession(); for (WebView tab : tabs) tab.onPause(); for (WebView temp : new ArrayList<>(hidden)) disposeHidden(temp); CookieManager.getInstance().flush(); }
    /**
     * Only tabs are resumed, since hidden popups were all disposed in onPause.
     */
    @Override protected void onResume() { super.onResume(); for (WebView tab : tabs) tab.onResume(); }
    /**
     * Raising the generation ends any picker polls, and clearing the handler drops pending popup
     * timers and delayed tasks. Private data is wiped only when the activity is truly ending, not
     * when it is recreated for a configuration change, so a rotated private session keeps its
     * state.
     */
    @Override protected void onDestroy() { pickerGeneration++; if (vault != null) vault.close(); if (transfers != null) transfers.close(); if (textTools != null) textTools.close(); handler.removeCallbacksAndMessages(null); if (privateMode() && !isChangingConfigurations()) clearData(); for (WebView temp : new ArrayList<>(hidden)) disposeHidden(temp); for (WebView tab : tabs) { content.removeView(tab); tab.destroy(); } super.onDestroy(); }
    /**
     * Routes results by request code: 90 to the vault with success or failure, 82 and 83 to
     * transfers, 81 to the text tools, and 80 to the pending page file chooser. That callback is
     * cleared after being answered once.
     */
    @Override protected void onActivityResult(int code, int result, Intent data) { super.onActivityResult(code, result, data); if (code == 90) { vault.authenticated(result == RESULT_OK); return; } if ((code == 82 || code == 83) && result == RESULT_OK && data != null && data.getData() != null) transfers.selected(code, data.getData()); if (code == 81 && result == RESULT_OK && data != null && data.getData() != null) textTools.local(data.getData()); if (code != 80 || fileCallback == null) return; fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data)); fileCallback = null; }
}
