/*
 * Stand-in for the WebView provider's parsing of a file chooser's answer
 * (WebChromeClient.FileChooserParams.parseResult), which Robolectric's WebView does not have.
 * A Robolectric shadow registered in robolectric.properties: the picked files of an accepted
 * answer, or null.
 */
package com.obrovio.quietbrowser.host;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        ClipData clip = data.getClipData();
        if (clip != null && clip.getItemCount() > 0) {
            Uri[] picked = new Uri[clip.getItemCount()];
            for (int i = 0; i < picked.length; i++) picked[i] = clip.getItemAt(i).getUri();
            return picked;
        }
        return data.getData() == null ? null : new Uri[]{data.getData()};
    }
}
