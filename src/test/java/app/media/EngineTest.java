/*
 * Robolectric tests that run transfer jobs through TaskUtil.startMove on real source and target
 * folders under the app's files directory, then check files, index records, notifications and
 * media scans. A typical case builds tasks with task(), fills the source with write(), which also
 * stamps a chosen modification time, and calls run(), which sets the running flag, starts the job
 * and polls until isDoing clears. The test then asserts on what landed in each folder. Where a
 * case needs more than the free allowance, it first saves the permanent product into
 * BillingRegistry's entitlement store.
 */
package app.media;

import static testing.Poll.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import app.transfer.task.TransferTask;

import billing.BillingRegistry;
import billing.BillingUtil;

import com.cytevel.autotransfer.main.task.model.TransferItemIgnore;
import com.cytevel.autotransfer.main.task.model.TransferItemIndex;
import com.cytevel.autotransfer.main.task.model.TransferMode;
import com.orm.SugarRecord;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/**
 * The transfer engine, each job started through TaskUtil.startMove on real folders.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * Whole seconds, one minute back: now = 1000123456 ms gives 1000063000, so file systems that
     * keep seconds return it unchanged and comparisons with stored times are exact.
     */
    private static final long OLD = (System.currentTimeMillis() / 1000 - 60) * 1000;
    private Application app;
    /**
     * Counts tasks created in this test instance, giving each one its own root t0, t1, and so on.
     */
    private int folders;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void moveRecreatesTreeAndRemovesEmptiedFoldersUnlessKept() throws IOException {
        TransferTask task = task(TransferMode.MOVE);
        task.setIncludeSubDir(true);
        File src = src(task);
        write(src, "a.txt", "a", OLD);
        write(src, "sub/deep/b.txt", "b", OLD);
        run(task);
        assertEquals("a", read(dst(task), "a.txt"));
        assertEquals("b", read(dst(task), "sub/deep/b.txt"));
        assertFalse(new File(src, "a.txt").exists());
        // Both sub and sub/deep were left empty by the move and are gone.
        assertFalse(new File(src, "sub").exists());

        TransferTask kept = task(TransferMode.MOVE);
        kept.setIncludeSubDir(true);
        // With keepSubDir the emptied sub folder stays in the source while its file moves.
        kept.setKeepSubDir(true);
        write(src(kept), "sub/c.txt", "c", OLD);
        run(kept);
        assertEquals("c", read(dst(kept), "sub/c.txt"));
        assertTrue(new File(src(kept), "sub").isDirectory());
        assertFalse(new File(src(kept), "sub/c.txt").exists());
    }

    @Test
    public void copyIndexesFilesAndLaterCopiesOnlyNewOrChangedOnes() throws IOException {
        TransferTask task = task(TransferMode.COPY);
        task.setOverride(true);
        task.setEnableMd5(true);
        File src = src(task);
        File dst = dst(task);
        write(src, "a.txt", "aaa", OLD);
        write(src, "same.txt", "sss", OLD);
        write(src, "other.txt", "ooo", OLD);
        // Target copies are a minute older than the sources: same.txt matches in content, while
        // other.txt has the same length but different bytes.
        write(dst, "same.txt", "sss", OLD - 60000);
        write(dst, "other.txt", "xxx", OLD - 60000);
        run(task);
        assertEquals("aaa", read(dst, "a.txt"));
        assertTrue(new File(src, "a.txt").exists());
        // An equal target is adopted (left untouched); same length but another MD5 is replaced.
        assertEquals(OLD - 60000, new File(dst, "same.txt").lastModified());
        assertEquals("ooo", read(dst, "other.txt"));
        // The index row for a.txt records the source's modification time, OLD.
        List<TransferItemIndex> index = SugarRecord.find(TransferItemIndex.class, "name = ?", "a.txt");
        assertEquals(OLD, index.get(0).getLastModified());

        // With the target copy deleted, the second run must still skip a.txt, since the index says
        // the source is unchanged.
        new File(dst, "a.txt").delete();
        // A newer time and different content make same.txt count as changed, so it is copied over
        // the target.
        write(src, "same.txt", "changed", OLD + 30000);
        write(src, "new.txt", "n", OLD);
        run(task);
        assertFalse(new File(dst, "a.txt").exists());
        assertEquals("changed", read(dst, "same.txt"));
        assertEquals("n", read(dst, "new.txt"));
    }

    @Test
    public void copyIndexesSameNamesInDifferentFoldersApart() throws IOException {
        TransferTask task = task(TransferMode.COPY);
        task.setIncludeSubDir(true);
        write(src(task), "a.txt", "root", OLD);
        write(src(task), "sub/a.txt", "sub", OLD);
        run(task);
        assertEquals("root", read(dst(task), "a.txt"));
        assertEquals("sub", read(dst(task), "sub/a.txt"));
    }

    @Test
    public void freeUserGetsOnlyTheFirstIgnoreRule() throws IOException {
        TransferTask task = task(TransferMode.MOVE);
        // Rules "a" and "b" are saved in that order; without the entitlement only "a" applies, so
        // a.txt stays and b.txt moves.
        for (String prefix : new String[]{"a", "b"}) {
            TransferItemIgnore rule = new TransferItemIgnore(task.getIdTime());
            rule.setFilename(prefix);
            rule.save();
            write(src(task), prefix + ".txt", prefix, OLD);
        }
        run(task);
        assertTrue(new File(src(task), "a.txt").exists());
        assertTrue(new File(dst(task), "b.txt").exists());

        // After the permanent product is saved and the registry reloaded, the "b" rule applies
        // too, so a new b.txt stays in the source.
        BillingRegistry.INSTANCE.reload();
        BillingRegistry.INSTANCE.getEntitlementStore().save(BillingUtil.Product.All_Permanent.getSku(), "token", "test", r -> Unit.INSTANCE);
        write(src(task), "b.txt", "b", OLD);
        run(task);
        assertTrue(new File(src(task), "b.txt").exists());
    }

    @Test
    public void nameConflictOverridesOrRenames() throws IOException {
        TransferTask override = task(TransferMode.MOVE);
        override.setOverride(true);
        write(src(override), "a.txt", "new", OLD);
        write(dst(override), "a.txt", "old", OLD);
        run(override);
        assertEquals("new", read(dst(override), "a.txt"));
        // With override the target file is replaced in place and no renamed copy appears.
        assertFalse(new File(dst(override), "a (1).txt").exists());

        TransferTask rename = task(TransferMode.MOVE);
        write(src(rename), "a.b.txt", "new", OLD);
        write(dst(rename), "a.b.txt", "old", OLD);
        run(rename);
        assertEquals("old", read(dst(rename), "a.b.txt"));
        // The " (1)" suffix goes before the first dot: "a.b.txt" becomes "a (1).b.txt".
        assertEquals("new", read(dst(rename), "a (1).b.txt"));

        // A copy under a new name leaves the same-named file of another length in place.
        TransferTask copy = task(TransferMode.COPY);
        write(src(copy), "a.txt", "new", OLD);
        write(dst(copy), "a.txt", "older", OLD);
        run(copy);
        assertEquals("older", read(dst(copy), "a.txt"));
        assertEquals("new", read(dst(copy), "a (1).txt"));
    }

    @Test
    public void ignoreRulesForEachConditionWithDefaultAllowAndDefaultDeny() throws IOException {
        // cond (TransferItemIgnore's COND_* codes) -> pattern; the file that matches it comes next.
        String[] patterns = {"rep", "rep", "txt", "txt", "port", "port"};
        String[] matching = {"report.txt", "txt.log", "report.txt", "txt.log", "report.txt", "txt.log"};
        // Six conditions times two defaults give twelve tasks; for cond 0 with defaultAllow true,
        // "rep" matches report.txt, so report.txt stays and txt.log moves.
        for (int cond = 0; cond < 6; cond++) {
            for (boolean defaultAllow : new boolean[]{true, false}) {
                TransferTask task = task(TransferMode.MOVE);
                task.setRuleIsDefaultAllow(defaultAllow);
                TransferItemIgnore rule = new TransferItemIgnore(task.getIdTime());
                rule.setCond(cond);
                rule.setFilename(patterns[cond]);
                rule.save();
                write(src(task), "report.txt", "r", OLD);
                write(src(task), "txt.log", "l", OLD);
                run(task);
                // The file in each pair that the rule doesn't match.
                String other = matching[cond].equals("report.txt") ? "txt.log" : "report.txt";
                String moved = defaultAllow ? other : matching[cond];
                String kept = defaultAllow ? matching[cond] : other;
                String what = "cond " + cond + " defaultAllow " + defaultAllow;
                assertTrue(what, new File(dst(task), moved).exists());
                assertTrue(what, new File(src(task), kept).exists());
                assertFalse(what, new File(dst(task), kept).exists());
            }
        }
    }

    @Test
    public void fileChangedWithinDelayIsMovedByTheRetryPass() throws IOException {
        TransferTask task = task(TransferMode.MOVE);
        // The delay is in seconds, as the later check adds 2000 ms to the change time.
        task.setSyncDelayTime(2);
        write(src(task), "old.txt", "o", OLD);
        // Stamped with the current time, so the first pass finds it too fresh to move.
        long changed = write(src(task), "fresh.txt", "f", System.currentTimeMillis()).lastModified();
        task.setRunning(true);
        // Started directly rather than through run(), so the test can wait for the fresh file and
        // not only for the job to end.
        start(task, false);
        waitFor(() -> new File(dst(task), "fresh.txt").exists());
        // Not moved before the delay had passed; the older file went in the first pass.
        assertTrue(System.currentTimeMillis() >= changed + 2000);
        assertEquals("o", read(dst(task), "old.txt"));
        // Waits for the job to finish after the retry pass has moved the file.
        waitFor(() -> !task.isDoing());
    }

    @Test
    public void skipIndexDetectCopiesOnlyCollectedFiles() throws IOException {
        TransferTask task = task(TransferMode.COPY);
        // skipIndexDetect copies only the paths handed to collectFile, so untouched.txt never
        // reaches the target.
        task.setSkipIndexDetect(true);
        task.setIncludeSubDir(true);
        File changed = write(src(task), "sub/changed.txt", "c", OLD);
        write(src(task), "untouched.txt", "u", OLD);
        task.setRunning(true);
        task.collectFile(app, changed.getPath());
        run(task);
        assertEquals("c", read(dst(task), "sub/changed.txt"));
        assertFalse(new File(dst(task), "untouched.txt").exists());
        // A copied file is taken off the task's collected list.
        assertTrue(task.getFiles().isEmpty());

        // A listed file that can't be copied (a file stands where its folder goes) stops after
        // the counted reruns and stays listed.
        task.collectFile(app, changed.getPath());
        new File(dst(task), "sub/changed.txt").delete();
        new File(dst(task), "sub").delete();
        // A plain file named sub now stands where the copy's folder must be created.
        write(dst(task), "sub", "file", OLD);
        run(task);
        // The failed file is still listed after the reruns end.
        assertEquals(1, task.getFiles().size());
    }

    @Test
    public void notificationsPerFileAndMediaScans() throws IOException {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        TransferTask separate = task(TransferMode.MOVE);
        separate.setShowNotification(true);
        separate.setShowNotificationSeparate(true);
        separate.setNeedScanMedia(true);
        write(src(separate), "a.jpg", "a", OLD);
        write(src(separate), "b.jpg", "b", OLD);
        run(separate);
        // Separate notifications give one per moved file, so two.
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        Set<String> scanned = ShadowMediaScannerConnection.getSavedPaths();
        assertTrue(scanned.contains(new File(dst(separate), "a.jpg").getPath()));
        // Media scans cover the new target path and the old source path of a moved file.
        assertTrue(scanned.contains(new File(src(separate), "a.jpg").getPath()));

        TransferTask counted = task(TransferMode.MOVE);
        counted.setShowNotification(true);
        write(src(counted), "c.jpg", "c", OLD);
        write(src(counted), "d.jpg", "d", OLD);
        run(counted);
        // The shadow manager still holds the two earlier notifications, so one more makes three;
        // its title carries the count " 2 ".
        assertEquals(3, shadowOf(manager).getAllNotifications().size());
        assertTrue(shadowOf(manager).getAllNotifications().stream()
                .anyMatch(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).contains(" 2 ")));
    }

    @Test
    public void missingTaskSourceOrTargetClearsTheRunningFlag() throws IOException {
        // No task has id 42, yet the job must end and drop the watch for it.
        start(42L, false);
        waitFor(() -> !WatchRegistry.instance.isWatched(42L));

        TransferTask task = task(TransferMode.MOVE);
        File src = src(task);
        write(src, "a.txt", "a", OLD);
        // With the target folder removed, the first run moves nothing.
        dst(task).delete();
        run(task);
        assertTrue(new File(src, "a.txt").exists());
        // Next the source points at a folder that does not exist, with the target restored, and
        // again nothing moves.
        task.setPathFrom(new File(app.getFilesDir(), "nowhere").getPath());
        dst(task).mkdirs();
        run(task);
        assertTrue(new File(src, "a.txt").exists());
        task.setPathFrom(src.getPath());
        // With both folders in place the file finally moves.
        run(task);
        assertTrue(new File(dst(task), "a.txt").exists());
    }

    @Test
    public void stoppedTaskStopsItsRunAndPendingTaskRunsAgain() throws IOException {
        TransferTask task = task(TransferMode.MOVE);
        // A task that is not started leaves its files where they are when run.
        task.setStart(false);
        write(src(task), "a.txt", "a", OLD);
        run(task);
        assertTrue(new File(src(task), "a.txt").exists());
        // The list's run button starts it anyway (autoRun).
        task.setRunning(true);
        // autoRun true runs the job even though the task is not started.
        start(task, true);
        waitFor(() -> !task.isDoing());
        assertTrue(new File(dst(task), "a.txt").exists());

        TransferTask pending = task(TransferMode.MOVE);
        write(src(pending), "b.txt", "b", OLD);
        // A pending task runs, moves its file and has its pending flag cleared.
        pending.setPending(true);
        run(pending);
        assertFalse(pending.isPending());
        assertTrue(new File(dst(pending), "b.txt").exists());
    }

    @Test
    public void restartMovesStartsEveryStartedTask() throws IOException {
        BillingRegistry.INSTANCE.reload();
        BillingRegistry.INSTANCE.getEntitlementStore().save(BillingUtil.Product.All_Permanent.getSku(), "token", "test", r -> Unit.INSTANCE);
        TransferTask first = task(TransferMode.MOVE);
        TransferTask second = task(TransferMode.COPY);
        TransferTask stopped = task(TransferMode.MOVE);
        stopped.setStart(false);
        for (TransferTask task : new TransferTask[]{first, second, stopped}) {
            write(src(task), "a.txt", "a", OLD);
            task.setRunning(true);
        }
        // Only the two started tasks run; the stopped one keeps its file in the source.
        TaskUtil.INSTANCE.restartMoves();
        waitFor(() -> new File(dst(first), "a.txt").exists() && new File(dst(second), "a.txt").exists());
        waitFor(() -> !first.isDoing() && !second.isDoing());
        assertTrue(new File(src(stopped), "a.txt").exists());
        assertFalse(new File(dst(stopped), "a.txt").exists());
    }

    /** A new task as the detail screen creates it, with its own folders. */
    private TransferTask task(TransferMode mode) {
        // Waiting two milliseconds keeps the ids of tasks created back to back distinct.
        try {
            // Task ids are creation times in milliseconds.
            Thread.sleep(2);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        TransferTask task = TransferTask.create();
        task.setJobName("task");
        task.setTransferMode(mode);
        // A zero delay lets files stamped OLD move in the first pass.
        task.setSyncDelayTime(0);
        // Each task gets a fresh root under the files dir, so tasks never share folders.
        File root = new File(app.getFilesDir(), "t" + folders++);
        task.setPathFrom(new File(root, "src").getPath());
        task.setPathTo(new File(root, "dst").getPath());
        src(task).mkdirs();
        dst(task).mkdirs();
        return task;
    }

    private File src(TransferTask task) {
        return new File(task.getPathFrom());
    }

    private File dst(TransferTask task) {
        return new File(task.getPathTo());
    }

    /** Saves the task and runs it once, until its running flag is cleared. */
    private void run(TransferTask task) {
        // Set before starting, since the job runs only while this flag is set.
        task.setRunning(true);
        start(task, false);
        waitFor(() -> !task.isDoing());
    }

    private void start(TransferTask task, boolean autoRun) {
        start(task.getIdTime(), autoRun);
    }

    private void start(long id, boolean autoRun) {
        TaskUtil.INSTANCE.startMove(id, autoRun);
    }

    private static File write(File dir, String name, String text, long modified) throws IOException {
        File file = new File(dir, name);
        // Creates missing parent folders for nested names such as "sub/deep/b.txt".
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // A timestamp that could not be set fails here, not later in a time-based check.
        assertTrue(file.setLastModified(modified));
        return file;
    }

    private static String read(File dir, String name) throws IOException {
        // Read as UTF-8 to match how write stores the text.
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }
}
