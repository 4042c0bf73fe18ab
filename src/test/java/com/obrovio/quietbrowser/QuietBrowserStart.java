package com.obrovio.quietbrowser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app the way Android starts it, under Robolectric, its host here: builds MainActivity
 * (or PrivateActivity with -Dquiet.start=private) through its lifecycle, lets its looper run and
 * saves a picture of its window to target/. It does the host's part only and is not one of the
 * tests: run it with `mvn test -Dtest=QuietBrowserStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class QuietBrowserStart {
    @Test
    public void start() throws Exception {
        boolean isPrivate = "private".equals(System.getProperty("quiet.start"));
        Class<? extends MainActivity> type = isPrivate ? PrivateActivity.class : MainActivity.class;
        Activity activity = Robolectric.buildActivity(type).setup().get();
        ShadowLooper.idleMainLooper();
        View window = activity.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 2340);
        Bitmap picture = Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(picture));
        File file = new File("target", (isPrivate ? "private" : "main") + "-window.png");
        try (OutputStream out = new FileOutputStream(file)) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Quiet Browser started; window saved to " + file.getAbsolutePath());
    }
}
