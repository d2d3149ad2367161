package com.cytevel.autotransfer;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.LiveData;

import base.BaseApplication;
import base.BootDelayDialogs;

import com.facebook.ads.AudienceNetworkAds;

import dao.TaskDao;

import i4.Lazy;
import i4.LazyKt;

import j4.CollectionsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import model.TaskEvent;

import app.prefs.AppPreferences;

import app.storage.StorageFile;

import u4.DefaultConstructorMarker;
import u4.Intrinsics;

import x2.a_2;

public final class MyApplication extends BaseApplication {
    private static Context appContext;
    public static final Companion Companion = new Companion(null);
    /**
     * Each lazy builds its value on first access. All the providers read appContext, so none of
     * them should be touched before onCreate sets it.
     */
    private static final Lazy databaseLazy = LazyKt.a(DaoProvider.INSTANCE);
    private static final Lazy tasksLiveDataLazy = LazyKt.a(TaskListProvider.INSTANCE);
    private static final Lazy repositoryLazy = LazyKt.a(RepositoryProvider.INSTANCE);

    public static final Lazy getDatabaseLazy() {
        return databaseLazy;
    }

    public static final Context getAppContext() {
        return appContext;
    }

    public static final Lazy getRepositoryLazy() {
        return repositoryLazy;
    }

    public static final Lazy getTasksLiveDataLazy() {
        return tasksLiveDataLazy;
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        a_2.i(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set first so that the later steps, and any lazy forced by them, can reach the
        // context.
        appContext = this;
        BootDelayDialogs.init(this);
        AudienceNetworkAds.initialize(this);
        AppCompatDelegate.setDefaultNightMode(AppPreferences.INSTANCE.getDayNightMode());
        // Reading the task list here creates the database and list lazies. The first change then
        // also builds the repository.
        Companion.getTasksLiveData().h(TaskListObserver.INSTANCE);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android calls onTerminate only in emulated processes, so this shutdown does not run on
        // real devices.
        BootDelayDialogs.shutdown();
    }

    public static final class Companion {
        private Companion() {
        }

        public final TaskDao getDatabase() {
            return (TaskDao) MyApplication.databaseLazy.getValue();
        }

        public final Context getAppContext() {
            Context context = MyApplication.getAppContext();
            // appContext stays null until onCreate runs. The null case is passed to Intrinsics.q.
            if (context == null) {
                Intrinsics.q("context");
            }
            return context;
        }

        public final StorageFile.FileFactory getRepository() {
            return (StorageFile.FileFactory) MyApplication.repositoryLazy.getValue();
        }

        public final String getPackageNameOrDefault() {
            String packageName = getAppContext().getPackageName();
            if (packageName == null) {
                packageName = "";
            }
            // A null or empty package name falls back to the fixed lite name.
            return packageName.length() > 0 ? packageName : "net.example.autotransfer.lite";
        }

        public final ArrayList<String> getTaskNames() {
            // When the list holds no value yet, the result is an empty list.
            List loadTasks = getTasksLiveData().e();
            Collection taskNames = null;
            if (loadTasks != null) {
                ArrayList arrayList = new ArrayList(CollectionsKt.o(loadTasks, 10));
                Iterator it = loadTasks.iterator();
                while (it.hasNext()) {
                    arrayList.add(((TaskEvent) it.next()).getName());
                }
                taskNames = arrayList;
            }
            if (taskNames == null) {
                taskNames = CollectionsKt.g();
            }
            // Copied again so every caller gets its own mutable ArrayList, even in the empty case.
            return new ArrayList<>(taskNames);
        }

        public final LiveData<List<TaskEvent>> getTasksLiveData() {
            return (LiveData) MyApplication.tasksLiveDataLazy.getValue();
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
