/*
 * Tests each settings row by opening the settings fragment from the task list's menu before every
 * test and clicking rows on its live view. Choice rows open a list dialog that pickRow lays out,
 * checks and confirms. Text rows open input dialogs, reached through the latest-dialog record.
 * Effects are checked in stored preferences, row labels, started activities and dialog texts, and
 * the after-method resets the process-wide locale and night mode.
 */
package app.ui;

import static testing.Poll.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import app.prefs.AppPreferences;
import billing.BillingRegistry;
import billing.BillingUtil;

import com.cytevel.autotransfer.BootActivity;
import com.cytevel.autotransfer.main.MainActivity;
import com.cytevel.autotransfer.main.explorer.ExplorerActivity;
import com.cytevel.autotransfer.main.setting.model.Setting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import net.cytevel.autotransfer.lite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, row by row, opened from the task list's menu in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ExplorerSettingsTest {
    private MainActivity main;
    private SettingFragment settings;

    @Before
    public void openSettings() {
        // The billing registry is process-wide; reloading it gives this test's application a fresh
        // store, so each test starts without premium.
        BillingRegistry.INSTANCE.reload();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list fragment can arrive after posted work runs, so this polls before opening the
        // menu.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fl_fragment) != null);
        Fragment list = main.getSupportFragmentManager().findFragmentById(R.id.fl_fragment);
        ((Toolbar) list.requireView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.setting, 0);
        idle();
        settings = (SettingFragment) main.getSupportFragmentManager().findFragmentById(R.id.fl_fragment);
        // Clears the activities started while opening, so getNextStartedActivity sees only those a
        // test's own clicks start.
        shadowOf(main).clearNextStartedActivities();
    }

    @After
    public void resetStatics() {
        // The locale lives in a shared preference singleton and the night mode in a static
        // AppCompat default, so a test that changes them would otherwise leak into the next.
        AppPreferences.instance.setLocale("");
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        settings.requireView().findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) settings.requireView().findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Picks a row of the shown RadioDialog and confirms it. */
    private static void pickRow(int row, int expectedRows, int expectedSelected) {
        RecyclerView rows = dialog().findViewById(R.id.rv_item);
        // Measuring and laying out the list at a fixed, tall size gives every row a child view
        // before getChildAt is used.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 3000);
        // Checks the row count and which row is preselected for the current setting before
        // clicking, then confirms with OK.
        assertEquals(expectedRows, rows.getAdapter().getItemCount());
        assertTrue(rows.getChildAt(expectedSelected).isSelected());
        rows.getChildAt(row).performClick();
        dialog().findViewById(R.id.tv_ok).performClick();
        idle();
    }

    @Test
    public void startOnBootSwitchShowsAndStoresPreference() {
        Switch boot = settings.requireView().findViewById(R.id.switch_start_on_boot);
        // The switch starts at the stored value, and each click writes the new state at once.
        assertEquals(AppPreferences.instance.isStartOnBoot(), boot.isChecked());
        boot.performClick();
        assertEquals(boot.isChecked(), AppPreferences.instance.isStartOnBoot());
        boot.performClick();
        assertEquals(boot.isChecked(), AppPreferences.instance.isStartOnBoot());
    }

    @Test
    public void languageIsStoredLabelledAndActivityRecreated() {
        TextView label = settings.requireView().findViewById(R.id.tv_option_language);
        // With no locale stored, the label shows the follow-system text shared with the theme row.
        assertEquals(string(R.string.setting_fragment_tv_option_theme_follow_system), label.getText().toString());
        click(R.id.container_language);
        // Seven language rows with the first one preselected; row 6 stores fr.
        pickRow(6, 7, 0);
        assertEquals("fr", AppPreferences.instance.getLocale());
        assertEquals(string(R.string.locale_fr), label.getText().toString());
        // Choosing a language recreates MainActivity, so the old instance is destroyed and the
        // resumed one, found through the lifecycle monitor, carries the French locale in its
        // configuration.
        assertTrue(main.isDestroyed());
        Activity recreated = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        assertTrue(recreated instanceof MainActivity);
        assertEquals("fr", recreated.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void themeChoiceAppliesTheModeNotTheRowIndex() {
        // A stored night-yes preselects row 2 of three.
        AppPreferences.instance.setDayNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        click(R.id.container_theme);
        // Row 0 is follow-system, stored and applied as MODE_NIGHT_FOLLOW_SYSTEM, whose value is
        // -1, so storing the row index 0 would fail both checks.
        pickRow(0, 3, 2);
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppPreferences.instance.getDayNightMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void customScheduleIsSavedLabelledAndRestartsServices() {
        // The default schedule preselects row 1 of five and is labelled instant.
        assertEquals(string(R.string.setting_fragment_schedule_dialog_rb_instant_2_label), text(R.id.tv_option_interval));
        click(R.id.container_delay);
        // Row 4 asks for a number in a second dialog; 6 is stored as the schedule, shown with its
        // unit label, and services restart through BootActivity.
        pickRow(4, 5, 1);
        ((EditText) dialog().findViewById(R.id.et_input)).setText("6");
        dialog().findViewById(R.id.tv_ok).performClick();
        idle();
        assertEquals(6, Setting.Companion.getInstance().getIntSchedule());
        assertEquals("6 " + string(R.string.setting_fragment_schedule_dialog_et_interval_label), text(R.id.tv_option_interval));
        assertEquals(BootActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A custom interval that is not a positive whole number changes nothing.
        click(R.id.container_delay);
        // With a custom value stored, row 4 is now preselected and the input comes filled with
        // that value.
        pickRow(4, 5, 4);
        assertEquals("6", ((EditText) dialog().findViewById(R.id.et_input)).getText().toString());
        ((EditText) dialog().findViewById(R.id.et_input)).setText("0");
        dialog().findViewById(R.id.tv_ok).performClick();
        idle();
        // Zero is refused: the stored 6 stays and nothing restarts.
        assertEquals(6, Setting.Companion.getInstance().getIntSchedule());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void fixedScheduleLabelsAndPendingRequestOpensDialogOnce() {
        click(R.id.container_delay);
        // Row 3 stores -3 and labels the row never; the next pick then shows row 3 preselected,
        // and row 2 labels it once.
        pickRow(3, 5, 1);
        assertEquals(Setting.Companion.getInstance().getIntSchedule(), -3);
        assertEquals(string(R.string.setting_fragment_schedule_dialog_rb_never_label), text(R.id.tv_option_interval));
        click(R.id.container_delay);
        pickRow(2, 5, 3);
        assertEquals(string(R.string.setting_fragment_schedule_dialog_rb_once_label), text(R.id.tv_option_interval));

        // The notification's request opens the schedule dialog on the next settings screen, once.
        Dialog before = dialog();
        // The flag is set before a new settings fragment is attached; that fragment opens a new
        // schedule dialog and clears the flag, so a later screen does not open it again.
        SettingFragment.Companion.setPendingScheduleChange(true);
        main.attachFragment(SettingFragment.newInstance());
        idle();
        assertTrue(dialog() != before && dialog().isShowing());
        assertFalse(SettingFragment.isPendingScheduleChange());
    }

    @Test
    public void folderAccessOpensExplorerWithoutInput() {
        click(R.id.tv_folder);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ExplorerActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(started.hasExtra("KEY_INPUT"));
    }

    @Test
    public void importExportArePremiumAndReportTheStoreResult() throws Exception {
        // Before any entitlement, import shows the premium dialog and starts no picker.
        click(R.id.tv_import);
        assertEquals(string(R.string.premium_required_message),
                ((TextView) dialog().findViewById(R.id.tv_content)).getText().toString());
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // Recording a permanent purchase in the store makes the user premium at once.
        BillingRegistry.INSTANCE.getEntitlementStore().save(BillingUtil.Product.All_Permanent.getSku(), "token", "Test", r -> kotlin.Unit.INSTANCE);
        assertTrue(BillingRegistry.INSTANCE.isPremium());

        click(R.id.tv_export);
        // Export asks the system to create a document whose suggested name ends in .backup.
        ShadowActivity.IntentForResult export = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.intent.getAction());
        assertTrue(export.intent.getStringExtra(Intent.EXTRA_TITLE).endsWith(".backup"));
        Uri out = Uri.parse("content://test/backup");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The shadow resolver hands the app this in-memory stream for the URI, so the size of the
        // written backup can be checked.
        shadowOf(main.getContentResolver()).registerOutputStream(out, bytes);
        shadowOf(main).receiveResult(export.intent, Activity.RESULT_OK, new Intent().setData(out));
        // The poll waits until the success dialog is showing with its message.
        waitFor(() -> dialog().isShowing() && string(R.string.setting_fragment_tv_export_task_successful)
                .equals(((TextView) dialog().findViewById(R.id.tv_content)).getText().toString()));
        assertTrue(bytes.size() > 0);
        dialog().dismiss();

        click(R.id.tv_import);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri in = Uri.parse("content://test/broken");
        // Input that is not a backup ends in the unsuccessful-import dialog.
        shadowOf(main.getContentResolver()).registerInputStream(in, new ByteArrayInputStream("not a backup".getBytes()));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(in));
        waitFor(() -> dialog().isShowing() && string(R.string.setting_fragment_tv_import_task_unsuccessful)
                .equals(((TextView) dialog().findViewById(R.id.tv_content)).getText().toString()));
    }

    @Test
    public void contactMailIsAChooserOverSendTo() {
        click(R.id.tv_email);
        // The mail action goes through a chooser; the inner intent is a SENDTO with a mailto URI
        // and a fixed subject.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("App - Auto Transfer", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void privacyDialogVersionLabelAndDiagnostic() {
        click(R.id.tv_privacy);
        assertTrue(dialog() instanceof PrivacyPolicyDialog);
        dialog().dismiss();
        // The version row shows its label followed by the app's version name.
        assertEquals(string(R.string.setting_fragment_tv_version_label) + " 1.0", text(R.id.tv_version));
        // A long press on the version opens a diagnostic dialog, which for this free user reports
        // the premium feature flag as true and isPremium as false.
        settings.requireView().findViewById(R.id.tv_version).performLongClick();
        idle();
        assertEquals("Premium feature: true\nisPremium: false",
                ((TextView) dialog().findViewById(R.id.tv_content)).getText().toString());
    }
}
