/*
 * Implements AppDatabase for Room. createOpenHelper gives a RoomOpenHelper a delegate that
 * creates, drops and validates the SliderPays and Saves tables, then builds the helper with the
 * factory from the configuration. The hash written into room_master_table on create is passed
 * again to RoomOpenHelper, which checks it when the database opens. The invalidation tracker
 * watches both tables, and clearAllTables empties them in one transaction. Each DAO getter lazily
 * builds a single DAO instance for this database.
 */
package kz.ralledex.app.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Built on first use by myDao(); volatile so the unsynchronized first read in the getter sees a
   * fully built instance published by another thread.
   */
  private volatile MyDao _myDao;

  private volatile SaveDao _saveDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate version 1 matches the @Database version; the two strings passed after the delegate
    // are the hashes RoomOpenHelper compares with room_master_table when it opens the database.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SliderPays` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `icon` TEXT, `defoultUrl` TEXT, `ids` TEXT, `dataForPay` TEXT, `type` INTEGER, `iconForAll` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Saves` (`courses` TEXT, `lastChats` TEXT, `balance` TEXT, `balanceInBlock` TEXT, `USD` TEXT, `EUR` TEXT, `RUB` TEXT, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 stores the same hash literal passed first to RoomOpenHelper below; changing the
        // tables without changing both leaves the open-time check comparing unequal values.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"77bd1a7d8062fd77ddef6d43a047b2fe\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the two entity tables; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `SliderPays`");
        _db.execSQL("DROP TABLE IF EXISTS `Saves`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the opened database in the base class before setting up invalidation tracking on
        // it, and only then notifies the registered callbacks.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Builds the expected shape of each table and compares it with TableInfo.read of the real
        // table; any difference in columns, types, not-null flags or primary-key positions throws,
        // which stops the open.
        final HashMap<String, TableInfo.Column> _columnsSliderPays = new HashMap<String, TableInfo.Column>(8);
        // Column arguments are name, SQL type, not-null flag and primary-key position; in both
        // tables only id is not-null, at key position 1.
        _columnsSliderPays.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsSliderPays.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsSliderPays.put("icon", new TableInfo.Column("icon", "TEXT", false, 0));
        _columnsSliderPays.put("defoultUrl", new TableInfo.Column("defoultUrl", "TEXT", false, 0));
        _columnsSliderPays.put("ids", new TableInfo.Column("ids", "TEXT", false, 0));
        _columnsSliderPays.put("dataForPay", new TableInfo.Column("dataForPay", "TEXT", false, 0));
        _columnsSliderPays.put("type", new TableInfo.Column("type", "INTEGER", false, 0));
        _columnsSliderPays.put("iconForAll", new TableInfo.Column("iconForAll", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSliderPays = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSliderPays = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSliderPays = new TableInfo("SliderPays", _columnsSliderPays, _foreignKeysSliderPays, _indicesSliderPays);
        final TableInfo _existingSliderPays = TableInfo.read(_db, "SliderPays");
        if (! _infoSliderPays.equals(_existingSliderPays)) {
          throw new IllegalStateException("Migration didn't properly handle SliderPays(kz.ralledex.app.room.SliderPays).\n"
                  + " Expected:\n" + _infoSliderPays + "\n"
                  + " Found:\n" + _existingSliderPays);
        }
        final HashMap<String, TableInfo.Column> _columnsSaves = new HashMap<String, TableInfo.Column>(8);
        _columnsSaves.put("courses", new TableInfo.Column("courses", "TEXT", false, 0));
        _columnsSaves.put("lastChats", new TableInfo.Column("lastChats", "TEXT", false, 0));
        _columnsSaves.put("balance", new TableInfo.Column("balance", "TEXT", false, 0));
        _columnsSaves.put("balanceInBlock", new TableInfo.Column("balanceInBlock", "TEXT", false, 0));
        _columnsSaves.put("USD", new TableInfo.Column("USD", "TEXT", false, 0));
        _columnsSaves.put("EUR", new TableInfo.Column("EUR", "TEXT", false, 0));
        _columnsSaves.put("RUB", new TableInfo.Column("RUB", "TEXT", false, 0));
        _columnsSaves.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSaves = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSaves = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSaves = new TableInfo("Saves", _columnsSaves, _foreignKeysSaves, _indicesSaves);
        final TableInfo _existingSaves = TableInfo.read(_db, "Saves");
        if (! _infoSaves.equals(_existingSaves)) {
          throw new IllegalStateException("Migration didn't properly handle Saves(kz.ralledex.app.room.Saves).\n"
                  + " Expected:\n" + _infoSaves + "\n"
                  + " Found:\n" + _existingSaves);
        }
      }
    }, "77bd1a7d8062fd77ddef6d43a047b2fe", "59246652dc068c06bbf7df0fe7b83326");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The helper comes from the configured factory, so the caller's choice of SQLite open-helper
    // implementation decides what actually opens the file.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These table names let the tracker notify observers when rows in SliderPays or Saves change.
    return new InvalidationTracker(this, "SliderPays","Saves");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, because the deletes, checkpoint and VACUUM all block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `SliderPays`");
      _db.execSQL("DELETE FROM `Saves`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint and then VACUUM compact the file. VACUUM
      // runs only when no outer transaction is still open, because SQLite cannot vacuum inside a
      // transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public MyDao myDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the null check
    // repeated inside the lock stops two threads from each creating one.
    if (_myDao != null) {
      return _myDao;
    } else {
      synchronized(this) {
        if(_myDao == null) {
          _myDao = new MyDao_Impl(this);
        }
        return _myDao;
      }
    }
  }

  @Override
  public SaveDao saveDao() {
    if (_saveDao != null) {
      return _saveDao;
    } else {
      synchronized(this) {
        if(_saveDao == null) {
          _saveDao = new SaveDao_Impl(this);
        }
        return _saveDao;
      }
    }
  }
}
