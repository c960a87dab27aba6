/*
 * Implements the LanguageEntity DAO over a RoomDatabase. The constructor builds two
 * prepared-statement adapters that write entities, and the two fetch methods map cursor rows back
 * into LanguageEntity objects. Each write runs inside a transaction that commits only if the
 * statement finishes without throwing. Reads close the cursor and release the pooled query in
 * finally blocks. Null string fields bind as SQL NULL, and row_id is bound as a long.
 */
package com.welletix.user.database_handler;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DAOLanguage_Impl implements DAOLanguage {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<LanguageEntity> __insertionAdapterOfLanguageEntity;

  private final EntityDeletionOrUpdateAdapter<LanguageEntity> __updateAdapterOfLanguageEntity;

  public DAOLanguage_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLanguageEntity = new EntityInsertionAdapter<LanguageEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a row_id of 0, the default for a new entity, into NULL, so SQLite assigns
        // the next rowid. A nonzero row_id is inserted as given, and a duplicate id aborts with an
        // exception.
        return "INSERT OR ABORT INTO `LanguageEntity` (`row_id`,`english`,`spanish`,`swedish`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LanguageEntity value) {
        stmt.bindLong(1, value.getRow_id());
        if (value.getEnglish() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getEnglish());
        }
        if (value.getSpanish() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSpanish());
        }
        if (value.getSwedish() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSwedish());
        }
      }
    };
    this.__updateAdapterOfLanguageEntity = new EntityDeletionOrUpdateAdapter<LanguageEntity>(__db) {
      @Override
      public String createQuery() {
        // The row is matched by its current row_id, which is bound again at position 5; if no row
        // has that id, nothing changes.
        return "UPDATE OR ABORT `LanguageEntity` SET `row_id` = ?,`english` = ?,`spanish` = ?,`swedish` = ? WHERE `row_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LanguageEntity value) {
        stmt.bindLong(1, value.getRow_id());
        if (value.getEnglish() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getEnglish());
        }
        if (value.getSpanish() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSpanish());
        }
        if (value.getSwedish() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSwedish());
        }
        // Parameter 5 fills the WHERE clause, so the id is both matched and written back
        // unchanged.
        stmt.bindLong(5, value.getRow_id());
      }
    };
  }

  @Override
  public void insert(final LanguageEntity languageEntity) {
    __db.assertNotSuspendingTransaction();
    // If insert throws, endTransaction runs without setTransactionSuccessful and the transaction
    // is rolled back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLanguageEntity.insert(languageEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final LanguageEntity languageEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfLanguageEntity.handle(languageEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<LanguageEntity> fetchAllData() {
    final String _sql = "Select * from LanguageEntity";
    // The query has no parameters, so it is acquired with zero bind slots; it is released in
    // finally so it can be reused.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop; a missing column throws
      // rather than reading the wrong field.
      final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "row_id");
      final int _cursorIndexOfEnglish = CursorUtil.getColumnIndexOrThrow(_cursor, "english");
      final int _cursorIndexOfSpanish = CursorUtil.getColumnIndexOrThrow(_cursor, "spanish");
      final int _cursorIndexOfSwedish = CursorUtil.getColumnIndexOrThrow(_cursor, "swedish");
      // An empty table yields an empty list, never null.
      final List<LanguageEntity> _result = new ArrayList<LanguageEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LanguageEntity _item;
        final String _tmpEnglish;
        _tmpEnglish = _cursor.getString(_cursorIndexOfEnglish);
        final String _tmpSpanish;
        _tmpSpanish = _cursor.getString(_cursorIndexOfSpanish);
        final String _tmpSwedish;
        _tmpSwedish = _cursor.getString(_cursorIndexOfSwedish);
        // row_id is not a constructor argument, so it is set afterwards from the cursor.
        _item = new LanguageEntity(_tmpEnglish,_tmpSpanish,_tmpSwedish);
        final int _tmpRow_id;
        _tmpRow_id = _cursor.getInt(_cursorIndexOfRowId);
        _item.setRow_id(_tmpRow_id);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LanguageEntity fetchWordAt(final String word) {
    final String _sql = "select * from LanguageEntity where english =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null word binds NULL, and in SQL english = NULL matches no row, so the method then returns
    // null.
    if (word == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, word);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "row_id");
      final int _cursorIndexOfEnglish = CursorUtil.getColumnIndexOrThrow(_cursor, "english");
      final int _cursorIndexOfSpanish = CursorUtil.getColumnIndexOrThrow(_cursor, "spanish");
      final int _cursorIndexOfSwedish = CursorUtil.getColumnIndexOrThrow(_cursor, "swedish");
      final LanguageEntity _result;
      // Only the first matching row is read; if several rows share the English word, the rest are
      // ignored, and no match returns null.
      if(_cursor.moveToFirst()) {
        final String _tmpEnglish;
        _tmpEnglish = _cursor.getString(_cursorIndexOfEnglish);
        final String _tmpSpanish;
        _tmpSpanish = _cursor.getString(_cursorIndexOfSpanish);
        final String _tmpSwedish;
        _tmpSwedish = _cursor.getString(_cursorIndexOfSwedish);
        _result = new LanguageEntity(_tmpEnglish,_tmpSpanish,_tmpSwedish);
        final int _tmpRow_id;
        _tmpRow_id = _cursor.getInt(_cursorIndexOfRowId);
        _result.setRow_id(_tmpRow_id);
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
