package dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.cytevel.autotransfer.main.common.model.PermittedUri;

import java.util.List;

/**
 * The permitted_uri table. Its implementation is the hand-written PermittedUriDao_Impl.
 */
@Dao
public interface PermittedUriDao {
    @Query("SELECT * FROM permitted_uri")
    LiveData<List<PermittedUri>> getAll();

    /**
     * Replaces on conflict: picking the same folder again stores it once.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(PermittedUri uri);

    @Delete
    void delete(PermittedUri uri);
}
