/*
 * Launches BootActivity under Robolectric with native graphics and builds MainActivity from the
 * intent it tried to start. It then pumps the main looper until a fragment fills the main
 * container or twenty seconds pass. Finally it prints the visible texts of the window and of any
 * dialog still showing, and draws the decor view at 480 by 800 into a PNG.
 */
package com.cytevel.autotransfer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytevel.autotransfer.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): runs the real app in its host, Android under Robolectric. The launcher
 * BootActivity starts MainActivity; once its root fragment is set, the visible texts are printed and
 * the screen is saved as target/app-start.png. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        BootActivity boot = Robolectric.buildActivity(BootActivity.class).setup().get();
        // Robolectric records startActivity instead of launching anything; this call takes that
        // intent off the queue, and it is null when BootActivity started nothing.
        Intent next = shadowOf(boot).getNextStartedActivity();
        System.out.println("BootActivity started: " + (next == null ? "nothing" : next.getComponent().getClassName()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Wall-clock deadline: if no fragment appears, the loop still ends and the dump runs,
        // printing the fragment as null.
        long end = System.currentTimeMillis() + 20000;
        while (main.getSupportFragmentManager().findFragmentById(main.getFragmentContainerId()) == null
                && System.currentTimeMillis() < end) {
            // The sleep gives background threads time to post work; idling then runs what they
            // queued on the main looper.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View screen = main.getWindow().getDecorView();
        System.out.println("Screen: " + main.getClass().getName() + ", fragment "
                + main.getSupportFragmentManager().findFragmentById(main.getFragmentContainerId()));
        printTexts(screen);
        // The latest dialog may already be dismissed, so only one that is still showing is dumped.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog on top:");
            printTexts(dialog.getWindow().getDecorView());
        }
        // The view is measured and laid out at exactly the bitmap's size, so the drawing fills it.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory; mkdirs creates target when it
        // is absent.
        File png = new File("target/app-start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    /**
     * Depth-first walk: a view that is not VISIBLE hides its whole subtree, and TextViews with
     * empty text print nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
