/*
 * Declares the Room DAO for SliderPays rows: single-entity insert, delete and update, clearing the
 * table, listing every row, and lookup by id, which returns null when no row matches.
 */
package kz.ralledex.app.room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface MyDao {
    @Insert
    void insert(SliderPays sliderPays);

    @Delete
    void delete(SliderPays sliderPays);

    @Update
    void update(SliderPays sliderPays);

    @Query("DELETE FROM sliderPays")
    void deleteAll();

    @Query("SELECT * FROM sliderPays")
    List<SliderPays> getAll();

    @Query("SELECT * FROM sliderPays WHERE id = :id")
    SliderPays getById(long id);
}
