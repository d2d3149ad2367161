package com.cytevel.autotransfer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import com.cytevel.autotransfer.main.task.model.TransferItem;
import com.orm.SugarRecord;
import app.prefs.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class ShellPrefsProbe {
    @Test public void a() {
        TransferItem item = new TransferItem();
        try { System.out.println("PROBE save=" + item.save()); } catch (Throwable t) { t.printStackTrace(System.out); }
        try { System.out.println("PROBE count=" + SugarRecord.count(TransferItem.class)); } catch (Throwable t) { t.printStackTrace(System.out); }
        try { System.out.println("PROBE config=" + item.toConfig()); System.out.println("PROBE json=" + new com.google.gson.Gson().toJson(item.toConfig())); } catch (Throwable t) { t.printStackTrace(System.out); }
        System.out.println("PROBE version=" + AppPreferences.instance.getMigrateVersion());
    }
}
