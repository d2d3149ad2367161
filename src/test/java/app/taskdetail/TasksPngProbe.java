package app.taskdetail;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import app.transfer.task.TransferTask;
import com.cytevel.autotransfer.main.MainActivity;
import com.cytevel.autotransfer.main.common.model.MessageToUser;
import java.io.FileOutputStream;
import java.time.Duration;
import net.cytevel.autotransfer.lite.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TasksPngProbe {
    static void save(View screen, String name) throws Exception {
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 1000);
        Bitmap b = Bitmap.createBitmap(480, 1000, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/tasks-" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
    @Test
    public void png() throws Exception {
        MessageToUser.markAllowBgMessageShown();
        TransferTask t = TransferTask.create();
        t.setJobName("Photos"); t.setPathFrom("/sdcard/DCIM"); t.setPathTo("/sdcard/Backup"); t.setRunning(false);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 200; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(10); }
        save(a.getWindow().getDecorView(), "list");
        View row = ((android.widget.ListView) a.findViewById(R.id.lvDetail)).getChildAt(0);
        row.findViewById(R.id.tvRenew).performClick();
        for (int i = 0; i < 200; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(10); }
        save(a.getWindow().getDecorView(), "detail");
        a.findViewById(R.id.tv_add_ignore).performClick();
        for (int i = 0; i < 100; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(10); }
        View sv = a.findViewById(R.id.sv_content);
        ((android.widget.ScrollView) sv).scrollTo(0, 10000);
        save(a.getWindow().getDecorView(), "detail2");
    }
}
