/*
 * Sets up the main screen: it starts ads, asks for storage permission when missing, migrates old
 * purchases, then loads billing state on a background thread before showing the task list. A
 * LoadingView counter drives a spinner. showLoading raises the counter before the worker thread
 * starts, and hideLoading lowers it on the UI thread once loading ends. The spinner's visibility
 * follows the view's LiveData, which this activity observes. Views are looked up once and kept in
 * a map so repeated lookups of the loading view are cheap.
 */
package com.cytevel.autotransfer.main;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import billing.BillingRegistry;
import billing.BillingUtil;

import com.cytevel.autotransfer.main.common.view.LoadingView;

import java.util.HashMap;

import com.google.android.gms.ads.MobileAds;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import storage.StorageHelper;

import app.taskdetail.TaskListFragment;

import app.dialog.BaseActivity;
import app.dialog.OkDialog;
import app.dialog.YesNoDialog;

public final class MainActivity extends BaseActivity {
    /**
     * Created lazily by findViewCached and filled one id at a time.
     */
    private HashMap viewCache = null;
    /**
     * Kept so the permission dialog callback can reach it through getHelper.
     */
    private final StorageHelper storageHelper = new StorageHelper(this);

    @Override
    public int getFragmentContainerId() {
        // Tells BaseActivity which view id holds the fragment that setRootFragment places.
        return net.cytevel.autotransfer.lite.R.id.fl_fragment;
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Lets this activity use code and resources from installed Play feature splits; it must
        // come after super.attachBaseContext so the base context is already attached.
        com.google.android.play.core.splitcompat.SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(net.cytevel.autotransfer.lite.R.layout.main_activity);
        // Runs before any Google banner can request an ad.
        MobileAds.initialize(this);
        this.checkStoragePermission();
        // The callback only shows a dialog; the app decides in BillingUtil when, or whether, it
        // runs.
        BillingUtil.INSTANCE.migrateLegacyPurchases(new Function0() {
            @Override
            public Object invoke() {
                this.showMigrationMessage();
                return Unit.INSTANCE;
            }

            public final void showMigrationMessage() {
                // Mask 4 lets the third parameter take its default, so only the context and
                // message resource are passed.
                OkDialog.Companion.showResId$default(OkDialog.Companion, MainActivity.this, net.cytevel.autotransfer.lite.R.string.old_premium_migrate_message, null, 4, null);
            }
        });
        LoadingView loadingView = (LoadingView) this.findViewCached(net.cytevel.autotransfer.lite.R.id.view_loading);
        if (loadingView != null) {
            LiveData<Boolean> loadingState = loadingView.getLoadingState();
            if (loadingState != null) {
                // Observing with the activity as lifecycle owner means updates arrive only while
                // it is started, and the observer is removed when it is destroyed.
                loadingState.observe(this, new Observer<Boolean>() {
                    @Override
                    public final void onChanged(Boolean isLoading) {
                        View view = MainActivity.this.findViewCached(net.cytevel.autotransfer.lite.R.id.view_loading);
                        if (view != null) {
                            // INVISIBLE rather than GONE keeps the overlay's layout space, so the
                            // screen does not shift when loading toggles.
                            view.setVisibility(isLoading.booleanValue() ? View.VISIBLE : View.INVISIBLE);
                        }
                    }
                });
            }
        }

        // Raises the counter to at least 1 before the thread starts; the matching hideLoading runs
        // after the load finishes.
        this.showLoading();
        // Loads the billing state off the main thread, then shows the task list
        final class LoadTask extends Lambda implements Function0 {
            LoadTask() {
                super(0);
            }

            @Override
            public Object invoke() {
                this.runLoadTask();
                return Unit.INSTANCE;
            }

            public final void runLoadTask() {
                // Blocking work, which is why it runs on the worker thread started below.
                BillingRegistry.INSTANCE.load();
                // Fragment and view changes must happen on the main thread, so the result is
                // handed back here.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        MainActivity.this.hideLoading();
                        MainActivity.this.setRootFragment(TaskListFragment.Companion.createInstance());
                    }
                });
            }
        }

        // Arguments are start now, not a daemon, default class loader, default name, and priority
        // -1, which leaves the thread's priority unchanged.
        ThreadsKt.thread(true, false, null, null, -1, new LoadTask());
    }

    /**
     * Ids are boxed into Integer keys. A null result is also stored, but it reads back as null, so
     * a missing id is searched again on every call.
     */
    public View findViewCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    /**
     * Does nothing when permission is already held. Otherwise it asks first, and only a yes leads
     * to the system request.
     */
    private final void checkStoragePermission() {
        if (!StorageHelper.Companion.hasStoragePermission(this)) {
            final class PermissionCallback extends Lambda implements Function1 {
                PermissionCallback() {
                    super(1);
                }

                public final void onPermissionResult(boolean granted) {
                    if (granted) {
                        MainActivity.getHelper(MainActivity.this).requestPermission(MainActivity.this, null);
                    }
                }

                @Override
                public Object invoke(Object result) {
                    // The dialog passes its answer as a boxed Boolean, which is unboxed for
                    // onPermissionResult.
                    this.onPermissionResult((Boolean) result);
                    return Unit.INSTANCE;
                }
            }
            YesNoDialog.Companion.showResId(this, net.cytevel.autotransfer.lite.R.string.storage_permission_missing_message, new PermissionCallback());
        }
    }

    public final void showLoading() {
        LoadingView loadingView = (LoadingView) this.findViewCached(net.cytevel.autotransfer.lite.R.id.view_loading);
        if (loadingView != null) {
            loadingView.show();
        }
    }

    public final void hideLoading() {
        LoadingView loadingView = (LoadingView) this.findViewCached(net.cytevel.autotransfer.lite.R.id.view_loading);
        if (loadingView != null) {
            loadingView.hide();
        }
    }

    /**
     * Static accessor so the local callback class can reach the private helper field.
     */
    public static final StorageHelper getHelper(MainActivity activity) {
        return activity.storageHelper;
    }
}
