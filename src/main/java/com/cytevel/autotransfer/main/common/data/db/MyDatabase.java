package com.cytevel.autotransfer.main.common.data.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import dao.PermittedUriDao;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Room database whose only table holds permitted URIs.
 */
public abstract class MyDatabase extends RoomDatabase {
    private static MyDatabase instance;
    public static final MyDatabase.Companion Companion = new MyDatabase.Companion(null);

    public abstract PermittedUriDao getDao();

    public static final MyDatabase getInstance() {
        return instance;
    }

    public static final void setInstance(MyDatabase database) {
        instance = database;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * The first call builds "autotransfer2.db" and keeps it. Later calls return that same
         * instance and ignore their context. Calls are serialised, so it is built only once.
         */
        public final synchronized MyDatabase getDatabase(Context context) {
            MyDatabase database = MyDatabase.getInstance();
            if (database == null) {
                database = Room.databaseBuilder(context, MyDatabase.class, "autotransfer2.db").fallbackToDestructiveMigration().build();
                MyDatabase.setInstance(database);
            }

            return database;
        }
    }
}
