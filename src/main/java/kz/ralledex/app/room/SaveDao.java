/*
 * Declares the Room DAO for the Saves table: insert, delete and update of one entity, clearing all
 * rows, and listing every row.
 */
package kz.ralledex.app.room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface SaveDao {
    @Insert
    void insert(Saves saves);

    @Delete
    void delete(Saves saves);

    @Update
    void update(Saves saves);

    @Query("DELETE FROM Saves")
    void deleteAll();

    @Query("SELECT * FROM Saves")
    List<Saves> getAllSaves();
}
