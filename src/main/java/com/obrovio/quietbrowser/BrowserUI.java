/*
 * Builds every dialog for a browser activity in code, with no layout files, and sends each user
 * choice back to that activity. Shared helpers create text views, vertical layouts and tappable
 * icon rows. The bottom sheet wraps any body in a scrollable panel. The menu, site information and
 * tab switcher are built from these helpers and read the activity's current tab, tab list and mode
 * flags each time they open. A dialog is built fresh on each call, so every label reflects the
 * state at that moment.
 */
package com.obrovio.quietbrowser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/* Builds the app's themed dialogs: the bottom menu sheet, the site info dialog
 and the tab switcher. Menu actions are routed back through MainActivity. */
final class BrowserUI {
    /**
     * Every view, size conversion, icon button and menu action goes through this activity, so a
     * builder here works only while the activity is alive.
     */
    final MainActivity activity;
    BrowserUI(MainActivity activity) { this.activity = activity; }

    /**
     * The size is in scaled pixels, because setTextSize with one argument uses sp units.
     */
    TextView text(String value, int sp, int color) { TextView view = new TextView(activity); view.setText(value); view.setTextSize(sp); view.setTextColor(color); return view; }
    LinearLayout vertical() { LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); return layout; }

    /**
     * The body passed in is placed inside a ScrollView, so a long menu scrolls instead of pushing
     * the close button off screen. The dialog is shown before it is returned.
     */
    Dialog sheet(String title, String subtitle, LinearLayout body) {
        final Dialog dialog = new Dialog(activity);
        LinearLayout root = vertical();
        root.setPadding(activity.dp(18), activity.dp(12), activity.dp(18), activity.dp(14));
        root.setBackground(BrowserStyle.round(BrowserStyle.SURFACE, activity.dp(25)));
        View grip = new View(activity); grip.setBackground(BrowserStyle.round(0xFF536078, activity.dp(3)));
        // The small centred bar is only a drag-handle look; no gesture is attached to it.
        LinearLayout.LayoutParams gripParams = new LinearLayout.LayoutParams(activity.dp(34), activity.dp(4)); gripParams.gravity = Gravity.CENTER; gripParams.bottomMargin = activity.dp(17); root.addView(grip, gripParams);
        LinearLayout heading = new LinearLayout(activity); heading.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout labels = vertical(); TextView headingText = text(title, 21, BrowserStyle.TEXT); headingText.setTypeface(null, Typeface.BOLD); labels.addView(headingText);
        if (subtitle != null) { TextView sub = text(subtitle, 12, BrowserStyle.MUTED); sub.setPadding(0, activity.dp(4), 0, activity.dp(6)); labels.addView(sub); }
        heading.addView(labels, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The labels column has weight 1 and zero width, so it takes all the space left by the
        // close button and long titles cannot push the button away.
        activity.iconButton(heading, "close", "Close", dialog::dismiss, 48); root.addView(heading);
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(false); scroll.addView(body); root.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        // The window is fetched after show() and then changed, so these attributes apply to the
        // visible window.
        dialog.setContentView(root); dialog.show(); Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Width -1 means match parent and height -2 means wrap content, which anchors a full-width
        // sheet to the bottom edge over a 45% dim.
        WindowManager.LayoutParams params = window.getAttributes(); params.gravity = Gravity.BOTTOM; params.width = -1; params.height = -2; params.dimAmount = .45f; window.setAttributes(params);
        // Cap the sheet at 86% of the screen height once it has been laid out.
        int maximum = (int) (activity.getResources().getDisplayMetrics().heightPixels * .86f);
        // The check runs after layout because getHeight() is zero until then. For example, on a
        // 2000px screen the limit is 1720, so a 2100px sheet is clamped to 1720 and the ScrollView
        // scrolls the remainder.
        root.post(() -> { if (dialog.isShowing() && root.getHeight() > maximum) window.setLayout(-1, maximum); });
        return dialog;
    }

    /**
     * Section headings are small muted text with wide letter spacing and extra top padding, which
     * separates groups without divider views.
     */
    void group(LinearLayout parent, String label) { TextView view = text(label, 10, BrowserStyle.MUTED); view.setLetterSpacing(.13f); view.setPadding(activity.dp(12), activity.dp(20), activity.dp(12), activity.dp(7)); parent.addView(view); }
    /**
     * The subtitle line is added only when it is non-null, so rows with and without detail text
     * share one builder.
     */
    void row(LinearLayout parent, String icon, String title, String subtitle, Runnable action) {
        LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(activity.dp(10), activity.dp(10), activity.dp(12), activity.dp(10)); row.setMinimumHeight(activity.dp(53)); row.setBackground(BrowserStyle.ripple(Color.TRANSPARENT, activity.dp(12)));
        // The icon is drawn as a compound drawable at 22dp inside a fixed 42dp column, so the
        // titles of all rows line up.
        TextView glyph = text("", 16, BrowserStyle.ACCENT); BrowserStyle.Icon drawn = new BrowserStyle.Icon(icon, BrowserStyle.ACCENT); drawn.setBounds(0, 0, activity.dp(22), activity.dp(22)); glyph.setCompoundDrawables(drawn, null, null, null); row.addView(glyph, new LinearLayout.LayoutParams(activity.dp(42), -2));
        LinearLayout labels = vertical(); labels.addView(text(title, 15, BrowserStyle.TEXT)); if (subtitle != null) { TextView sub = text(subtitle, 11, BrowserStyle.MUTED); sub.setPadding(0, activity.dp(4), 0, 0); labels.addView(sub); }
        row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1)); row.setOnClickListener(view -> action.run()); parent.addView(row);
    }

    /**
     * Each entry dismisses the sheet before it acts, so any dialog opened by the action is not
     * stacked under the menu.
     */
    void menu() {
        // The sheet is created last, so the actions reach it through this holder.
        LinearLayout body = vertical(); final Dialog[] reference = new Dialog[1];
        LinearLayout actions = new LinearLayout(activity); actions.setPadding(0, activity.dp(8), 0, activity.dp(4));
        activity.iconButton(actions, "plus", "New tab", () -> { reference[0].dismiss(); activity.newTab(null); }, 0);
        activity.iconButton(actions, "star", "Bookmark page", () -> { reference[0].dismiss(); activity.performMenuAction(3); }, 0);
        activity.iconButton(actions, "reload", "Reload page", () -> { reference[0].dismiss(); activity.current.reload(); }, 0);
        activity.iconButton(actions, "share", "Share page", () -> { reference[0].dismiss(); activity.performMenuAction(6); }, 0); body.addView(actions);
        group(body, "BROWSING"); item(body, reference, "star", "Bookmarks", null, 2); item(body, reference, "history", "History", null, 4);
        // startActivity throws when no app handles the downloads view, and the catch turns that
        // into a message instead of a crash.
        row(body, "download", "Downloads", null, () -> { reference[0].dismiss(); try { activity.startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)); } catch (Exception ignored) { activity.textTools.error("Open your Files app to view Downloads."); }});
        group(body, "PAGE TOOLS"); item(body, reference, "search", "Find in page", null, 5);
        // The label shows the mode the tap would switch to, not the current mode.
        String siteLabel = activity.desktop ? "Use mobile site" : "Use desktop site"; item(body, reference, "tabs", siteLabel, null, 7);
        // The subtitle shows the current tab's text zoom, for example "100%".
        item(body, reference, "text", "Text size", activity.current.getSettings().getTextZoom() + "%", 10);
        group(body, "QUIET & PRIVACY"); String quietDetail = activity.quiet(activity.current) ? "On · ads and adblock warnings" : "Off";
        item(body, reference, "shield", "Quiet mode for this site", quietDetail, 8); item(body, reference, "site", "Hide embedded elements", "Tap an element or reset saved rules", 14); item(body, reference, "tabs", "Allow next popup", "For a login or a new-window link", 9);
        String privateLabel = activity.privateMode() ? "End private session" : "New private session"; item(body, reference, "shield", privateLabel, null, 1);
        group(body, "TEXT & YOUR DATA"); item(body, reference, "text", "Copy text from image / PDF", "Offline English recognition", 13); item(body, reference, "download", "Import & export", "Favorites and browser settings", 15); item(body, reference, "shield", "Passwords", "Screen-lock protected login vault", 17);
        group(body, "BROWSER"); item(body, reference, "site", "Advanced settings", "Search, page content, privacy and startup", 16); item(body, reference, "history", "Clear browsing data", null, 11); item(body, reference, "site", "About Quiet Browser", "Version 0.4.1", 12);
        // The subtitle shows "Private session" in private mode. When the host of the current
        // address equals "quiet.invalid" it shows a generic line. Otherwise it shows the host
        // itself.
        String subtitle = activity.privateMode() ? "Private session" : activity.host(activity.current.getUrl()).equals("quiet.invalid") ? "Your browsing tools" : activity.host(activity.current.getUrl());
        // Filling the holder only here is safe, because the lambdas read it on tap, after the
        // sheet exists.
        reference[0] = sheet("Quiet Browser", subtitle, body);
    }
    /**
     * The number is the code that performMenuAction receives for this entry.
     */
    void item(LinearLayout parent, Dialog[] reference, String glyph, String title, String subtitle, int action) { row(parent, glyph, title, subtitle, () -> { reference[0].dismiss(); activity.performMenuAction(action); }); }
    void site() {
        String address = activity.current.getUrl();
        // The scheme is judged by prefix alone, so a null address or any other scheme, such as a
        // file or data URL, is reported as a local page.
        String connection = address != null && address.startsWith("https:") ? "HTTPS" : address != null && address.startsWith("http:") ? "HTTP" : "local page";
        String message = "Connection: " + connection + "\n\nQuiet mode: " + (activity.quiet(activity.current) ? "On" : "Off") + "\nRecognized ads, adblock warnings and intrusive overlays are visually hidden.\n\nLoaded ads can still track and use data.";
        // The positive button runs the same action code 8 as the menu's quiet-mode entry, and its
        // label names the state the tap leads to.
        new AlertDialog.Builder(activity).setTitle(activity.host(address).equals("quiet.invalid") ? "Quiet Browser" : activity.host(address)).setMessage(message).setPositiveButton(activity.quiet(activity.current) ? "Turn Quiet off" : "Turn Quiet on", (dialog, which) -> activity.performMenuAction(8)).setNeutralButton("Hide an element", (dialog, which) -> activity.elementMenu()).setNegativeButton("Close", null).show();
    }
    /**
     * Opens a full-screen switcher that shows each tab in the activity's list as a card, two per
     * row, with a live snapshot when one can be drawn.
     */
    void tabs() {
        final Dialog dialog = new Dialog(activity); LinearLayout root = vertical(); root.setPadding(activity.dp(15), activity.dp(14), activity.dp(15), activity.dp(12)); root.setBackgroundColor(BrowserStyle.BG);
        // The heading count is taken once at build time, so it is correct only because closing a
        // tab rebuilds the whole dialog.
        LinearLayout header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL); TextView heading = text((activity.privateMode() ? "Private tabs" : "Your tabs") + "  ·  " + activity.tabs.size(), 23, BrowserStyle.TEXT); heading.setTypeface(null, Typeface.BOLD); header.addView(heading, new LinearLayout.LayoutParams(0, -2, 1)); activity.iconButton(header, "plus", "New tab", () -> { dialog.dismiss(); activity.newTab(null); }, 48); activity.iconButton(header, "close", "Close tab switcher", dialog::dismiss, 48); root.addView(header);
        ScrollView scroller = new ScrollView(activity); LinearLayout grid = vertical(); scroller.addView(grid); root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1)); ArrayList<Bitmap> previews = new ArrayList<>();
        LinearLayout lastRow = null;
        // Two tab cards per row.
        for (int index = 0; index < activity.tabs.size(); index++) {
            // A new row starts at each even index, so the cards at indices 0 and 1 share a row,
            // then 2 and 3, and so on.
            final WebView tab = activity.tabs.get(index); if (index % 2 == 0) { lastRow = new LinearLayout(activity); grid.addView(lastRow); }
            // The current tab gets a 2dp accent border and the others a 1dp plain border.
            LinearLayout card = vertical(); GradientDrawable cardShape = BrowserStyle.round(BrowserStyle.SURFACE, activity.dp(17)); cardShape.setStroke(activity.dp(tab == activity.current ? 2 : 1), tab == activity.current ? BrowserStyle.ACCENT : BrowserStyle.FIELD); card.setBackground(cardShape); card.setPadding(activity.dp(3), activity.dp(3), activity.dp(3), activity.dp(3));
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(0, -2, 1); cardParams.setMargins(activity.dp(5), activity.dp(7), activity.dp(5), activity.dp(7)); lastRow.addView(card, cardParams);
            LinearLayout cardHeader = new LinearLayout(activity); cardHeader.setGravity(Gravity.CENTER_VERTICAL); TextView tabLabel = text(tab.getTitle() == null ? "New tab" : tab.getTitle(), 13, BrowserStyle.TEXT); tabLabel.setMaxLines(1); tabLabel.setEllipsize(TextUtils.TruncateAt.END); tabLabel.setPadding(activity.dp(8), 0, 0, 0); cardHeader.addView(tabLabel, new LinearLayout.LayoutParams(0, activity.dp(42), 1));
            // After the tab is closed, tabs() runs again so the grid, the count and the highlight
            // show the new list.
            activity.iconButton(cardHeader, "close", "Close tab", () -> { dialog.dismiss(); activity.closeTab(tab); tabs(); }, 40); card.addView(cardHeader);
            // The placeholder stays under the snapshot. A tab never laid out, or one whose drawing
            // throws, still shows its host. For example, a 1080x720 tab gives a 240x160 bitmap
            // drawn at a scale of about 0.22, while a 1080x2000 tab would need 444 rows and is
            // clamped to 340.
            FrameLayout frame = new FrameLayout(activity); frame.setBackground(BrowserStyle.round(BrowserStyle.FIELD, activity.dp(12))); card.addView(frame, new LinearLayout.LayoutParams(-1, activity.dp(190))); TextView placeholder = text("Quiet Browser\n\n" + (activity.host(tab.getUrl()).equals("quiet.invalid") ? "New tab" : activity.host(tab.getUrl())), 16, BrowserStyle.MUTED); placeholder.setGravity(Gravity.CENTER); frame.addView(placeholder, new FrameLayout.LayoutParams(-1, -1));
            // Draw a 240px-wide snapshot of the page over the placeholder when the tab has been laid out.
            try { int width = tab.getWidth(), height = tab.getHeight(); if (width > 0 && height > 0) { Bitmap shot = Bitmap.createBitmap(240, Math.min(340, Math.max(1, height * 240 / width)), Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(shot); float scale = 240f / width; canvas.scale(scale, scale); tab.draw(canvas); previews.add(shot); ImageView preview = new ImageView(activity); preview.setImageBitmap(shot); preview.setScaleType(ImageView.ScaleType.CENTER_CROP); frame.addView(preview, new FrameLayout.LayoutParams(-1, -1)); } } catch (Throwable ignored) {}
            // Both the preview area and the title select the tab, while the close button in the
            // header does not.
            frame.setOnClickListener(view -> { dialog.dismiss(); activity.select(tab); }); tabLabel.setOnClickListener(view -> { dialog.dismiss(); activity.select(tab); });
        }
        // With an odd tab count, an empty view with weight 1 fills the last row so the lone card
        // keeps half the width. The snapshots are recycled when the dialog is dismissed, and the
        // window is made full screen after show().
        if (activity.tabs.size() % 2 == 1) lastRow.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1)); dialog.setContentView(root); dialog.setOnDismissListener(ignored -> { for (Bitmap shot : previews) shot.recycle(); }); dialog.show(); dialog.getWindow().setLayout(-1, -1);
    }
}
