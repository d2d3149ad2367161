/*
 * Room backing class for MyDatabase, with one table, permitted_uri, holding a single non-null text
 * column uri that is also the primary key. It hands out one lazily built PermittedUriDao, and it
 * builds the SQLite open helper. The helper's delegate creates, drops and checks the schema at
 * version 1 and passes create, open and destructive-migration events to the registered callbacks.
 * clearAllTables empties the table and then compacts the file.
 */
package com.cytevel.autotransfer.main.common.data.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import dao.PermittedUriDao;
import dao.PermittedUriDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MyDatabase_Impl extends MyDatabase {
   /**
    * Volatile so the unlocked read in getDao sees a fully built dao published by another thread.
    */
   private volatile PermittedUriDao dao;

   @Override
   public PermittedUriDao getDao() {
      // Fast path once the dao exists; the lock below is taken only on the first calls.
      if (this.dao != null) {
         return this.dao;
      }
      synchronized (this) {
         // Checked again inside the lock so two threads racing past the first check still create
         // only one dao.
         if (this.dao == null) {
            this.dao = new PermittedUriDao_Impl(this);
         }
         return this.dao;
      }
   }

   @Override
   protected InvalidationTracker createInvalidationTracker() {
      // No FTS shadow tables or views, so the tracker watches only permitted_uri.
      HashMap<String, String> shadowTables = new HashMap<>(0);
      HashMap<String, Set<String>> viewTables = new HashMap<>(0);
      return new InvalidationTracker(this, shadowTables, viewTables, "permitted_uri");
   }

   @Override
   protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
      // The 1 is the schema version; Room compares it with the stored version to decide whether
      // migration is needed.
      RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
         @Override
         public void createAllTables(SupportSQLiteDatabase db) {
            // uri as primary key means at most one row per distinct uri string.
            db.execSQL("CREATE TABLE IF NOT EXISTS `permitted_uri` (`uri` TEXT NOT NULL, PRIMARY KEY(`uri`))");
            db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
            // Room stores this identity hash and compares it on later opens with the one passed to
            // RoomOpenHelper below, to detect a schema change.
            db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '44632051f27377a586323ac68d857173')");
         }

         @Override
         public void dropAllTables(SupportSQLiteDatabase db) {
            // Used when the database is rebuilt destructively, as MyDatabase's builder allows;
            // callbacks hear about it after the table is gone.
            db.execSQL("DROP TABLE IF EXISTS `permitted_uri`");
            if (MyDatabase_Impl.this.mCallbacks != null) {
               int size = MyDatabase_Impl.this.mCallbacks.size();
               for (int i = 0; i < size; i++) {
                  ((RoomDatabase.Callback) MyDatabase_Impl.this.mCallbacks.get(i)).onDestructiveMigration(db);
               }
            }
         }

         @Override
         protected void onCreate(SupportSQLiteDatabase db) {
            if (MyDatabase_Impl.this.mCallbacks != null) {
               int size = MyDatabase_Impl.this.mCallbacks.size();
               for (int i = 0; i < size; i++) {
                  ((RoomDatabase.Callback) MyDatabase_Impl.this.mCallbacks.get(i)).onCreate(db);
               }
            }
         }

         @Override
         public void onOpen(SupportSQLiteDatabase db) {
            // The database is stored before the invalidation tracker is set up, because setup runs
            // against this handle.
            MyDatabase_Impl.this.mDatabase = db;
            MyDatabase_Impl.this.internalInitInvalidationTracker(db);
            if (MyDatabase_Impl.this.mCallbacks != null) {
               int size = MyDatabase_Impl.this.mCallbacks.size();
               for (int i = 0; i < size; i++) {
                  ((RoomDatabase.Callback) MyDatabase_Impl.this.mCallbacks.get(i)).onOpen(db);
               }
            }
         }

         @Override
         public void onPreMigrate(SupportSQLiteDatabase db) {
         }

         @Override
         public void onPostMigrate(SupportSQLiteDatabase db) {
            // Removes leftover full-text sync triggers after any migration; there are none in this
            // schema, so it is a no-op here.
            DBUtil.dropFtsSyncTriggers(db);
         }

         @Override
         protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
            HashMap<String, TableInfo.Column> columns = new HashMap<>(1);
            // Type TEXT, not null, first primary-key column, no default value.
            columns.put("uri", new TableInfo.Column("uri", "TEXT", true, 1, null, 1));
            HashSet<TableInfo.ForeignKey> foreignKeys = new HashSet<>(0);
            HashSet<TableInfo.Index> indices = new HashSet<>(0);
            TableInfo expected = new TableInfo("permitted_uri", columns, foreignKeys, indices);
            TableInfo existing = TableInfo.read(db, "permitted_uri");
            // A mismatch makes the open fail with this message, showing both the expected and the
            // found table layouts.
            if (!expected.equals(existing)) {
               return new RoomOpenHelper.ValidationResult(false, "permitted_uri(com.cytevel.autotransfer.main.common.model.PermittedUri).\n Expected:\n" + expected + "\n Found:\n" + existing);
            }
            return new RoomOpenHelper.ValidationResult(true, null);
         }
      }, "44632051f27377a586323ac68d857173", "6c9a9a49290cf29fcf2bc8d688f8f20f");
      // The file name comes from the configuration, which is autotransfer2.db when built through
      // MyDatabase.
      SupportSQLiteOpenHelper.Configuration openHelperConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(openHelper).build();
      return configuration.sqliteOpenHelperFactory.create(openHelperConfig);
   }

   @Override
   public void clearAllTables() {
      // Throws if called on the main thread, unless the database was built to allow main-thread
      // queries.
      super.assertNotMainThread();
      final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
      try {
         super.beginTransaction();
         _db.execSQL("DELETE FROM `permitted_uri`");
         super.setTransactionSuccessful();
      } finally {
         super.endTransaction();
         // Runs after the transaction ends so deleted pages in the write-ahead log are written
         // into the main file before compaction.
         _db.query("PRAGMA wal_checkpoint(FULL)").close();
         // SQLite rejects VACUUM inside a transaction, so it is skipped when an outer transaction
         // is still open.
         if (!_db.inTransaction()) {
            _db.execSQL("VACUUM");
         }
      }
   }

   @Override
   protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
      // Maps each DAO class to the type converters it needs; Room checks this list against the
      // converters it was given.
      HashMap map = new HashMap<>();
      map.put(PermittedUriDao.class, PermittedUriDao_Impl.getRequiredConverters());
      return map;
   }
}
