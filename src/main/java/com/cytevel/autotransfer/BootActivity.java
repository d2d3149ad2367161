/*
 * Startup screen that applies the saved locale and passes on a request to open the schedule
 * setting. It then calls BootService's dispatchTransfer, and on each resume either backs out or
 * runs MigrateUtil's check with a callback that opens MainActivity. Backing out happens when the
 * static pendingBack flag was set through setPendingBack or Companion.requestBack. restartServices
 * stops TaskService and cancels the interval job before starting this screen again.
 */
package com.cytevel.autotransfer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import app.prefs.AppPreferences;
import app.ui.SettingFragment;
import app.util.MigrateUtil;

import com.cytevel.autotransfer.main.MainActivity;
import com.cytevel.autotransfer.main.task.TaskService;

import kotlin.Unit;

import app.util.LocaleHelper;
import logging.Logger;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class BootActivity extends androidx.fragment.app.FragmentActivity {
    /**
     * Shared by every instance in the process and read by the next onResume of whichever
     * BootActivity resumes.
     */
    private static boolean pendingBack;
    public static final Companion Companion = new Companion(null);

    public static final void setPendingBack(boolean value) {
        pendingBack = value;
    }

    /** Static forwarder to the Companion, for Kotlin callers. */
    public static void restartServices(Context context) {
        Companion.restartServices(context);
    }

    @Override
    protected void attachBaseContext(Context context) {
        // Resources then load in the locale stored in AppPreferences; a null context is handed on
        // unwrapped.
        super.attachBaseContext(context != null ? LocaleHelper.INSTANCE.wrap(context, AppPreferences.instance.getLocale()) : null);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Logger.INSTANCE.log("BootActivity.onCreate");
        setFinishOnTouchOutside(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(net.cytevel.autotransfer.lite.R.layout.boot_activity);
        // The flag is set before onResume can open MainActivity, and it is not cleared in this
        // class.
        if (getIntent().getBooleanExtra("goToSettingSchedule", false)) {
            SettingFragment.Companion.setPendingScheduleChange(true);
        }
        // Runs on every creation, including recreation, because the saved bundle is not checked.
        BootService.Companion.dispatchTransfer(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pendingBack) {
            // Cleared before going back so a later resume does not back out again; the return also
            // skips the migration check and the main-screen launch.
            pendingBack = false;
            onBackPressed();
            return;
        }
        // Opens the main screen once the check has finished.
        final class OpenMainScreen extends Lambda implements Function0 {
            OpenMainScreen() {
                super(0);
            }

            @Override
            public Object invoke() {
                openMain();
                return Unit.INSTANCE;
            }

            public final void openMain() {
                // The boot screen is not finished here, so it stays below MainActivity.
                Intent intent = new Intent(BootActivity.this, MainActivity.class);
                BootActivity.this.startActivity(intent);
            }
        }
        MigrateUtil.INSTANCE.check(this, new OpenMainScreen());
    }

    public static final class Companion {
        public final void restartServices(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            // The boot screen is reopened whether or not stopping the services worked.
            try {
                try {
                    context.stopService(new Intent(context, TaskService.class));
                    // Cancelling the job only happens if stopService did not throw; an Exception
                    // from either call is printed and swallowed.
                    IntervalTransferService.Companion.cancelJob(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Throwable error) {
                context.startActivity(new Intent(context, BootActivity.class));
                throw error;
            }
            context.startActivity(new Intent(context, BootActivity.class));
        }

        public final void requestBack(boolean value) {
            BootActivity.setPendingBack(value);
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
