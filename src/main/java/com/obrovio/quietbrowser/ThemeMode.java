/*
 * Resolves the theme: "Dark" and "Light" override, and any other value follows the system; valid
 * maps unknown values to "System".
 */
package com.obrovio.quietbrowser;

final class ThemeMode {
    static boolean dark(String setting, boolean systemDark) {
        return "Dark".equals(setting)
                || !"Light".equals(setting) && systemDark;
    }

    static String valid(String setting) {
        return "Light".equals(setting) || "Dark".equals(setting)
                ? setting : "System";
    }
}
