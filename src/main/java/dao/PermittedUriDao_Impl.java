/*
 * Implements the permitted_uri DAO on a RoomDatabase. insert and delete each push one entity
 * through a prepared-statement adapter inside their own transaction, and getAll returns LiveData
 * that reruns the select whenever Room's invalidation tracker reports a write to permitted_uri.
 * Both adapters are built once in the constructor and bind the entity's uri as the only parameter,
 * so the uri column is both the value written and the key a delete matches.
 */
package dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.cytevel.autotransfer.main.common.model.PermittedUri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class PermittedUriDao_Impl implements PermittedUriDao {
   private final RoomDatabase __db;

   private final EntityInsertionAdapter<PermittedUri> __insertionAdapterOfPermittedUri;

   private final EntityDeletionOrUpdateAdapter<PermittedUri> __deletionAdapterOfPermittedUri;

   public PermittedUriDao_Impl(RoomDatabase __db) {
      this.__db = __db;
      // INSERT OR REPLACE lets a second insert of a stored uri overwrite its row instead of
      // failing on the primary key.
      this.__insertionAdapterOfPermittedUri = new EntityInsertionAdapter<PermittedUri>(__db) {
         @Override
         public String createQuery() {
            return "INSERT OR REPLACE INTO `permitted_uri` (`uri`) VALUES (?)";
         }

         @Override
         public void bind(SupportSQLiteStatement stmt, PermittedUri value) {
            if (value.getUri() == null) {
               stmt.bindNull(1);
            } else {
               stmt.bindString(1, value.getUri());
            }
         }
      };
      // A delete matches on uri alone; an entity whose uri is not in the table deletes zero rows
      // and raises nothing.
      this.__deletionAdapterOfPermittedUri = new EntityDeletionOrUpdateAdapter<PermittedUri>(__db) {
         @Override
         public String createQuery() {
            return "DELETE FROM `permitted_uri` WHERE `uri` = ?";
         }

         @Override
         public void bind(SupportSQLiteStatement stmt, PermittedUri value) {
            if (value.getUri() == null) {
               stmt.bindNull(1);
            } else {
               stmt.bindString(1, value.getUri());
            }
         }
      };
   }

   @Override
   public void insert(final PermittedUri uri) {
      __db.assertNotSuspendingTransaction();
      // setTransactionSuccessful is reached only if the statement didn't throw; endTransaction in
      // finally then commits, or rolls back when an exception skipped that call.
      __db.beginTransaction();
      try {
         __insertionAdapterOfPermittedUri.insert(uri);
         __db.setTransactionSuccessful();
      } finally {
         __db.endTransaction();
      }
   }

   @Override
   public void delete(final PermittedUri uri) {
      __db.assertNotSuspendingTransaction();
      __db.beginTransaction();
      try {
         // handle returns the number of rows removed, which this method drops.
         __deletionAdapterOfPermittedUri.handle(uri);
         __db.setTransactionSuccessful();
      } finally {
         __db.endTransaction();
      }
   }

   @Override
   public LiveData<List<PermittedUri>> getAll() {
      final String _sql = "SELECT * FROM permitted_uri";
      // The select takes no bound arguments, so the pooled statement is acquired with a count of
      // 0.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
      // The false runs each query outside a transaction; the callable runs again each time
      // permitted_uri is invalidated while the LiveData is observed.
      return __db.getInvalidationTracker().createLiveData(new String[]{"permitted_uri"}, false, new Callable<List<PermittedUri>>() {
         @Override
         public List<PermittedUri> call() throws Exception {
            final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
            try {
               // Looked up once per query, before the loop; this throws if the result has no uri
               // column.
               final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
               // The list is sized to the row count, so it doesn't grow while rows are added.
               final List<PermittedUri> _result = new ArrayList<PermittedUri>(_cursor.getCount());
               while (_cursor.moveToNext()) {
                  final PermittedUri _item;
                  final String _tmpUri;
                  if (_cursor.isNull(_cursorIndexOfUri)) {
                     _tmpUri = null;
                  } else {
                     _tmpUri = _cursor.getString(_cursorIndexOfUri);
                  }
                  _item = new PermittedUri(_tmpUri);
                  _result.add(_item);
               }
               return _result;
            } finally {
               _cursor.close();
            }
         }

         // The same statement serves every rerun of the callable, so it goes back to Room's pool
         // only when the callable itself is collected.
         @Override
         protected void finalize() {
            _statement.release();
         }
      });
   }

   /**
    * The entity has only a String column, so no type converters are needed.
    */
   public static List<Class<?>> getRequiredConverters() {
      return Collections.emptyList();
   }
}
