/*
 * Covers the app's shell: application start, the launcher BootActivity, MainActivity's loading and
 * back navigation, the shared dialogs, preference mapping, migration of the legacy task row,
 * counted notifications and LoadingView. Before each test the storage-manager check is made to
 * fail, so the main screen asks for permission. Statics that outlive a test are reset after it:
 * locale, default night mode and the pending schedule flag. startMain and dialogShown hide the
 * waiting and dialog lookup that several tests repeat.
 */
package com.cytevel.autotransfer;

import static testing.Poll.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevel.autotransfer.main.MainActivity;
import com.cytevel.autotransfer.main.common.model.PermittedUri;
import com.cytevel.autotransfer.main.common.view.LoadingView;
import com.cytevel.autotransfer.main.common.wrapper.NotificationCancelReceiver;
import com.cytevel.autotransfer.main.task.model.TransferItem;
import com.orm.SugarRecord;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.InputDialog;
import app.dialog.OkDialog;
import app.dialog.RadioDialog;
import app.dialog.YesNoDialog;
import app.prefs.AppPreferences;
import app.taskdetail.TaskListFragment;
import app.ui.PrivacyPolicyDialog;
import app.ui.SettingFragment;
import app.util.NotificationHelper;
import kotlin.Unit;
import net.cytevel.autotransfer.lite.R;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * As on a device, the app's uid maps to its package (Environment.isExternalStorageManager reads
     * it); all-files access is not granted.
     */
    @Before
    public void deviceWithoutStorageAccess() {
        shadowOf(app().getPackageManager()).setPackagesForUid(Process.myUid(), app().getPackageName());
        // An errored op mode makes the all-files check fail, which is why the main-screen test
        // expects the missing-permission dialog.
        shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    @After
    public void resetStatics() {
        AppPreferences.instance.setLocale("");
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        SettingFragment.Companion.setPendingScheduleChange(false);
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Scans every dialog shown so far, including dismissed ones, and matches the text of
     * tv_content against the resolved string; dialogs without that view are skipped.
     */
    private static boolean dialogShown(int message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView content = dialog.findViewById(R.id.tv_content);
            if (content != null && content.getText().toString().equals(app().getString(message))) return true;
        }
        return false;
    }

    /**
     * setup() alone does not make the root fragment appear at once, so the helper polls for it in
     * fl_fragment.
     */
    private static MainActivity startMain() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fl_fragment) != null);
        return main;
    }

    /** Job 1: the saved night mode is applied and permitted URIs reach the file factory. */
    @Test
    public void appStartAppliesNightModeAndObservesPermittedUris() throws Exception {
        // onCreate is called again by hand because the application was already created before the
        // preference was set.
        AppPreferences.instance.setDayNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        ((MyApplication) app()).onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());

        // The row is written on another thread and joined before polling; the URI list then
        // updates on its own, hence the wait.
        Thread insert = new Thread(() -> MyApplication.uriDao.insert(new PermittedUri("content://tree/a")));
        insert.start();
        insert.join();
        waitFor(() -> MyApplication.uris.contains("content://tree/a"));
        assertEquals(Arrays.asList("content://tree/a"), MyApplication.Companion.getPermittedUris());
    }

    /** Job 2: the launcher wraps the saved locale, arms the schedule dialog and opens MainActivity. */
    @Test
    public void launcherOpensMainScreen() throws Exception {
        AppPreferences.instance.setLocale("fr");
        Intent intent = new Intent(app(), BootActivity.class).putExtra("goToSettingSchedule", true);
        BootActivity boot = Robolectric.buildActivity(BootActivity.class, intent).setup().get();
        // The launcher's resources must carry the saved locale "fr" as their first locale.
        assertEquals("fr", boot.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertTrue(SettingFragment.Companion.isPendingScheduleChange());
        // MainActivity is started only after the launcher's own work, so the test polls for it.
        waitFor(() -> shadowOf(boot).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(boot).getNextStartedActivity().getComponent().getClassName());
    }

    /** A pending back leaves the boot screen without opening the main screen. */
    @Test
    public void pendingBackLeavesBootScreen() {
        // The flag is static and set before the launcher is built, so it applies on its first
        // start.
        BootActivity.setPendingBack(true);
        BootActivity boot = Robolectric.buildActivity(BootActivity.class).setup().get();
        // The main looper is idled so that work the launcher posted runs before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(boot.isFinishing());
        assertNull(shadowOf(boot).getNextStartedActivity());
    }

    /** Job 3: permission prompt, spinner while billing loads, then the task list as root. */
    @Test
    public void mainScreenShowsTaskListAfterLoading() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        LoadingView loading = main.findViewById(R.id.view_loading);
        // The missing-permission prompt follows from the errored op mode set before each test.
        assertTrue(dialogShown(R.string.storage_permission_missing_message));
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fl_fragment) != null);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fl_fragment) instanceof TaskListFragment);
        // Once the root is set, loading is off and the view is INVISIBLE, not GONE; the root is
        // not on the back stack, so the count is 0.
        assertFalse(loading.getLoadingState().getValue());
        assertEquals(View.INVISIBLE, loading.getVisibility());
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** Job 4: a pushed fragment is popped first; back on the root leaves. */
    @Test
    public void backPopsPushedFragmentThenLeaves() throws Exception {
        MainActivity main = startMain();
        Fragment root = main.getSupportFragmentManager().findFragmentById(R.id.fl_fragment);
        // Pushing a fragment adds one back-stack entry and hides the root behind it.
        main.attachFragment(new Fragment());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(root.isHidden());
        // The first back pops the pushed fragment and shows the root again; the second, with an
        // empty stack, finishes the activity.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(root.isHidden());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** Job 5: each dialog answers its caller. */
    @Test
    public void dialogsAnswerTheirCallers() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AtomicReference<Object> answer = new AtomicReference<>();

        // The callbacks are Kotlin functions returning Unit, so Java lambdas return Unit.INSTANCE.
        OkDialog.showResId(activity, R.string.app_name, () -> { answer.set("ok"); return Unit.INSTANCE; });
        Dialog ok = ShadowDialog.getLatestDialog();
        ok.findViewById(R.id.tv_ok).performClick();
        assertEquals("ok", answer.get());
        assertFalse(ok.isShowing());

        YesNoDialog.showResId(activity, R.string.app_name, yes -> { answer.set(yes); return Unit.INSTANCE; });
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_no).performClick();
        // Tapping "no" answers false.
        assertEquals(false, answer.get());

        new InputDialog(activity, "Title", "hint", text -> { answer.set(text); return Unit.INSTANCE; }).show();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.et_input)).setText("typed");
        input.findViewById(R.id.tv_ok).performClick();
        assertEquals("typed", answer.get());

        // The list starts on index 0. Idling lets the RecyclerView's posted work run. measure(0,
        // 0) is an unspecified size, and layout at 400 by 600 creates holders so that position 2
        // can be found and clicked.
        RadioDialog.showTitles(activity, Arrays.asList("a", "b", "c"), 0, index -> { answer.set(index); return Unit.INSTANCE; });
        Dialog radio = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = radio.findViewById(R.id.rv_item);
        list.measure(0, 0);
        list.layout(0, 0, 400, 600);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        radio.findViewById(R.id.tv_ok).performClick();
        assertEquals(2, answer.get());
        RadioDialog.showTitles(activity, Arrays.asList("a", "b"), 1, index -> { answer.set(index); return Unit.INSTANCE; });
        // Cancel answers null, which overwrites the 2 left by the previous dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertNull(answer.get());

        PrivacyPolicyDialog.Companion.show(activity);
        Dialog privacy = ShadowDialog.getLatestDialog();
        String text = ((TextView) privacy.findViewById(R.id.tv_content)).getText().toString();
        // The shown text must begin with the heading and contain no '<', so no raw markup may be
        // left in it.
        assertTrue(text.startsWith("Privacy policy") && !text.contains("<"));
        privacy.findViewById(R.id.tv_positive).performClick();
        assertFalse(privacy.isShowing());
    }

    /** Job 6 rule: night mode mapping. */
    @Test
    public void preferencesMapNightMode() {
        AppPreferences prefs = AppPreferences.instance;
        prefs.setDayNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, prefs.getDayNightMode());
        prefs.setDayNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
        // AUTO_BATTERY is read back as FOLLOW_SYSTEM, while NO passes through unchanged.
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, prefs.getDayNightMode());
    }

    /** Job 7: a legacy row becomes task_1 and is deleted; each step advances the cursor once. */
    @Test
    public void migrationMovesLegacyTaskIntoPreferences() throws Exception {
        // A legacy Sugar ORM row is saved; starting the launcher runs the migration before it
        // opens the main screen.
        new TransferItem().save();
        BootActivity boot = Robolectric.buildActivity(BootActivity.class).setup().get();
        waitFor(() -> shadowOf(boot).peekNextStartedActivity() != null);
        assertNotNull(AppPreferences.instance.getTask1());
        assertEquals(0, SugarRecord.count(TransferItem.class));
        // One migration step moves the cursor from its start to 1.
        assertEquals(1, AppPreferences.instance.getMigrateVersion());
    }

    /** Job 8: counted notifications, reset when dismissed; the error one keeps its extra. */
    @Test
    public void countedNotificationResetsWhenDismissed() {
        Context context = app();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Both calls use task id 42, so they share one notification and its count reaches 2.
        NotificationHelper.INSTANCE.showTransferNotification(context, 42L, "Task", "a.txt", false);
        NotificationHelper.INSTANCE.showTransferNotification(context, 42L, "Task", "b.txt", false);
        Notification counted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Task 2 files", counted.extras.getString(Notification.EXTRA_TITLE));

        // Dismissal fires the delete intent, which targets NotificationCancelReceiver; delivering
        // it by hand resets the count, so the next file shows 1.
        Intent dismissed = shadowOf(counted.deleteIntent).getSavedIntent();
        assertEquals(NotificationCancelReceiver.class.getName(), dismissed.getComponent().getClassName());
        new NotificationCancelReceiver().onReceive(context, dismissed);
        NotificationHelper.INSTANCE.showTransferNotification(context, 42L, "Task", "c.txt", false);
        assertEquals("Task 1 files", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        NotificationHelper.INSTANCE.showErrorNotification(context);
        // The error notification uses id 1 and its tap intent carries the goToSettingSchedule
        // flag.
        Notification error = shadowOf(manager).getNotification(1);
        assertTrue(shadowOf(error.contentIntent).getSavedIntent().getBooleanExtra("goToSettingSchedule", false));
    }

    /** LoadingView counts: loading stays on until every show has its hide. */
    @Test
    public void loadingViewCountsShows() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Two shows and one hide leave loading on; the second hide turns it off. The state change
        // is delivered through the main looper, so each read follows an idle.
        LoadingView view = new LoadingView(activity, null);
        view.show();
        view.show();
        view.hide();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.getLoadingState().getValue());
        view.hide();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(view.getLoadingState().getValue());
    }
}
