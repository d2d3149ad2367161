/*
 * Checks what a free user and a premium user may do, and how entitlements are decided, using the
 * process-wide billing registry that freshStore reloads before each test. Entitlements are written
 * straight into the registry's store, and legacy and subscription records through their own model
 * classes. Results are read back through isPremium, the premium status value and the screens that
 * gate tasks, rules, backups and ads. Screen tests launch MainActivity and swap fragments with
 * open; the licence-server test points the shared API client at a local mock server and restores
 * its address afterwards.
 */
package billing;

import static testing.Poll.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.Fragment;

import app.network.ApiClient;
import app.taskdetail.TaskDetailFragment;
import app.taskdetail.TaskListFragment;
import app.transfer.task.TransferTask;
import app.ui.SettingFragment;
import app.upgrade.EntitlementStore;
import app.upgrade.UpgradeFragment;
import billing.result.Result;

import com.cytevel.autotransfer.main.MainActivity;
import com.cytevel.autotransfer.main.common.model.UC;
import com.cytevel.autotransfer.main.common.view.AdsBannerView;
import com.cytevel.autotransfer.main.explorer.ExplorerActivity;
import com.cytevel.autotransfer.main.premium.model.PremiumRecord;
import com.cytevel.autotransfer.main.task.model.TransferItemIgnore;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import net.cytevel.autotransfer.lite.R;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Upgrade screen, free limits, premium behind the check, legacy purchase, licence server. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @Before
    public void freshStore() {
        // As on a device, the app's uid maps to its package (the storage-permission check asks).
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setPackagesForUid(Process.myUid(), RuntimeEnvironment.getApplication().getPackageName());
        // The registry is process-wide; give it a store of this test's application.
        BillingRegistry.INSTANCE.reload();
    }

    /**
     * Returns null when no dialog has been shown or the latest one is closed, so waitFor can poll
     * for a message; a showing dialog must have a tv_content view.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the task list holds the main container.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fl_fragment) instanceof TaskListFragment);
        return activity;
    }

    /** Waits until the task list shows the given number of tasks, then taps its add action. */
    private static void addTaskFromList(MainActivity activity, int shown) {
        View list = activity.getSupportFragmentManager().findFragmentById(R.id.fl_fragment).requireView();
        // Waits on the adapter count, not on laid-out rows, so add is tapped only once every
        // stored task is loaded.
        waitFor(() -> ((ListView) list.findViewById(R.id.lvDetail)).getAdapter().getCount() == shown);
        ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.add, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Fragment> T open(MainActivity activity, T fragment) {
        // attachFragment swaps the given fragment into the main container; the idle completes the
        // transaction before the view is used.
        activity.attachFragment(fragment);
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    private static void recordEntitlement(String sku) {
        AtomicReference<Result<Boolean>> saved = new AtomicReference<>();
        BillingRegistry.INSTANCE.getEntitlementStore().save(sku, "token-" + sku, "Test", r -> {
            saved.set(r);
            return kotlin.Unit.INSTANCE;
        });
        // The result is read right after save returns, so this relies on the callback having run
        // during the call; a save that reports false fails the test.
        assertEquals(Boolean.TRUE, saved.get().getData());
    }

    private static TransferTask newTask() {
        TransferTask task = TransferTask.Companion.createNew();
        task.setRunning(true);
        return task;
    }

    @Test
    public void upgradeScreenShowsOptionsAndReportsMissingBilling() {
        MainActivity activity = startMain();
        SettingFragment settings = open(activity, SettingFragment.newInstance());
        settings.requireView().findViewById(R.id.tv_upgrade_premium).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment upgrade = activity.getSupportFragmentManager().findFragmentById(R.id.fl_fragment);
        assertTrue(upgrade instanceof UpgradeFragment);
        View view = upgrade.requireView();

        // The purchase options show, nothing is marked purchased, and the loading view is hidden
        // while keeping its space.
        assertEquals(View.VISIBLE, view.findViewById(R.id.purchaseOptionsLayout).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.purchasedText).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.loadingView).getVisibility());
        // No billing service can be reached under the test runner, and the screen reports that
        // error without any wait.
        assertEquals(string(R.string.upgrade_fragment_error_google_service), dialogText());
        ShadowDialog.getLatestDialog().dismiss();

        // Checking for an earlier purchase finds none and leaves the premium status false.
        view.findViewById(R.id.checkRecordButton).performClick();
        waitFor(() -> dialogText() != null);
        assertEquals(string(R.string.upgrade_fragment_msg_check_record_not_found), dialogText());
        assertEquals(Boolean.FALSE, BillingUtil.INSTANCE.getPremiumStatus().getValue());

        // Back returns to the settings fragment that opened the upgrade screen.
        view.findViewById(R.id.backButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_fragment) instanceof SettingFragment);
    }

    @Test
    public void freeUserKeepsOneTaskOneRuleNoBackupAndSeesAds() {
        TransferTask task = newTask();
        assertFalse(BillingRegistry.INSTANCE.isPremium());
        // With no entitlement the store's loadAll gives null, not an empty list; with one it
        // returns the stored tasks.
        assertNull(BillingRegistry.INSTANCE.getEntitlementStore().loadAll());
        assertEquals(1, TransferTask.Companion.getAllTasks().size());
        // The second save of a rule for the same task is not kept, so a free user holds one rule.
        new TransferItemIgnore(task.getIdTime()).save();
        new TransferItemIgnore(task.getIdTime()).save();
        assertEquals(1, TransferItemIgnore.Companion.findByItemId(task.getIdTime()).size());

        MainActivity activity = startMain();
        // With one task shown, add gives the premium dialog; export in settings does the same.
        addTaskFromList(activity, 1);
        assertEquals(string(R.string.premium_required_message), dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        SettingFragment settings = open(activity, SettingFragment.newInstance());
        settings.requireView().findViewById(R.id.tv_export).performClick();
        assertEquals(string(R.string.premium_required_message), dialogText());

        // A free user's explorer shows the ad banner, and its own ad tile opens a VIEW intent.
        ExplorerActivity explorer = Robolectric.buildActivity(ExplorerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AdsBannerView banner = explorer.findViewById(R.id.adsBannerView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        View tile = banner.findViewById(R.id.view_custom_ads);
        assertEquals(View.VISIBLE, tile.getVisibility());
        tile.performClick();
        Intent intent = shadowOf(explorer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
    }

    @Test
    public void recordedEntitlementUnlocksTasksRulesBackupAndHidesAds() throws Exception {
        recordEntitlement(BillingUtil.Product.All_Permanent.getSku());
        assertTrue(BillingRegistry.INSTANCE.isPremium());

        TransferTask first = newTask();
        Thread.sleep(2); // task ids are creation times
        TransferTask second = newTask();
        EntitlementStore store = BillingRegistry.INSTANCE.getEntitlementStore();
        // With an entitlement, loadAll returns the stored tasks, here both of them.
        assertEquals(2, store.loadAll().size());
        assertEquals(2, TransferTask.Companion.getAllTasks().size());
        new TransferItemIgnore(second.getIdTime()).save();
        new TransferItemIgnore(second.getIdTime()).save();
        // Both rules for the second task are kept for a premium user.
        assertEquals(2, TransferItemIgnore.Companion.findByItemId(second.getIdTime()).size());
        MainActivity activity = startMain();
        // Add with two tasks opens a new detail screen instead of the premium dialog.
        addTaskFromList(activity, 2);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_fragment) instanceof TaskDetailFragment);

        ExplorerActivity explorer = Robolectric.buildActivity(ExplorerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The ad banner is gone for a premium user.
        assertEquals(View.GONE, explorer.findViewById(R.id.adsBannerView).getVisibility());

        Uri backup = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "tasks.backup"));
        // Export writes to a file URI in the app's files directory and returns TRUE on success.
        assertEquals(Boolean.TRUE, store.exportTasks(backup));
        // Both tasks and the second task's rules are removed, so only the import can bring them
        // back.
        first.notifyRemoved();
        second.notifyRemoved();
        for (TransferItemIgnore ignore : TransferItemIgnore.Companion.findByItemId(second.getIdTime())) ignore.delete();
        assertTrue(store.loadAll().isEmpty());

        // Import restores both tasks in id order, with the second one created at index 1, and
        // restores its two rules.
        assertEquals(Boolean.TRUE, store.importTasks(backup));
        List<TransferTask> tasks = store.loadAll();
        assertEquals(2, tasks.size());
        assertEquals(second.getIdTime(), tasks.get(1).getIdTime());
        assertEquals(2, TransferItemIgnore.Companion.findByItemId(second.getIdTime()).size());
    }

    @Test
    public void expiredSubscriptionOrDonationIsNotPremium() throws Exception {
        // A donation is recorded but grants no premium.
        recordEntitlement(BillingUtil.Product.Donation_Min.getSku());
        assertFalse(BillingRegistry.INSTANCE.isPremium());

        // 120 days in milliseconds is 120 × 24 × 3600 × 1000 = 10,368,000,000, beyond int range,
        // so the L suffix keeps the product in long arithmetic.
        long fourMonthsAgo = System.currentTimeMillis() - 120L * 24 * 3600 * 1000;
        // A three-month subscription bought 120 days ago is marked active in its raw record, yet
        // the store reports it inactive and it grants no premium.
        PremiumRecord.Companion.upsert(BillingUtil.Product.All_3m.getSku(), new JSONObject()
                .put("purchaseToken", "old").put("time", fourMonthsAgo).put("active", true).toString());
        assertFalse(BillingRegistry.INSTANCE.getEntitlementStore().find(BillingUtil.Product.All_3m.getSku()).getActive());
        assertFalse(BillingRegistry.INSTANCE.isPremium());
    }

    @Test
    public void legacyPurchaseShowsMigrationMessageAndGrantsNothing() {
        // An old-style purchase record exists before launch.
        UC.grant(BillingUtil.Product.All_Permanent.getSku());
        startMain();
        boolean shown = false;
        // The migration message need not be the latest dialog, so every shown dialog is searched
        // for it.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(R.id.tv_content);
            shown |= text != null && string(R.string.old_premium_migrate_message).contentEquals(text.getText());
        }
        assertTrue(shown);
        assertEquals(Boolean.FALSE, BillingUtil.INSTANCE.getPremiumStatus().getValue());
        assertFalse(BillingRegistry.INSTANCE.isPremium());
        // Nothing appears in the new store, and the old record is kept.
        assertNull(BillingRegistry.INSTANCE.getEntitlementStore().find(BillingUtil.Product.All_Permanent.getSku()));
        assertNotNull(UC.find(BillingUtil.Product.All_Permanent.getSku()));
    }

    @Test
    public void licenceServerRefusesAndErrorsNeverGrant() throws Exception {
        MockWebServer server = new MockWebServer();
        // The dispatcher picks the body by request path, so one server answers both checks below.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // Always refuses: an order id is never valid, a token never owned.
                return new MockResponse().setBody(path.endsWith("/checkorderid") ? "{\"isValid\":false}" : "{\"isOwn\":false}");
            }
        });
        server.start();
        // The API client is a shared instance, so its address is saved here and put back in
        // finally for later tests.
        String defaultUrl = ApiClient.Companion.getInstance().getBaseUrl();
        try {
            ApiClient.Companion.getInstance().setBaseUrl(server.url("/").toString());
            AtomicReference<Result<Boolean>> order = new AtomicReference<>();
            // The order check reports through a callback that may run on another thread, hence the
            // atomic holder and the poll.
            BillingUtil.INSTANCE.checkDeprecatedOrder("GPA.1234", r -> {
                order.set(r);
                return kotlin.Unit.INSTANCE;
            });
            waitFor(() -> order.get() != null);
            // A refusal is a success result carrying FALSE, not an error.
            assertEquals(Boolean.FALSE, ((Result.SuccessResult<Boolean>) order.get()).getValue());

            AtomicReference<Object> token = new AtomicReference<>();
            // The module-suffixed name is how Kotlin exposes this internal suspend function to
            // Java; the caller passes a Continuation and gets back either the value or
            // COROUTINE_SUSPENDED.
            Object direct = BillingUtil.INSTANCE.checkTokenSuspend$autotransfer_lite(BillingUtil.Product.All_1y.getSku(), "tok", "Test",
                    new Continuation<Result<Boolean>>() {
                        @Override
                        public CoroutineContext getContext() {
                            return EmptyCoroutineContext.INSTANCE;
                        }

                        @Override
                        public void resumeWith(Object result) {
                            token.set(result);
                        }
                    });
            // If the call finished without suspending, its return value is the result; otherwise
            // resumeWith delivers it later, and the poll covers both cases.
            if (direct != IntrinsicsKt.getCOROUTINE_SUSPENDED()) token.set(direct);
            waitFor(() -> token.get() != null);
            assertEquals(Boolean.FALSE, ((Result<?>) token.get()).getData());
            // Each of the two checks reached the server once.
            assertEquals(2, server.getRequestCount());

            // No server at the address any more: a transport error, no ownership.
            server.shutdown();
            AtomicReference<Result<Boolean>> failed = new AtomicReference<>();
            BillingUtil.INSTANCE.checkDeprecatedOrder("GPA.1234", r -> {
                failed.set(r);
                return kotlin.Unit.INSTANCE;
            });
            waitFor(() -> failed.get() != null);
            // With the server gone the call fails in transport and returns an error result with
            // this code, and the user stays non-premium.
            assertEquals("C000002", ((Result.ErrorResult) failed.get()).getCode());
            assertEquals(Boolean.FALSE, BillingUtil.INSTANCE.getPremiumStatus().getValue());
            assertFalse(BillingRegistry.INSTANCE.isPremium());
        } finally {
            // Runs even when an assertion fails, so the server is stopped and the client's address
            // restored either way.
            server.shutdown();
            ApiClient.Companion.getInstance().setBaseUrl(defaultUrl);
        }
    }
}
