/*
 * Drives the task list and task detail screens end to end under Robolectric. Each test stores
 * tasks through the model, launches MainActivity, then works on real views, menus, dialogs and
 * activity results. The helpers share the current activity and read the fragment that sits in the
 * main container at the time of each call, so launch must run before any screen, row, menu or
 * detail lookup. UI steps are followed by idling the main looper or by polling with waitFor, since
 * fragment swaps, list rows and dialogs appear only after posted work runs. Stored state is
 * checked by reading tasks and rules back through their model classes.
 */
package app.taskdetail;

import static testing.Poll.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.prefs.AppPreferences;
import app.transfer.task.TransferTask;

import com.cytevel.autotransfer.main.MainActivity;
import com.cytevel.autotransfer.main.common.model.MessageToUser;
import com.cytevel.autotransfer.main.explorer.ExplorerActivity;
import com.cytevel.autotransfer.main.task.model.TransferItemIgnore;
import com.cytevel.autotransfer.main.task.model.TransferMode;

import java.io.File;
import java.util.List;

import net.cytevel.autotransfer.lite.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Task list and task detail screens, through MainActivity and the real fragments. */
@RunWith(RobolectricTestRunner.class)
public class TasksScreenTest {
    /** TransferItemIgnore's COND_END code. */
    private static final int ENDS_WITH = 2;

    /**
     * Real directories for the transfer tests; JUnit deletes them after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    /**
     * Set by launch and replaced on each launch; every helper that reads the screen goes through
     * it.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Storage access held, so MainActivity asks nothing before the list.
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    // ---- helpers ----

    private TransferTask storeTask(String name, String from, String to) {
        // No save call follows, so the tests that list or reload this task rely on create and the
        // setters leaving it in storage.
        TransferTask task = TransferTask.create();
        task.setJobName(name);
        task.setPathFrom(from);
        task.setPathTo(to);
        task.setRunning(false);
        return task;
    }

    /** Gives the stored task an "ends with .tmp" rule and opens it in the detail screen. */
    private View editWithRule(TransferTask task) {
        // The rule is keyed by the task's creation-time id and saved before launch, so the detail
        // screen finds it when it loads the task.
        TransferItemIgnore rule = new TransferItemIgnore(task.getIdTime());
        rule.setCond(ENDS_WITH);
        rule.setFilename(".tmp");
        rule.save();
        // Tapping tvRenew on the only row opens that task in the detail screen.
        launch(true);
        click(row(1), R.id.tvRenew);
        return detail();
    }

    private void launch(boolean bgPromptShown) {
        // Marking the background prompt as already shown keeps it from opening at launch, where it
        // would become the latest dialog and hide the ones a test looks for.
        if (bgPromptShown) MessageToUser.markAllowBgMessageShown();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list fragment and its view can appear only after posted work runs, so this polls
        // until both are there.
        waitFor("task list", () -> current() instanceof TaskListFragment && current().getView() != null);
    }

    private Fragment current() {
        // Looked up afresh on each call, since back presses, saves and menu actions swap the
        // fragment in this container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_fragment);
    }

    private View screen() {
        return current().getView();
    }

    private ListView list() {
        return screen().findViewById(R.id.lvDetail);
    }

    private View row(int count) {
        // Waits for exactly count children, not at least that many, so a list still filling or
        // holding stale rows fails the wait; it always returns the first row.
        waitFor("list rows", () -> list().getChildCount() == count);
        return list().getChildAt(0);
    }

    private void menu(int id) {
        Toolbar toolbar = screen().findViewById(R.id.toolbar);
        // performIdentifierAction returns false when no item handles the id, which fails the test;
        // the idle then runs the transaction or dialog the action posted.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View detail() {
        // A non-empty mode label shows that the task's fields have been bound, not just that the
        // fragment exists.
        waitFor("task detail", () -> current() instanceof TaskDetailFragment && screen() != null
                && ((TextView) screen().findViewById(R.id.tv_mode)).getText().length() > 0);
        return screen();
    }

    private void click(View parent, int id) {
        // performClick returns false when the view has no click listener, so a dead control fails
        // here.
        assertTrue(parent.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String texts(View v) {
        // Any TextView, EditText and Button included, adds its text and a newline and is not
        // searched further; groups are walked depth-first, so the result holds every label in view
        // order, hidden ones too.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private static Dialog dialog() {
        // The latest dialog must exist and still be showing, so a dialog dismissed in an earlier
        // step is not taken for the current one.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        return d;
    }

    private static String dialogText() {
        // The decor view holds the whole dialog window, so titles, messages and button labels all
        // end up in the text.
        return texts(dialog().getWindow().getDecorView());
    }

    /** Picks a folder in the explorer the row opens, as ExplorerActivity returns it. */
    private void pickFolder(View detail, int rowId, String path) {
        click(detail, rowId);
        ShadowActivity shadow = shadowOf(activity);
        // Fails unless the row click started the explorer for a result; that same intent is then
        // answered with RESULT_OK and the path under KEY_OUTPUT.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(ExplorerActivity.class.getName(), started.intent.getComponent().getClassName());
        shadow.receiveResult(started.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("KEY_OUTPUT", path));
        // The idle lets the fragment handle the result and show the path before the caller reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String folder(String name) throws Exception {
        // Each name must be new within a test, since newFolder fails on a folder that already
        // exists.
        return tmp.newFolder(name).getAbsolutePath();
    }

    // ---- jobs ----

    @Test
    public void listShowsStoredTask() {
        storeTask("Photos", "/sdcard/DCIM", "/sdcard/Backup");
        launch(true);
        View row = row(1);
        assertEquals("Photos", ((TextView) row.findViewById(R.id.switchName)).getText().toString());
        assertEquals("/sdcard/DCIM", ((TextView) row.findViewById(R.id.tvPathFrom)).getText().toString());
        assertEquals("/sdcard/Backup", ((TextView) row.findViewById(R.id.tvPathTo)).getText().toString());
        // With one task the expand-all control stays hidden; the premium test shows it for two.
        assertEquals(View.GONE, screen().findViewById(R.id.llExpandAll).getVisibility());
        assertEquals(View.GONE, screen().findViewById(R.id.tvEmpty).getVisibility());
    }

    @Test
    public void emptyTextAddsTaskAndFreeUserGetsPremiumDialogForSecond() {
        launch(true);
        // With no tasks stored the empty text is shown, and tapping it is how a task is added.
        assertEquals(View.VISIBLE, screen().findViewById(R.id.tvEmpty).getVisibility());
        click(screen(), R.id.tvEmpty);
        View detail = detail();
        Toolbar toolbar = detail.findViewById(R.id.toolbar);
        // A task not yet saved offers no delete action.
        assertFalse(toolbar.getMenu().findItem(R.id.delete).isVisible());

        // The task is stored while the list returns; row(1) then waits until the list shows it, so
        // exactly one task exists before add.
        activity.onBackPressed();
        storeTask("One", "/a", "/b");
        waitFor("list shown again", () -> current() instanceof TaskListFragment);
        row(1);
        menu(R.id.add);
        // With one task already, a free user's add gives the premium dialog, and the list stays in
        // place instead of opening a new detail screen.
        assertTrue(dialogText().contains(app.getString(R.string.premium_required_message)));
        assertTrue(current() instanceof TaskListFragment);
    }

    @Test
    public void bgPromptIsShownOnceAndOpensAppSettings() {
        // Without the mark, the background prompt opens at launch.
        launch(false);
        assertTrue(dialogText().contains(app.getString(R.string.transfer_list_fragment_show_allow_bg_msg)));
        click(dialog().getWindow().getDecorView(), R.id.tv_yes);
        // Yes leads to the app's system details page, and the prompt is recorded as shown.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertTrue(MessageToUser.isAllowBgMessageShown());

        // reset clears the record of earlier dialogs, so a null latest dialog after the second
        // launch proves no prompt opened.
        ShadowDialog.reset();
        launch(false);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void validationReportsFirstFaultAndSavesNothing() throws Exception {
        launch(true);
        click(screen(), R.id.tvEmpty);
        View detail = detail();
        String from = folder("from");

        // Each save reports only the first failing check, in the order name, source, target, then
        // source equal to target; each fix moves the report one step on.
        menu(R.id.save);
        assertTrue(dialogText().contains(app.getString(R.string.transfer_detail_fragment_et_name_error)));
        ((EditText) detail.findViewById(R.id.et_name)).setText("Job");
        menu(R.id.save);
        assertTrue(dialogText().contains(app.getString(R.string.transfer_detail_fragment_tv_path_from_error)));
        pickFolder(detail, R.id.ll_path_from, from);
        menu(R.id.save);
        assertTrue(dialogText().contains(app.getString(R.string.transfer_detail_fragment_tv_path_to_error)));
        // The same folder for both paths passes the two path checks and fails only the equality
        // check.
        pickFolder(detail, R.id.ll_path_to, from);
        menu(R.id.save);
        assertTrue(dialogText().contains(app.getString(R.string.transfer_detail_fragment_tv_path_from_to_error)));

        assertTrue(current() instanceof TaskDetailFragment);
        // None of the failed saves put a task into storage.
        assertNull(AppPreferences.instance.getTask1());
    }

    @Test
    public void newTaskIsSavedAndListedWithItsPaths() throws Exception {
        launch(true);
        click(screen(), R.id.tvEmpty);
        View detail = detail();
        String from = folder("in"), to = folder("out");
        ((EditText) detail.findViewById(R.id.et_name)).setText("Music");
        ((CompoundButton) detail.findViewById(R.id.switch_task_status)).setChecked(true);
        pickFolder(detail, R.id.ll_path_from, from);
        pickFolder(detail, R.id.ll_path_to, to);
        assertEquals(from, ((TextView) detail.findViewById(R.id.tv_path_from)).getText().toString());
        menu(R.id.save);

        waitFor("back to the list", () -> current() instanceof TaskListFragment);
        View row = row(1);
        assertEquals("Music", ((TextView) row.findViewById(R.id.switchName)).getText().toString());
        assertEquals(from, ((TextView) row.findViewById(R.id.tvPathFrom)).getText().toString());
        assertEquals(to, ((TextView) row.findViewById(R.id.tvPathTo)).getText().toString());
        List<TransferTask> stored = TransferTask.getAll();
        assertEquals(1, stored.size());
        // The status switch set before saving is stored as started, and the new task is saved
        // pending.
        assertTrue(stored.get(0).isStart());
        assertTrue(stored.get(0).isPending());
        // Services restart through the launcher activity.
        assertEquals("com.cytevel.autotransfer.BootActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editBindsEveryFieldAndWritesItBack() {
        TransferTask task = TransferTask.create();
        task.setJobName("Docs");
        task.setPathFrom("/src");
        task.setPathTo("/dst");
        task.setTransferMode(TransferMode.COPY);
        task.setIncludeSubDir(true);
        task.setShowNotification(true);
        task.setSyncDelayTime(5);
        task.setRuleIsDefaultAllow(false);
        task.setRunning(false);
        // The rule is added and the screen opened only after every field is set, so the detail
        // screen binds these values.
        View d = editWithRule(task);
        assertEquals("Docs", ((TextView) d.findViewById(R.id.et_name)).getText().toString());
        assertEquals("Copy", ((TextView) d.findViewById(R.id.tv_mode)).getText().toString());
        assertTrue(((CompoundButton) d.findViewById(R.id.switch_include_folder)).isChecked());
        assertEquals(View.VISIBLE, d.findViewById(R.id.ll_skip_index_detect).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.switch_md5).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.switch_keep_folder).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.switch_notification_separate).getVisibility());
        assertEquals("5", ((TextView) d.findViewById(R.id.tv_delay)).getText().toString());
        // Position 1 of the list-mode spinner matches a task whose rule default is not allow;
        // setting position 0 below flips it to allow.
        assertEquals(1, ((Spinner) d.findViewById(R.id.spin_is_blacklist_mode)).getSelectedItemPosition());
        ListView rules = d.findViewById(R.id.lv_ignore);
        waitFor("rule row", () -> rules.getChildCount() == 1);
        View ruleRow = rules.getChildAt(0);
        // The condition spinner's position equals the stored condition code, so ENDS_WITH also
        // serves as the expected index.
        assertEquals(ENDS_WITH, ((Spinner) ruleRow.findViewById(R.id.spin_cond)).getSelectedItemPosition());
        assertEquals(".tmp", ((TextView) ruleRow.findViewById(R.id.et_name)).getText().toString());

        // Mode dialog: pick Move; md5 and skip-index go, keep-folder comes (sub-folders on).
        click(d, R.id.ll_mode);
        View modeDialog = dialog().getWindow().getDecorView();
        RecyclerView modes = modeDialog.findViewById(R.id.rv_item);
        // The mode dialog lists four modes; the first row is Move, as the label check after OK
        // confirms.
        waitFor("mode rows", () -> modes.getChildCount() == 4);
        assertTrue(modes.getChildAt(0).performClick());
        click(modeDialog, R.id.tv_ok);
        assertEquals("Move", ((TextView) d.findViewById(R.id.tv_mode)).getText().toString());
        assertEquals(View.GONE, d.findViewById(R.id.switch_md5).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.ll_skip_index_detect).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.switch_keep_folder).getVisibility());

        // Delay dialog, in seconds.
        click(d, R.id.ll_delay);
        View delayDialog = dialog().getWindow().getDecorView();
        ((EditText) delayDialog.findViewById(R.id.et_input)).setText("30");
        click(delayDialog, R.id.tv_ok);
        // The delay is entered in whole seconds and shown back unchanged.
        assertEquals("30", ((TextView) d.findViewById(R.id.tv_delay)).getText().toString());

        ((CompoundButton) d.findViewById(R.id.switch_override)).setChecked(true);
        ((Spinner) d.findViewById(R.id.spin_is_blacklist_mode)).setSelection(0);
        ((EditText) ruleRow.findViewById(R.id.et_name)).setText(".part");
        // A free user has one rule: a second one asks for premium.
        click(d, R.id.tv_add_ignore);
        assertTrue(dialogText().contains(app.getString(R.string.premium_required_message)));
        // Closing the premium dialog leaves the single edited rule as the only one.
        dialog().dismiss();

        menu(R.id.save);
        waitFor("back to the list", () -> current() instanceof TaskListFragment);
        // The task is read back from storage, not from the local object, so only saved values are
        // checked.
        TransferTask saved = TransferTask.findByIdTime(task.getIdTime());
        assertEquals(TransferMode.MOVE, saved.getTransferMode());
        assertEquals(30, saved.getSyncDelayTime());
        assertTrue(saved.isOverride());
        assertTrue(saved.isRuleIsDefaultAllow());
        List<TransferItemIgnore> savedRules = TransferItemIgnore.Companion.findByItemId(task.getIdTime());
        // Still one rule: the edit replaced its file name in place and kept its condition.
        assertEquals(1, savedRules.size());
        assertEquals(".part", savedRules.get(0).getFilename());
        assertEquals(ENDS_WITH, savedRules.get(0).getCond());
    }

    @Test
    public void removedAndEmptyRulesAreDeletedOnSave() {
        TransferTask task = storeTask("Rules", "/src", "/dst");
        View d = editWithRule(task);
        ListView rules = d.findViewById(R.id.lv_ignore);
        waitFor("rule row", () -> rules.getChildCount() == 1);
        // Removing the only rule brings the count to zero, which lets a free user add one again.
        click(rules.getChildAt(0), R.id.iv_remove);
        waitFor("rule removed", () -> rules.getChildCount() == 0);
        // The free user's one rule again, left without a file name.
        click(d, R.id.tv_add_ignore);
        waitFor("new rule row", () -> rules.getChildCount() == 1);
        menu(R.id.save);
        waitFor("back to the list", () -> current() instanceof TaskListFragment);
        // Both the removed rule and the new one with no file name are gone after saving.
        assertTrue(TransferItemIgnore.Companion.findByItemId(task.getIdTime()).isEmpty());
    }

    @Test
    public void deleteAsksThenRemovesTask() {
        storeTask("Old", "/a", "/b");
        launch(true);
        click(row(1), R.id.tvRenew);
        detail();
        // Delete asks for confirmation first; yes removes the task and returns to the list.
        menu(R.id.delete);
        click(dialog().getWindow().getDecorView(), R.id.tv_yes);
        waitFor("back to the list", () -> current() instanceof TaskListFragment);
        waitFor("empty list", () -> screen().findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE);
        assertNull(AppPreferences.instance.getTask1());
    }

    @Test
    public void switchExpandAndRunActOnTheTask() throws Exception {
        File from = tmp.newFolder("watched"), to = tmp.newFolder("target");
        File file = new File(from, "a.txt");
        assertTrue(file.createNewFile());
        TransferTask task = storeTask("Run", from.getAbsolutePath(), to.getAbsolutePath());
        task.setSyncDelayTime(0);
        task.setRunning(false);
        launch(true);

        row(1).findViewById(R.id.switchName).performClick();
        // The poll re-reads the stored task for the switch state and checks the pending flag on
        // this test's own task object.
        waitFor("switched, saved and pending", () -> !TransferTask.findByIdTime(task.getIdTime()).isStart() && task.isPending());

        // The stored expand state is read first, so the check holds whichever state the task began
        // in: if shown is true the detail must become GONE, if false VISIBLE.
        boolean shown = TransferTask.findByIdTime(task.getIdTime()).isShowDetail();
        click(row(1), R.id.ivExpand);
        int detail = shown ? View.GONE : View.VISIBLE;
        waitFor("detail toggled", () -> TransferTask.findByIdTime(task.getIdTime()).isShowDetail() != shown
                && row(1).findViewById(R.id.llDetail).getVisibility() == detail);

        assertTrue(row(1).findViewById(R.id.ivRenew).isSelected());
        // Pending is cleared on this object before the run control is tapped.
        task.setPending(false);
        click(row(1), R.id.ivRenew);
        // The file must reach the target and leave the source, so the run moves it rather than
        // copying it.
        waitFor("file moved", () -> new File(to, "a.txt").exists() && !file.exists());
    }

    @Test
    public void premiumUserAddsMoreTasksAndRunsAll() throws Exception {
        // The test's own purchase record; nothing else makes a user premium.
        billing.BillingRegistry.INSTANCE.reload();
        // The callback result is not checked here; the add at the end opening a detail screen is
        // what shows the entitlement took effect.
        billing.BillingRegistry.INSTANCE.getEntitlementStore().save(
                billing.BillingUtil.Product.All_Permanent.getSku(), "token", "test", r -> kotlin.Unit.INSTANCE);
        File[] targets = new File[2];
        // Two running tasks, each with one file and its own target folder.
        for (int i = 0; i < 2; i++) {
            File from = tmp.newFolder("in" + i);
            targets[i] = tmp.newFolder("out" + i);
            assertTrue(new File(from, "f" + i).createNewFile());
            TransferTask task = TransferTask.create();
            task.setJobName("T" + i);
            task.setPathFrom(from.getAbsolutePath());
            task.setPathTo(targets[i].getAbsolutePath());
            task.setSyncDelayTime(0);
            task.setRunning(true);
        }
        launch(true);
        // With two tasks the expand-all control is shown; tapping it runs both, and the poll waits
        // for each file to reach its target.
        row(2);
        assertEquals(View.VISIBLE, screen().findViewById(R.id.llExpandAll).getVisibility());
        click(screen(), R.id.llExpandAll);
        waitFor("both tasks ran", () -> new File(targets[0], "f0").exists() && new File(targets[1], "f1").exists());

        // A premium user with two tasks gets a new detail screen from add, where a free user gets
        // the premium dialog.
        menu(R.id.add);
        detail();
    }
}
