/*
 * Declares the Room database with the SliderPays and Saves tables at schema version 1, and one DAO
 * getter for each table.
 */
package kz.ralledex.app.room;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {SliderPays.class, Saves.class}, version = 1,exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    public abstract MyDao myDao();
    public abstract SaveDao saveDao();
}
