/*
 * Checks how the saved schedule value chooses what runs. The values covered are 0 for a plain
 * watcher service, -1 (default) for a foreground watcher, -2 for one pass with no service, -3 for
 * nothing, and a positive hour count for periodic job 100021. Each test gets a running
 * TransferTask that moves files from a src folder to a dst folder under the app's files directory
 * with no delay. Teardown waits for any pass to end and releases the static watcher manager.
 * RecordingContext stands in for the app context where a test must see whether a start was plain
 * or foreground, or must make starts fail.
 */
package com.cytevel.autotransfer;

import static testing.Poll.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.FileObserver;
import android.os.Looper;

import app.prefs.AppPreferences;
import app.transfer.task.TransferTask;
import app.ui.SettingFragment;
import app.util.NotificationHelper;

import com.cytevel.autotransfer.main.setting.model.Setting;
import com.cytevel.autotransfer.main.task.OneTimeTaskService;
import com.cytevel.autotransfer.main.task.TaskService;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Schedules, the watcher service, boot start, broadcast commands and notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private Application app;
    /**
     * Robolectric's shadow scheduler only stores jobs, so tests read pending jobs here and trigger
     * them by calling onStartJob themselves.
     */
    private JobScheduler jobs;
    private File src;
    private File dst;
    private TransferTask task;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        jobs = app.getSystemService(JobScheduler.class);
        src = new File(app.getFilesDir(), "src");
        dst = new File(app.getFilesDir(), "dst");
        src.mkdirs();
        dst.mkdirs();
        // Delay 0 makes a pass act right after a file event, so the waits below stay short.
        task = TransferTask.create();
        task.setPathFrom(src.getPath());
        task.setPathTo(dst.getPath());
        task.setSyncDelayTime(0);
        // Marked running so that dispatch and the services have a task to act on.
        task.setRunning(true);
    }

    @After
    public void tearDown() {
        // Static state outlives the test: no watcher may keep running into the next one.
        waitFor(() -> !task.isDoing());
        if (TaskService.getManager() != null) {
            TaskService.getManager().release();
            TaskService.setManager(null);
        }
    }

    /**
     * The setting is saved, not only set, so the code under test sees it when it reads the stored
     * value.
     */
    private static void setSchedule(int value) {
        Setting setting = Setting.Companion.getInstance();
        setting.setIntSchedule(value);
        setting.save();
    }

    /**
     * Asserting the create result makes a leftover file with the same name fail the test at once.
     */
    private File newSourceFile(String name) throws Exception {
        File file = new File(src, name);
        assertTrue(file.createNewFile());
        return file;
    }

    /**
     * Consumes one entry of the shadow's started-service queue, so two calls see two starts; null
     * means nothing was started.
     */
    private String nextStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** A watcher of a folder, as MediaWatcher attaches to each started task. */
    private static class Watcher extends FileObserver {
        /**
         * Its event handler does nothing: the tests need only a FileObserver object to attach to a
         * task.
         */
        Watcher(File dir) {
            super(dir);
        }

        @Override
        public void onEvent(int event, String path) {
        }
    }

    /** The system builds JobParameters; any instance will do for onStartJob. */
    private static JobParameters jobParameters() throws Exception {
        // Picks the constructor with the most parameters. Reflection cannot pass null for a
        // primitive parameter, so int, boolean and long slots get zero values and reference slots
        // stay null.
        Constructor<?> constructor = JobParameters.class.getDeclaredConstructors()[0];
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            if (c.getParameterCount() > constructor.getParameterCount()) constructor = c;
        }
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) args[i] = 0;
            else if (types[i] == boolean.class) args[i] = false;
            else if (types[i] == long.class) args[i] = 0L;
        }
        // The constructors are hidden platform API, so access must be forced before newInstance.
        constructor.setAccessible(true);
        return (JobParameters) constructor.newInstance(args);
    }

    /** Records service starts; a plain start can be refused like the platform does in the background. */
    private static class RecordingContext extends ContextWrapper {
        /**
         * Entries read "plain <class>" or "foreground <class>" in call order, so a test can
         * compare the whole sequence.
         */
        final List<String> starts = new ArrayList<>();
        /**
         * When set, both start methods throw IllegalStateException before recording anything.
         */
        boolean refuse;

        RecordingContext(Application base) {
            super(base);
        }

        @Override
        public ComponentName startService(Intent service) {
            if (refuse) throw new IllegalStateException("Not allowed to start service");
            starts.add("plain " + service.getComponent().getClassName());
            return service.getComponent();
        }

        @Override
        public ComponentName startForegroundService(Intent service) {
            if (refuse) throw new IllegalStateException("Not allowed to start service");
            starts.add("foreground " + service.getComponent().getClassName());
            return service.getComponent();
        }
    }

    @Test
    public void instantStartsPlainWatcherThatMovesNewFiles() throws Exception {
        // Schedule 0: the service starts without a foreground notification.
        setSchedule(0);
        BootService.Companion.dispatchTransfer(app);
        assertEquals(TaskService.class.getName(), nextStartedService());

        // startCommand(0, 1) passes no flags and start id 1.
        ServiceController<TaskService> service = Robolectric.buildService(TaskService.class).create().startCommand(0, 1);
        // The shadow reports id 0 while startForeground has never been called.
        assertEquals(0, shadowOf(service.get()).getLastForegroundNotificationId());
        assertNotNull(TaskService.getManager());
        // After the catch-up pass, a file created in the watched folder is moved.
        waitFor(() -> task.isDoing());
        waitFor(() -> !task.isDoing());
        newSourceFile("new.txt");
        waitFor(() -> new File(dst, "new.txt").exists());
        assertFalse(new File(src, "new.txt").exists());

        // Destroying the service clears the static manager.
        service.destroy();
        assertNull(TaskService.getManager());

        // A task that a watcher was attached to is saved and loads again.
        task.setObserver(new Watcher(src));
        task.setRunning(false);
        assertEquals(task.getIdTime(), TransferTask.loadCurrent().getIdTime());
    }

    @Test
    public void refusedPlainStartPostsErrorNotificationOpeningTheScheduleDialog() {
        setSchedule(0);
        // A running notification holds a BootActivity intent of its own (request code 0).
        NotificationHelper.INSTANCE.buildRunningNotification(app);
        RecordingContext context = new RecordingContext(app);
        context.refuse = true;
        BootService.Companion.dispatchTransfer(context);

        // Id 1 is the error notification that the refused start is expected to post.
        Notification error = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertNotNull(error);
        // The shadow hands back the intent the PendingIntent would fire when the notification is
        // tapped.
        Intent tap = shadowOf(error.contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("goToSettingSchedule", false));
        // Only creating BootActivity is needed to see the flag armed; the flag is static, so it is
        // cleared for later tests.
        Robolectric.buildActivity(BootActivity.class, tap).create();
        assertTrue(SettingFragment.Companion.isPendingScheduleChange());
        SettingFragment.Companion.setPendingScheduleChange(false);
    }

    @Test
    public void defaultScheduleRunsWatcherInForeground() {
        // With no saved schedule the setting reads -1.
        assertEquals(-1, Setting.Companion.getInstance().getIntSchedule());
        BootService.Companion.dispatchTransfer(app);
        assertEquals(TaskService.class.getName(), nextStartedService());

        ServiceController<TaskService> service = Robolectric.buildService(TaskService.class).create().startCommand(0, 1);
        // A foreground start posts notification 1 on the "app_notification" channel.
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("app_notification", shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        service.destroy();
    }

    @Test
    public void onceRunsOnePassWithoutService() throws Exception {
        // -2 runs a single pass directly, so the file arrives and no service start is queued.
        setSchedule(-2);
        newSourceFile("a.txt");
        BootService.Companion.dispatchTransfer(app);
        waitFor(() -> new File(dst, "a.txt").exists());
        assertNull(nextStartedService());
    }

    @Test
    public void neverStartsNothing() {
        // -3 starts no service, schedules no job and begins no pass.
        setSchedule(-3);
        BootService.Companion.dispatchTransfer(app);
        assertNull(nextStartedService());
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertFalse(task.isDoing());
    }

    @Test
    public void intervalSchedulesPeriodicJobThatRunsOnePass() throws Exception {
        // Schedule 3 means every 3 hours: 3 × 3,600,000 = 10,800,000 ms.
        setSchedule(3);
        BootService.Companion.dispatchTransfer(app);
        JobInfo job = jobs.getPendingJob(100021);
        assertTrue(job.isPeriodic());
        assertEquals(3 * 3600000L, job.getIntervalMillis());
        assertNull(nextStartedService());

        newSourceFile("b.txt");
        // The job is fired by hand, with the dummy parameters, because the scheduler here never
        // runs it.
        Robolectric.buildService(IntervalTransferService.class).create().get().onStartJob(jobParameters());
        waitFor(() -> new File(dst, "b.txt").exists());
    }

    @Test
    public void longIntervalDoesNotOverflow() {
        // 600 hours is 2,160,000,000 ms, above Int's maximum of 2,147,483,647, so the expected
        // value is computed in long.
        IntervalTransferService.Companion.schedulePeriodic(app, 600);
        assertEquals(600 * 3600000L, jobs.getPendingJob(100021).getIntervalMillis());
    }

    @Test
    public void bootSchedulesBootJobOnlyWhenStartOnBootIsOn() throws Exception {
        // The broadcast reaches the registered receiver only once the main looper is idled.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Boot job 100020 must run within 10 seconds and is not kept across reboots.
        JobInfo job = jobs.getPendingJob(100020);
        assertEquals(10000, job.getMaxExecutionDelayMillis());
        assertFalse(job.isPersisted());

        // The boot job dispatches the schedule.
        setSchedule(0);
        // Firing the boot job dispatches the current schedule, here 0, which starts TaskService.
        Robolectric.buildService(BootService.class).create().get().onStartJob(jobParameters());
        assertEquals(TaskService.class.getName(), nextStartedService());

        // Clearing first means the later empty check only sees what the second broadcast
        // schedules.
        jobs.cancelAll();
        // The first broadcast ran with the default preference and scheduled the job; with the
        // preference off, no job follows.
        AppPreferences.instance.setStartOnBoot(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    @Test
    public void restartServicesStopsWatcherCancelsIntervalAndDispatchesAgain() {
        setSchedule(3);
        // A dispatch with schedule 3 first makes the cancelled interval job visible.
        BootService.Companion.dispatchTransfer(app);
        // Callers pass their activity.
        BootActivity.Companion.restartServices(Robolectric.setupActivity(Activity.class));

        // Restarting stops the watcher service and drops job 100021.
        assertEquals(TaskService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(jobs.getPendingJob(100021));
        // A restart relaunches BootActivity; creating it dispatches again, which brings job 100021
        // back.
        Intent boot = shadowOf(app).getNextStartedActivity();
        assertEquals(BootActivity.class.getName(), boot.getComponent().getClassName());
        Robolectric.buildActivity(BootActivity.class, boot).create();
        assertNotNull(jobs.getPendingJob(100021));
    }

    @Test
    public void broadcastCommandsStartTheirServices() {
        // Through the real broadcast path the action starts TaskService.
        app.sendBroadcast(new Intent("active_task"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TaskService.class.getName(), nextStartedService());

        // Called directly, the receiver shows the kind of each start. With the default schedule
        // active_task is a foreground start, and after schedule 0 a plain one. one_time_task is
        // always a foreground OneTimeTaskService start, while an unknown action and a null intent
        // start nothing.
        BackgroundServiceReceiver receiver = new BackgroundServiceReceiver();
        RecordingContext context = new RecordingContext(app);
        receiver.onReceive(context, new Intent("active_task"));
        setSchedule(0);
        receiver.onReceive(context, new Intent("active_task"));
        receiver.onReceive(context, new Intent("one_time_task"));
        receiver.onReceive(context, new Intent("other"));
        receiver.onReceive(context, null);
        assertEquals(List.of("foreground " + TaskService.class.getName(), "plain " + TaskService.class.getName(),
                "foreground " + OneTimeTaskService.class.getName()), context.starts);
    }

    @Test
    public void refusedOneTimeStartPostsErrorNotification() {
        RecordingContext context = new RecordingContext(app);
        context.refuse = true;
        // A refused one-time start posts the error notification, id 1.
        new BackgroundServiceReceiver().onReceive(context, new Intent("one_time_task"));
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1));
    }

    @Test
    public void oneTimeServiceRunsOnePassInForegroundAndStops() throws Exception {
        newSourceFile("c.txt");
        ServiceController<OneTimeTaskService> service = Robolectric.buildService(OneTimeTaskService.class).create().startCommand(0, 1);
        // The one-time service runs in the foreground under notification 1 and stops itself once
        // its pass has moved the file.
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(new File(dst, "c.txt").exists());
        assertFalse(task.isDoing());
    }
}
