/*
 * Maps Saves objects to the Saves table by hand. Each write binds the object's seven string
 * columns and its id through bindColumns and runs in its own transaction. deleteAll reuses one
 * shared statement, and getAllSaves builds a Saves per row. The column order in bindColumns must
 * match the insert and update statements.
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

/**
 * SaveDao in the style of MyDao_Impl: writes run in a transaction, reads close their cursor.
 */
public final class SaveDao_Impl implements SaveDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Saves> __insertionAdapterOfSaves;

  private final EntityDeletionOrUpdateAdapter<Saves> __deletionAdapterOfSaves;

  private final EntityDeletionOrUpdateAdapter<Saves> __updateAdapterOfSaves;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public SaveDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSaves = new EntityInsertionAdapter<Saves>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, leaving the id to the table; OR ABORT makes a
        // conflict end the statement with an exception.
        return "INSERT OR ABORT INTO `Saves`(`courses`,`lastChats`,`balance`,`balanceInBlock`,`USD`,`EUR`,`RUB`,`id`) VALUES (?,?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Saves value) {
        bindColumns(stmt, value);
      }
    };
    this.__deletionAdapterOfSaves = new EntityDeletionOrUpdateAdapter<Saves>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Saves` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Saves value) {
        // Only the id is bound, so a Saves with no matching row deletes nothing.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfSaves = new EntityDeletionOrUpdateAdapter<Saves>(__db) {
      @Override
      public String createQuery() {
        // Nine placeholders: the eight columns, then the id of the row to change.
        return "UPDATE OR ABORT `Saves` SET `courses` = ?,`lastChats` = ?,`balance` = ?,`balanceInBlock` = ?,`USD` = ?,`EUR` = ?,`RUB` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Saves value) {
        bindColumns(stmt, value);
        // The same id goes to the WHERE clause, so the row keeps its id.
        stmt.bindLong(9, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM Saves";
      }
    };
  }

  private static void bindColumns(SupportSQLiteStatement stmt, Saves value) {
    // Array order is the column order: courses at 1 through RUB at 7, then id at 8.
    final String[] _texts = {value.getCourses(), value.getLastChats(), value.getBalance(),
        value.getBalanceInBlock(), value.getUSD(), value.getEUR(), value.getRUB()};
    for (int _i = 0; _i < _texts.length; _i++) {
      if (_texts[_i] == null) {
        // A null field is bound as SQL NULL rather than skipped, so every placeholder gets a
        // value.
        stmt.bindNull(_i + 1);
      } else {
        stmt.bindString(_i + 1, _texts[_i]);
      }
    }
    stmt.bindLong(8, value.getId());
  }

  @Override
  public void insert(Saves saves) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfSaves.insert(saves);
      // Reached only when the insert did not throw; endTransaction commits if the transaction was
      // marked successful and rolls back otherwise.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(Saves saves) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfSaves.handle(saves);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(Saves saves) {
    __db.beginTransaction();
    try {
      __updateAdapterOfSaves.handle(saves);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The shared statement is acquired for this call and released after the transaction ends, even
    // on failure.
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
  public List<Saves> getAllSaves() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Saves", 0);
    // Runs on the calling thread and reads every row of the table.
    final Cursor _cursor = __db.query(_statement);
    try {
      final List<Saves> _result = new ArrayList<Saves>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Saves _item = new Saves();
        // getColumnIndexOrThrow throws if the table lacks a column, rather than reading a wrong
        // index.
        _item.setCourses(_cursor.getString(_cursor.getColumnIndexOrThrow("courses")));
        _item.setLastChats(_cursor.getString(_cursor.getColumnIndexOrThrow("lastChats")));
        _item.setBalance(_cursor.getString(_cursor.getColumnIndexOrThrow("balance")));
        _item.setBalanceInBlock(_cursor.getString(_cursor.getColumnIndexOrThrow("balanceInBlock")));
        _item.setUSD(_cursor.getString(_cursor.getColumnIndexOrThrow("USD")));
        _item.setEUR(_cursor.getString(_cursor.getColumnIndexOrThrow("EUR")));
        _item.setRUB(_cursor.getString(_cursor.getColumnIndexOrThrow("RUB")));
        _item.setId(_cursor.getInt(_cursor.getColumnIndexOrThrow("id")));
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and the query object are both freed, even when building a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
