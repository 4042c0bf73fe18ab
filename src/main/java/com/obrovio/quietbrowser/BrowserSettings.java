/*
 * Reads browser options from activity.prefs and pushes them into WebViews through apply and
 * applyAll. It also builds the advanced settings dialog, converts settings to and from JSON for
 * backups, and saves and restores the open tab list. Every switch in the dialog writes its
 * preference and then calls applyAll, so open tabs change at once. saveSession and the restore
 * part of startup run only outside private mode while "restoreTabs" is on. startup creates tabs
 * before calling applyAll so that the settings reach them.
 */
package com.obrovio.quietbrowser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

final class BrowserSettings {
    final MainActivity activity;
    /**
     * The only boolean keys that reset clears and that export and import carry; "textZoom" is
     * reset but is neither exported nor imported.
     */
    static final String[] BOOL_KEYS = { "javascript", "images", "autoplay", "darkPages", "thirdPartyCookies",
            "backgroundPopups", "systemAutofill", "showBottomBar", "restoreTabs", "desktopDefault" };

    BrowserSettings(MainActivity activity) { this.activity = activity; }

    /**
     * "Qwant" is used whenever no engine has been stored.
     */
    String engine() { return activity.prefs.getString("searchEngine", "Qwant"); }
    String searchBase() { return SearchEngine.base(engine()); }
    String search(String query) { return SearchEngine.url(engine(), query); }

    /**
     * Passing null as the user agent restores the WebView default, and wide viewport and overview
     * mode are turned on only in desktop mode.
     */
    void desktop(WebView view, boolean enabled) {
        WebSettings s = view.getSettings();
        String userAgent = null;
        if (enabled) {
            // Turn the default mobile WebView user agent into a desktop Linux one
            String base = WebSettings.getDefaultUserAgent(activity);
            // The replacements run in this order: "; wv" is removed first, then "Android" becomes
            // "X11; Linux x86_64", then "Mobile " is dropped, so "(Linux; Android 14; wv) ...
            // Mobile " becomes "(Linux; X11; Linux x86_64 14) ... ".
            userAgent = base.replace("; wv", "")
                    .replace("Android", "X11; Linux x86_64")
                    .replace("Mobile ", "");
        }
        s.setUserAgentString(userAgent);
        s.setUseWideViewPort(enabled);
        s.setLoadWithOverviewMode(enabled);
    }

    void apply(WebView view) {
        WebSettings s = view.getSettings();
        s.setJavaScriptEnabled(activity.prefs.getBoolean("javascript", true));
        s.setLoadsImagesAutomatically(activity.prefs.getBoolean("images", true));
        s.setTextZoom(activity.prefs.getInt("textZoom", 100));
        // A view listed in hidden needs a user gesture for media even when autoplay is on.
        s.setMediaPlaybackRequiresUserGesture(activity.hidden.contains(view)
            || !activity.prefs.getBoolean("autoplay", false));
        // API 33 and above use algorithmic darkening and API 29 to 32 use force dark; in both
        // cases BrowserStyle.DARK must also be true, and below 29 nothing is set.
        if (Build.VERSION.SDK_INT >= 33)
            s.setAlgorithmicDarkeningAllowed(BrowserStyle.DARK && activity.prefs.getBoolean("darkPages", false));
        else if (Build.VERSION.SDK_INT >= 29) s.setForceDark(
            activity.prefs.getBoolean("darkPages", false) && BrowserStyle.DARK
                ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
        CookieManager.getInstance().setAcceptThirdPartyCookies(view,
            activity.prefs.getBoolean("thirdPartyCookies", false));
        // Autofill is excluded for the view and its children in private mode, for hidden views, or
        // when the preference is off.
        view.setImportantForAutofill(activity.privateMode() || activity.hidden.contains(view)
            || !activity.prefs.getBoolean("systemAutofill", true)
            ? View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            : View.IMPORTANT_FOR_AUTOFILL_YES);
    }

    void applyAll() {
        for (WebView tab : activity.tabs) apply(tab);
        // The bottom bar's visibility is left untouched while customVideo is non-null.
        if (activity.nav != null && activity.customVideo == null) activity.nav.setVisibility(
            activity.prefs.getBoolean("showBottomBar", true) ? View.VISIBLE : View.GONE);
    }

    TextView label(String text, int sp, int color) {
        TextView tv = new TextView(activity);
        tv.setText(text); tv.setTextSize(sp); tv.setTextColor(color);
        return tv;
    }

    void group(LinearLayout layout, String title) {
        TextView tv = label(title, 11, BrowserStyle.ACCENT);
        tv.setPadding(0, activity.dp(25), 0, activity.dp(10));
        tv.setLetterSpacing(0.1f); layout.addView(tv);
    }

    /**
     * def must match the default used where the same key is read in apply or startup, or the
     * switch shows a state that differs from the one in effect.
     */
    void toggle(LinearLayout layout, String key, String title, String hint, boolean def, boolean available) {
        LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, activity.dp(10), 0, activity.dp(10));
        LinearLayout text = new LinearLayout(activity); text.setOrientation(LinearLayout.VERTICAL);
        text.addView(label(title, 16, BrowserStyle.TEXT));
        TextView detail = label(hint, 12, BrowserStyle.MUTED); detail.setPadding(0, activity.dp(4), activity.dp(12), 0);
        text.addView(detail);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Switch sw = new Switch(activity); sw.setContentDescription(title);
        sw.setChecked(activity.prefs.getBoolean(key, def)); sw.setEnabled(available);
        sw.setOnCheckedChangeListener((b, value) -> {
            activity.prefs.edit().putBoolean(key, value).apply();
            // Turning restore off also deletes the stored session so that old tabs cannot come
            // back later.
            if (key.equals("restoreTabs") && !value)
                activity.prefs.edit().remove("sessionTabs").remove("sessionSelected").apply();
            applyAll();
        });
        row.addView(sw); layout.addView(row);
    }

    void show() {
        Dialog dialog = new Dialog(activity); LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BrowserStyle.BG);
        root.setPadding(activity.dp(20), activity.dp(20), activity.dp(20), activity.dp(10));
        LinearLayout top = new LinearLayout(activity); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView heading = label("Advanced settings", 24, BrowserStyle.TEXT); heading.setTypeface(null, Typeface.BOLD);
        top.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        activity.iconButton(top, "close", "Close settings", dialog::dismiss, 48); root.addView(top);
        ScrollView scroll = new ScrollView(activity); LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL); scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        group(content, "APPEARANCE");
        Button appearance = new Button(activity);
        appearance.setText("Appearance: " + ThemeMode.valid(activity.prefs.getString("appearance", "System")));
        appearance.setOnClickListener(view -> {
            String[] choices = { "System", "Light", "Dark" };
            new AlertDialog.Builder(activity).setTitle("Browser appearance")
                .setSingleChoiceItems(choices, Arrays.asList(choices).indexOf(
                    ThemeMode.valid(activity.prefs.getString("appearance", "System"))), (d, which) -> {
                    activity.prefs.edit().putString("appearance", choices[which]).apply();
                    d.dismiss(); dialog.dismiss();
                    // Private mode skips recreate and only shows a message, so the private session
                    // stays open.
                    if (activity.privateMode()) activity.textTools.error(
                        "Appearance saved. End and reopen this private session to apply it; "
                        + "your current private session remains open.");
                    else activity.recreate();
                }).setNegativeButton("Cancel", null).show();
        });
        content.addView(appearance);
        content.addView(label("System follows your device's light/dark theme and uses its accent color "
            + "where available. Light gives the browser a white interface and requests light website colors. "
            + "A website can still use its own saved appearance.", 12, BrowserStyle.MUTED));
        group(content, "SEARCH & STARTUP");
        Button engine = new Button(activity); engine.setText("Search engine: " + engine());
        engine.setOnClickListener(view -> {
            String[] engines = { "Qwant", "DuckDuckGo", "Google", "Bing" };
            new AlertDialog.Builder(activity).setTitle("Default search engine")
                .setSingleChoiceItems(engines, Arrays.asList(engines).indexOf(engine()), (d, which) -> {
                    activity.prefs.edit().putString("searchEngine", engines[which]).apply();
                    engine.setText("Search engine: " + engines[which]);
                    // Only tabs on the quiet.invalid host are passed to home again; tabs showing
                    // other pages keep them.
                    for (WebView tab : activity.tabs) if (activity.host(tab.getUrl()).equals("quiet.invalid"))
                        activity.home(tab);
                    d.dismiss();
                }).setNegativeButton("Cancel", null).show();
        });
        content.addView(engine);
        toggle(content, "restoreTabs", "Restore tabs on startup",
            "Reopens regular HTTP(S) tabs. Private tabs are never saved.", false, true);
        toggle(content, "desktopDefault", "Open new tabs in desktop mode",
            "Existing tabs keep their own mobile/desktop mode.", false, true);

        group(content, "PAGE CONTENT"); toggle(content, "javascript", "JavaScript",
            "Needed by many websites and Quiet's visual ad cleanup. Reload open pages after changing.", true, true);
        toggle(content, "images", "Load page images", "Can reduce data use when disabled. Reload to apply fully.",
            true, true);
        toggle(content, "autoplay", "Allow media autoplay", "Applies to visible tabs. Hidden popup windows still require a gesture.",
            false, true);
        toggle(content, "darkPages", "Darken light pages", "WebView-dependent; requires Android 13 or newer. Reload to apply.",
            false, Build.VERSION.SDK_INT >= 33);
        Button textSize = new Button(activity); textSize.setText("Page text size");
        textSize.setOnClickListener(view -> activity.performMenuAction(10)); content.addView(textSize);

        group(content, "PRIVACY & PASSWORDS");
        toggle(content, "thirdPartyCookies", "Allow third-party cookies",
            "Off by default. Some sign-in or embedded features may need them.", false, true);
        toggle(content, "backgroundPopups", "Load unsolicited popups invisibly",
            "Off blocks them outright. On preserves the existing silent loading behavior.", true, true);
        toggle(content, "systemAutofill", "Android password-manager autofill",
            "Uses your selected Android provider. Disabled in private and hidden windows.", true, true);
        Button passwords = new Button(activity); passwords.setText("Saved passwords");
        passwords.setOnClickListener(view -> { dialog.dismiss(); activity.vault.menu(); });
        content.addView(passwords);

        group(content, "BROWSER CONTROLS");
        toggle(content, "showBottomBar", "Show bottom toolbar",
            "The top menu and tabs remain available when hidden.", true, true);
        Button reset = new Button(activity); reset.setText("Reset advanced settings");
        reset.setOnClickListener(view -> new AlertDialog.Builder(activity).setTitle("Reset advanced settings?")
            .setMessage("Restores Qwant and the default switches. Favorites, saved passwords and site-specific hiding rules remain.")
            .setPositiveButton("Reset", (d, i) -> {
                // Removing the keys, rather than writing values, lets every later read fall back
                // to its coded default.
                SharedPreferences.Editor e = activity.prefs.edit();
                for (String key : BOOL_KEYS) e.remove(key);
                e.remove("appearance").remove("searchEngine").remove("textZoom")
                    .remove("sessionTabs").remove("sessionSelected").apply();
                applyAll();
                for (WebView tab : activity.tabs) if (activity.host(tab.getUrl()).equals("quiet.invalid"))
                    activity.home(tab);
                dialog.dismiss();
                // In private mode the dialog is reopened instead of recreating the activity.
                if (!activity.privateMode()) activity.recreate();
                else show();
            }).setNegativeButton("Cancel", null).show());
        content.addView(reset);
        TextView note = label("Settings apply to regular browsing and private browsing separately. "
            + "Some page changes require a reload. Camera, microphone, location and website notifications "
            + "remain declined.", 12, BrowserStyle.MUTED);
        note.setPadding(0, activity.dp(16), 0, activity.dp(24)); content.addView(note);

        dialog.setContentView(root); dialog.show(); dialog.getWindow().setLayout(-1, -1);
    }

    /**
     * Booleans never stored are left out, so an import leaves the target's own defaults for them.
     */
    JSONObject exportSettings() throws Exception {
        JSONObject json = new JSONObject();
        json.put("appearance", ThemeMode.valid(activity.prefs.getString("appearance", "System")));
        json.put("searchEngine", engine());
        for (String key : BOOL_KEYS) if (activity.prefs.contains(key))
            json.put(key, activity.prefs.getBoolean(key, false));
        return json;
    }

    /**
     * Changes go only into the editor; the caller must apply or commit it. An unknown engine is
     * ignored, and a non-Boolean value such as the string "true" is skipped.
     */
    static void importSettings(JSONObject json, SharedPreferences.Editor editor) throws Exception {
        if (json.has("appearance"))
            editor.putString("appearance", ThemeMode.valid(json.optString("appearance", "System")));
        String engine = json.optString("searchEngine", "");
        if (Arrays.asList("Qwant", "DuckDuckGo", "Google", "Bing").contains(engine))
            editor.putString("searchEngine", engine);
        for (String key : BOOL_KEYS) if (json.opt(key) instanceof Boolean)
            editor.putBoolean(key, json.getBoolean(key));
    }

    void saveSession() {
        if (activity.privateMode() || !activity.prefs.getBoolean("restoreTabs", false)) return;
        JSONArray tabs = new JSONArray(); int selected = 0;
        for (WebView tab : activity.tabs) {
            String url = tab.getUrl();
            if (url == null || !url.matches("(?i)^https?://.*")
                || activity.host(url).equals("quiet.invalid")) continue;
            if (tab == activity.current) selected = tabs.length(); tabs.put(url);
        }
        activity.prefs.edit().putString("sessionTabs", tabs.toString())
            .putInt("sessionSelected", selected).apply();
    }

    void startup() {
        boolean restored = false;
        // Corrupt JSON or a non-string entry throws into the empty catch; tabs opened before that
        // point still count as restored.
        if (!activity.privateMode() && activity.prefs.getBoolean("restoreTabs", false)) try {
            JSONArray tabs = new JSONArray(activity.prefs.getString("sessionTabs", "[]"));
            // At most the first 20 stored entries are read, and any that are not http/https are
            // skipped.
            for (int i = 0; i < tabs.length() && i < 20; i++) {
                String url = tabs.getString(i);
                if (url.matches("(?i)^https?://.*")) { activity.newTab(url); restored = true; }
            }
            // The stored index is clamped to the tabs that exist: with 3 tabs, a stored 5 selects
            // index 2.
            if (restored) activity.select(activity.tabs.get(Math.max(0, Math.min(activity.tabs.size() - 1,
                activity.prefs.getInt("sessionSelected", 0)))));
        } catch (Exception ignored) {}
        // Without a restored tab, one new tab is opened so that the browser never starts without
        // tabs.
        if (!restored) activity.newTab(null);
        applyAll();
    }
}
