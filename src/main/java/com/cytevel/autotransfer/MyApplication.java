/*
 * Application setup plus process-wide holders for the permitted-URI DAO, its LiveData list and the
 * storage file factory. Each holder is a Kotlin Lazy whose provider reads back through the
 * Companion: the DAO is built first, the LiveData comes from the DAO, and the factory is seeded
 * from that LiveData. onCreate must set appContext before any holder is touched, because the
 * providers call getAppContext, which throws while the context is null. It then registers
 * TaskListObserver so each list change reaches the factory and the static uris field.
 */
package com.cytevel.autotransfer;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.LiveData;

import android.app.Application;

import com.orm.SugarContext;

import com.facebook.ads.AudienceNetworkAds;

import dao.PermittedUriDao;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import com.cytevel.autotransfer.main.common.model.PermittedUri;

import app.prefs.AppPreferences;

import app.storage.StorageFile;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.google.android.play.core.splitcompat.SplitCompat;

public final class MyApplication extends Application {
    /**
     * Null until onCreate assigns it.
     */
    private static Context appContext;
    /**
     * Kotlin reads these as properties (it cannot reach the Companion): set in onCreate; uris is
     * kept current by TaskListObserver.
     */
    public static PermittedUriDao uriDao;
    public static LiveData<List<PermittedUri>> tasksLiveData;
    public static List<String> uris = new ArrayList<>();
    public static final Companion Companion = new Companion(null);
    /**
     * Kotlin's default lazy mode is synchronized, so concurrent first reads run the provider only
     * once and later reads return the same instance.
     */
    private static final Lazy databaseLazy = LazyKt.lazy(DaoProvider.INSTANCE);
    private static final Lazy tasksLiveDataLazy = LazyKt.lazy(TaskListProvider.INSTANCE);
    private static final Lazy repositoryLazy = LazyKt.lazy(RepositoryProvider.INSTANCE);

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
        // Installed before onCreate so split-module code and resources can be reached from the
        // start.
        SplitCompat.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before any Companion getter; the Lazy providers read appContext and would
        // throw while it is null.
        appContext = this;
        SugarContext.init(this);
        AudienceNetworkAds.initialize(this);
        AppCompatDelegate.setDefaultNightMode(AppPreferences.INSTANCE.getDayNightMode());
        // This first access builds the DAO and then the getAll LiveData. observeForever has no
        // lifecycle owner, so the observer stays registered for the life of the process.
        Companion.getTasksLiveData().observeForever(TaskListObserver.INSTANCE);
        // These hold the same instances the Lazies return, so the Kotlin-facing fields and the
        // Companion getters agree.
        uriDao = Companion.getUriDao();
        tasksLiveData = Companion.getTasksLiveData();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        SugarContext.terminate();
    }

    public static final class Companion {
        private Companion() {
        }

        public final PermittedUriDao getUriDao() {
            return (PermittedUriDao) MyApplication.databaseLazy.getValue();
        }

        public final Context getAppContext() {
            Context context = MyApplication.getAppContext();
            // appContext stays null until onCreate runs. The null case throws.
            if (context == null) {
                Intrinsics.throwUninitializedPropertyAccessException("context");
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
            // A null or empty package name falls back to the fixed default; any other name is
            // returned unchanged.
            return packageName.length() > 0 ? packageName : "net.example.autotransfer.lite";
        }

        public final ArrayList<String> getPermittedUris() {
            // The value is null until the DAO query has delivered a result, and in that case an
            // empty list is returned instead of null.
            List permittedUris = getTasksLiveData().getValue();
            Collection uriStrings = null;
            if (permittedUris != null) {
                ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(permittedUris, 10));
                Iterator it = permittedUris.iterator();
                while (it.hasNext()) {
                    arrayList.add(((PermittedUri) it.next()).getUri());
                }
                uriStrings = arrayList;
            }
            if (uriStrings == null) {
                uriStrings = CollectionsKt.emptyList();
            }
            // Always a new ArrayList, so callers can change it without touching the LiveData's own
            // list.
            return new ArrayList<>(uriStrings);
        }

        public final LiveData<List<PermittedUri>> getTasksLiveData() {
            return (LiveData) MyApplication.tasksLiveDataLazy.getValue();
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
