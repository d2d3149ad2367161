package app.media;

import android.app.Application;
import app.transfer.task.TransferTask;
import com.cytevel.autotransfer.main.task.model.TransferMode;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EngineDebugTest {
    @Test
    public void debug() throws Exception {
        ShadowLog.stream = System.out;
        Application ctx = RuntimeEnvironment.getApplication();
        TransferTask task = TransferTask.create();
        task.setTransferMode(TransferMode.MOVE);
        File src = new File(ctx.getFilesDir(), "s"); src.mkdirs();
        File dst = new File(ctx.getFilesDir(), "d"); dst.mkdirs();
        new File(src, "a.txt").createNewFile();
        task.setPathFrom(src.getPath()); task.setPathTo(dst.getPath());
        task.setRunning(true);
        System.out.println("DBG json " + task.toJson() + " pref " + app.prefs.AppPreferences.instance.getTask1() + " ready " + billing.BillingRegistry.INSTANCE.isReady());
        TransferTask t = TransferTask.findByIdTime(task.getIdTime());
        System.out.println("DBG found " + t);
        System.out.println("DBG from " + t.getFromFile() + " " + t.getFromFile().exists());
        System.out.println("DBG to " + t.getToFile().exists());
        System.out.println("DBG ignores " + com.cytevel.autotransfer.main.task.model.TransferItemIgnore.Companion.findByItemId(1));
        System.out.println("DBG idx " + com.cytevel.autotransfer.main.task.model.TransferItemIndex.Companion.findOrCreate(0, 1, "x").getId());
    }
}
