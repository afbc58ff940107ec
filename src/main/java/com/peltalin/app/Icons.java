/*
 * Switches the launcher icon between themes by enabling one launcher component and resetting the
 * others. THEMES pairs each theme id with a component suffix under the app package. launcher works
 * out which component is currently showing, and set uses that to skip redundant changes.
 */
package com.peltalin.app;

import android.content.ComponentName;
import android.content.Context;

/** ערכות-נושא לאייקון האפליקציה: מחליפים את הרכיב הפעיל דרך
 *  PackageManager.setComponentEnabledSetting. */
final class Icons {
    private Icons() {}

    static final String[][] THEMES = {
        { "sea",   ".MainActivity" },
        { "sky",   ".IconSky" },
        { "mint",  ".IconMint" },
        { "lilac", ".IconLilac" },
        { "night", ".IconNight" },
    };

    static ComponentName comp(Context a, String name) {
        return new ComponentName(a.getPackageName(), a.getPackageName() + name);
    }

    /** שם המחלקה של הערכה שאייקון הלאנצ׳ר משקף כרגע. */
    static String launcher(Context a) {
        android.content.pm.PackageManager pm = a.getPackageManager();
        for (String[] t : THEMES) {
            // The main component is never tested here; it is the answer only when no alias is
            // explicitly enabled.
            if (t[0].equals("sea")) continue;
            try {
                if (pm.getComponentEnabledSetting(comp(a, t[1]))
                        == android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
                    return comp(a, t[1]).getClassName();
            } catch (Exception ignored) {}
        }
        return comp(a, ".MainActivity").getClassName();
    }

    /** מפעיל ערכה לפי מזהה; false אם המזהה לא ידוע או שהערכה כבר פעילה. */
    static boolean set(Context a, String id) {
        String target = null;
        for (String[] t : THEMES) if (t[0].equals(id)) target = t[1];
        if (target == null) return false;
        if (comp(a, target).getClassName().equals(launcher(a))) return false; // כבר פעילה
        android.content.pm.PackageManager pm = a.getPackageManager();
        // The target is switched on before the others are switched off. The main component goes
        // back to its default state rather than being forced to enabled.
        pm.setComponentEnabledSetting(comp(a, target), target.equals(".MainActivity")
                ? android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                : android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                android.content.pm.PackageManager.DONT_KILL_APP);
        for (String[] t : THEMES) {
            // Every other alias returns to its default state while the main component is
            // explicitly disabled, so launcher then reports the target. DONT_KILL_APP keeps the
            // running process alive.
            if (!t[1].equals(target)) pm.setComponentEnabledSetting(comp(a, t[1]),
                    t[1].equals(".MainActivity")
                            ? android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                            : android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                    android.content.pm.PackageManager.DONT_KILL_APP);
        }
        return true;
    }
}
