/*
 * Implements MyDao on a RoomDatabase. The constructor prepares one adapter for each kind of write
 * plus a shared statement that clears the table, so each write method only binds the entity and
 * runs the adapter inside its own transaction. Reads acquire a pooled RoomSQLiteQuery, look up
 * column indexes by name once, copy each cursor row into a new SliderPays, and release the cursor
 * and query in finally. Null text fields bind SQL NULL, and the nullable type field maps between
 * Java null and SQL NULL in both directions.
 */
package kz.ralledex.app.room;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class MyDao_Impl implements MyDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfSliderPays;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfSliderPays;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfSliderPays;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public MyDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSliderPays = new EntityInsertionAdapter<SliderPays>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so AUTOINCREMENT assigns a new id. An entity
        // with id 0 gets the next id; one with id 7 is inserted as 7, and OR ABORT fails the
        // insert if row 7 already exists.
        return "INSERT OR ABORT INTO `SliderPays`(`id`,`name`,`icon`,`defoultUrl`,`ids`,`dataForPay`,`type`,`iconForAll`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SliderPays value) {
        // Parameter positions 1 to 8 follow the column list in createQuery; each field that is
        // null binds NULL instead of a value.
        stmt.bindLong(1, value.id);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.icon == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.icon);
        }
        if (value.defoultUrl == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.defoultUrl);
        }
        if (value.ids == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.ids);
        }
        if (value.dataForPay == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.dataForPay);
        }
        // type goes through bindLong, so its stored value is an integer; null is kept distinct
        // from 0 here and in the isNull checks on read.
        if (value.type == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.type);
        }
        if (value.iconForAll == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.iconForAll);
        }
      }
    };
    this.__deletionAdapterOfSliderPays = new EntityDeletionOrUpdateAdapter<SliderPays>(__db) {
      @Override
      public String createQuery() {
        // Only id picks the row to delete; every other field of the passed entity is ignored.
        return "DELETE FROM `SliderPays` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SliderPays value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfSliderPays = new EntityDeletionOrUpdateAdapter<SliderPays>(__db) {
      @Override
      public String createQuery() {
        // Sets every column including id, then matches on the same id bound again at position 9,
        // so id is written back unchanged. Null fields overwrite stored values with NULL.
        return "UPDATE OR ABORT `SliderPays` SET `id` = ?,`name` = ?,`icon` = ?,`defoultUrl` = ?,`ids` = ?,`dataForPay` = ?,`type` = ?,`iconForAll` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SliderPays value) {
        stmt.bindLong(1, value.id);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.icon == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.icon);
        }
        if (value.defoultUrl == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.defoultUrl);
        }
        if (value.ids == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.ids);
        }
        if (value.dataForPay == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.dataForPay);
        }
        if (value.type == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.type);
        }
        if (value.iconForAll == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.iconForAll);
        }
        stmt.bindLong(9, value.id);
      }
    };
    // Compiled once and reused; deleteAll acquires it and releases it after each run.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM sliderPays";
      }
    };
  }

  @Override
  public void insert(SliderPays sliderPays) {
    // setTransactionSuccessful must come before endTransaction or the insert is rolled back. That
    // rollback is what happens when the adapter throws, for example on an ABORT conflict.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSliderPays.insert(sliderPays);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(SliderPays sliderPays) {
    __db.beginTransaction();
    try {
      // handle reports the count of affected rows, but it is discarded here, so deleting a row
      // that is not there fails silently.
      __deletionAdapterOfSliderPays.handle(sliderPays);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(SliderPays sliderPays) {
    __db.beginTransaction();
    try {
      __updateAdapterOfSliderPays.handle(sliderPays);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The statement is acquired before the transaction and released in finally after
    // endTransaction, so it goes back to the pool even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<SliderPays> getAll() {
    // SQLite table names are case-insensitive, so lowercase sliderPays reads the SliderPays table.
    final String _sql = "SELECT * FROM sliderPays";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // getColumnIndexOrThrow throws when a column is missing, instead of reading a wrong index.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfIcon = _cursor.getColumnIndexOrThrow("icon");
      final int _cursorIndexOfDefoultUrl = _cursor.getColumnIndexOrThrow("defoultUrl");
      final int _cursorIndexOfIds = _cursor.getColumnIndexOrThrow("ids");
      final int _cursorIndexOfDataForPay = _cursor.getColumnIndexOrThrow("dataForPay");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfIconForAll = _cursor.getColumnIndexOrThrow("iconForAll");
      // Sized from the row count; an empty table gives an empty list, not null.
      final List<SliderPays> _result = new ArrayList<SliderPays>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SliderPays _item;
        _item = new SliderPays();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.icon = _cursor.getString(_cursorIndexOfIcon);
        _item.defoultUrl = _cursor.getString(_cursorIndexOfDefoultUrl);
        _item.ids = _cursor.getString(_cursorIndexOfIds);
        _item.dataForPay = _cursor.getString(_cursorIndexOfDataForPay);
        // The isNull check keeps a NULL type as null; getInt alone would read it as 0.
        if (_cursor.isNull(_cursorIndexOfType)) {
          _item.type = null;
        } else {
          _item.type = _cursor.getInt(_cursorIndexOfType);
        }
        _item.iconForAll = _cursor.getString(_cursorIndexOfIconForAll);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The query goes back to Room's shared pool only after the cursor is closed.
      _statement.release();
    }
  }

  @Override
  public SliderPays getById(long id) {
    final String _sql = "SELECT * FROM sliderPays WHERE id = ?";
    // One argument slot, bound at position 1 to the requested id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfIcon = _cursor.getColumnIndexOrThrow("icon");
      final int _cursorIndexOfDefoultUrl = _cursor.getColumnIndexOrThrow("defoultUrl");
      final int _cursorIndexOfIds = _cursor.getColumnIndexOrThrow("ids");
      final int _cursorIndexOfDataForPay = _cursor.getColumnIndexOrThrow("dataForPay");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfIconForAll = _cursor.getColumnIndexOrThrow("iconForAll");
      final SliderPays _result;
      // Only the first row is read; id is the primary key, so at most one row matches, and when
      // none does the result is null.
      if(_cursor.moveToFirst()) {
        _result = new SliderPays();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.icon = _cursor.getString(_cursorIndexOfIcon);
        _result.defoultUrl = _cursor.getString(_cursorIndexOfDefoultUrl);
        _result.ids = _cursor.getString(_cursorIndexOfIds);
        _result.dataForPay = _cursor.getString(_cursorIndexOfDataForPay);
        if (_cursor.isNull(_cursorIndexOfType)) {
          _result.type = null;
        } else {
          _result.type = _cursor.getInt(_cursorIndexOfType);
        }
        _result.iconForAll = _cursor.getString(_cursorIndexOfIconForAll);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
