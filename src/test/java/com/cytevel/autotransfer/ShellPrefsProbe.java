package com.cytevel.autotransfer;

import org.junit.Test;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import android.preference.PreferenceManager;
import app.prefs.AppPreferences;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellPrefsProbe {
    @Test public void a() {
        System.out.println("PROBE a: version=" + AppPreferences.instance.getMigrateVersion());
        AppPreferences.instance.setMigrateVersion(5);
    }
    @Test public void b() {
        System.out.println("PROBE b: version=" + AppPreferences.instance.getMigrateVersion()
            + " fresh=" + PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("migrate_version", -7));
    }
}
