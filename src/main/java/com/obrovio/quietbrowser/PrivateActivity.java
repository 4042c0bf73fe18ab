/*
 * Runs the normal browser with privateMode always true, so the vault refuses use.
 */
package com.obrovio.quietbrowser;

public class PrivateActivity extends MainActivity {
    @Override
    protected boolean privateMode() { return true; }
}
