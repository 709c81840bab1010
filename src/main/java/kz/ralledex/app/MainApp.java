package kz.ralledex.app;

import android.app.Application;

import androidx.room.Room;

import com.squareup.picasso.Picasso;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

import kz.ralledex.app.room.AppDatabase;
import kz.ralledex.app.room.SaveDao;
import kz.ralledex.app.room.Saves;

/**
 * The application: installs the emoji provider and Picasso's singleton once, and holds the Room
 * database, whose single Saves row the chat list caches its reply in.
 */
public class MainApp extends Application {
    private static MainApp instance;
    private AppDatabase database;

    public static MainApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate; getInstance returns null before the application is created.
        instance = this;
        EmojiManager.install(new GoogleEmojiProvider());
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).build());
        } catch (IllegalStateException alreadySet) {
            // A host that creates the application twice in one process keeps the first one.
        }
    }

    /**
     * The chat list queries on the main thread, so the database allows it.
     */
    public synchronized AppDatabase getDatabase() {
        if (database == null) {
            database = Room.databaseBuilder(this, AppDatabase.class, "ralledex.db")
                    .allowMainThreadQueries()
                    .build();
            SaveDao saveDao = database.saveDao();
            // Seeds the single row with empty lastChats, so readers always find one row. This runs
            // on the first caller's thread, which allowMainThreadQueries permits.
            if (saveDao.getAllSaves().isEmpty()) {
                Saves saves = new Saves();
                saves.setLastChats("");
                saveDao.insert(saves);
            }
        }
        return database;
    }
}
