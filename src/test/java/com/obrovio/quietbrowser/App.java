package com.obrovio.quietbrowser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Drives the app as a user would and plays the host's and the page's parts for the tests. */
final class App {
    static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /** Clicks the view whose content description or text is {@code label}, in the activity or in the newest dialog. */
    static void tap(View root, String label) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
        assertTrue("no view labelled " + label, !found.isEmpty());
        View view = found.get(0);
        for (View candidate : found) if (label.contentEquals(candidate.getContentDescription() == null ? "" : candidate.getContentDescription())
                || candidate instanceof android.widget.TextView && label.contentEquals(((android.widget.TextView) candidate).getText())) { view = candidate; break; }
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle();
    }
    static void tap(MainActivity activity, String label) { tap(activity.getWindow().getDecorView(), label); }
    static void tapInDialog(String label) { tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label); }

    /** Opens the browser menu and chooses a row by its title. */
    static void menu(MainActivity activity, String title) { tap(activity, "Browser menu"); tapInDialog(title); }

    static AlertDialog alert() { return ShadowAlertDialog.getLatestAlertDialog(); }
    static String message() { return String.valueOf(shadowOf(alert()).getMessage()); }
    static String title() { return String.valueOf(shadowOf(alert()).getTitle()); }

    /** Chooses a list item of the newest alert dialog. */
    static void choose(String item) {
        CharSequence[] items = shadowOf(alert()).getItems();
        for (int i = 0; i < items.length; i++) if (item.contentEquals(items[i])) { shadowOf(alert()).clickOnItem(i); idle(); return; }
        throw new AssertionError("no item " + item);
    }
    static void button(int which) { alert().getButton(which).performClick(); idle(); }
    static void ok() { button(DialogInterface.BUTTON_POSITIVE); }

    static ShadowWebView web(WebView view) { return shadowOf(view); }

    /** Plays a page that finished loading {@code url} in {@code view}. */
    static void load(WebView view, String url) {
        view.loadUrl(url);
        web(view).pushEntryToHistory(url);
        web(view).getWebViewClient().onPageFinished(view, url);
        idle();
    }

    /** Plays the page's answer to the newest script that the app ran in {@code view}. */
    static void answer(WebView view, String json) {
        ValueCallback<String> callback = web(view).getLastEvaluatedJavascriptCallback();
        callback.onReceiveValue(json);
        idle();
    }

    /** Plays the system screen that the app opened last for a result, and returns the screen's request. */
    static Intent reply(MainActivity activity, int result, Intent data) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, result, data);
        idle();
        return request;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the app's background work has answered. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out; last dialog: " + (alert() == null ? null : message()), System.currentTimeMillis() < end);
            idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static Dialog latest() { return ShadowDialog.getLatestDialog(); }
}
