/*
 * Reads and writes rows of the SQLite `drawing` table for the DrawingDao interface, on top of a
 * RoomDatabase that the caller supplies. The constructor builds one insert adapter, one update
 * adapter and several single-statement updates. These are compiled lazily and reused between
 * calls. Each write wraps its statement in a database transaction and returns the statement in a
 * finally block. Reads either map whole rows into DrawingEntity by column name, or map
 * fixed-position projections into DrawingMeta and LiveSessionMeta, joining `page`, `group` and
 * `contact` where needed. The Flow-returning methods re-run their query whenever Room reports a
 * change to the tables they list.
 */
package com.zalrorex.liveboard.persistence.room.dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zalrorex.liveboard.persistence.models.DrawingMeta;
import com.zalrorex.liveboard.persistence.models.LiveSessionMeta;
import com.zalrorex.liveboard.persistence.room.entity.BoardConfigurationConverter;
import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings("unchecked")
public final class DrawingDao_Impl implements DrawingDao {
  /**
   * Every adapter, shared statement and query below is bound to this database. All transactions in
   * this class begin and end on it, so nesting inside a caller's open transaction joins that
   * transaction instead of committing on its own.
   */
  private final RoomDatabase __db;

  /**
   * Holds the compiled INSERT for full DrawingEntity rows. It is reused by every insert call, and
   * bind() fills all 19 columns from the entity's getters.
   */
  private final EntityInsertionAdapter<DrawingEntity> __insertionAdapterOfDrawingEntity;

  /**
   * Holds the compiled full-row UPDATE keyed by `_id`. update() uses it, and it rewrites every
   * column of the matching row from the entity.
   */
  private final EntityDeletionOrUpdateAdapter<DrawingEntity> __updateAdapterOfDrawingEntity;

  /**
   * Each SharedSQLiteStatement below wraps one fixed UPDATE or DELETE. A caller must acquire() it,
   * bind its parameters in placeholder order, execute it, and then release() it so the next call
   * can reuse the compiled statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateLastModified;

  /**
   * Backs updateInitialized. The flag is written as 1 or 0 into `_initialized` for one `_id`.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateInitialized;

  /**
   * Backs updateGroupId. It reassigns one row's `_group_id`, and a null is written as SQL NULL.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateGroupId;

  /**
   * Backs moveGroupBoardsToDefault. It clears `_group_id` on every row that currently carries the
   * given group id.
   */
  private final SharedSQLiteStatement __preparedStmtOfMoveGroupBoardsToDefault;

  /**
   * Backs markSessionRemoved. It sets only the `_removed` flag and leaves the row in the table.
   */
  private final SharedSQLiteStatement __preparedStmtOfMarkSessionRemoved;

  /**
   * Backs updateDrawingsOwnerId. It fills `_owner_id` only on rows where it is still NULL.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateDrawingsOwnerId;

  /**
   * Backs updateDrawingChatState. It writes the chat flag as 1 or 0 for one `_id`.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateDrawingChatState;

  /**
   * Backs delete. It physically removes one row by `_id`, which is separate from the
   * `_marked_deleted` flag that the list queries filter on.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  /**
   * Shared by the insert adapter, the update adapter and every full-row reader. It turns the
   * entity's configuration into the text stored in `session_configuration`, and turns that text
   * back into a configuration object when a row is read.
   */
  private final BoardConfigurationConverter __boardConfigurationConverter = new BoardConfigurationConverter();

  /**
   * Only builds the adapter and statement objects. None of the createQuery methods runs until a
   * statement is first acquired, so constructing this class does not touch the database.
   */
  public DrawingDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDrawingEntity = new EntityInsertionAdapter<DrawingEntity>(__db) {
      @Override
      public String createQuery() {
        // The 19 column names must stay in the same order as the bind positions below. nullif(?,
        // 0) stores an id of 0 as NULL, so the table's own key rule decides the row id instead of
        // a literal 0. OR ABORT makes a constraint conflict fail this statement with an exception
        // rather than replace or skip the row.
        return "INSERT OR ABORT INTO `drawing` (`_id`,`_server_id`,`_owner_id`,`_initialized`,`_created_date`,`_modified_date`,`_start_time`,`_end_time`,`_marked_deleted`,`_name`,`_group_id`,`_display_metrics`,`_filtering_enabled`,`_thumbnail_url`,`_shared`,`_finished`,`_chat_enabled`,`_removed`,`session_configuration`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DrawingEntity value) {
        // Position 1 is `_id`. An entity that has never been saved usually carries 0 here, and the
        // nullif in the query turns that into NULL.
        stmt.bindLong(1, value.getId());
        // Each nullable String follows the same pattern: a Java null becomes SQL NULL, and any
        // other value is bound as text. The readers below reverse this with isNull checks.
        if (value.getServerId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getServerId());
        }
        if (value.getOwnerId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getOwnerId());
        }
        final int _tmp;
        // Booleans are stored as integers, true as 1 and false as 0. The readers treat any nonzero
        // value as true, so a stored 2 would also read back as true.
        _tmp = value.isInitialized() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        // Created and modified dates are primitive longs, so they are always bound and never NULL.
        // An entity that never set them writes 0.
        stmt.bindLong(5, value.getCreatedDate());
        stmt.bindLong(6, value.getLastModified());
        // Start and end times are boxed Longs. A null is stored as SQL NULL, and that matters
        // later: getLiveSessionsFlow compares `_start_time > ?`, which a NULL never satisfies.
        if (value.getStartTime() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getStartTime());
        }
        if (value.getEndTime() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getEndTime());
        }
        final int _tmp_1;
        _tmp_1 = value.isMarkedDeleted() ? 1 : 0;
        stmt.bindLong(9, _tmp_1);
        if (value.getName() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getName());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getGroupId());
        }
        if (value.getSerializedDisplayMetrics() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getSerializedDisplayMetrics());
        }
        final int _tmp_2;
        _tmp_2 = value.isFilteringEnabled() ? 1 : 0;
        stmt.bindLong(13, _tmp_2);
        if (value.getThumbnailURL() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getThumbnailURL());
        }
        final int _tmp_3;
        _tmp_3 = value.isShared() ? 1 : 0;
        stmt.bindLong(15, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.isFinished() ? 1 : 0;
        stmt.bindLong(16, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.isChatEnabled() ? 1 : 0;
        stmt.bindLong(17, _tmp_5);
        final int _tmp_6;
        _tmp_6 = value.isRemoved() ? 1 : 0;
        stmt.bindLong(18, _tmp_6);
        // The configuration is serialised through the shared converter before binding. If the
        // converter yields null, the column stores NULL, and readers hand that null back to
        // toBoardConfiguration.
        final String _tmp_7 = __boardConfigurationConverter.fromBoardConfiguration(value.getConfiguration());
        if (_tmp_7 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, _tmp_7);
        }
      }
    };
    this.__updateAdapterOfDrawingEntity = new EntityDeletionOrUpdateAdapter<DrawingEntity>(__db) {
      @Override
      public String createQuery() {
        // Rewrites all 19 columns of the row whose `_id` matches the 20th placeholder. `_id` is
        // also set, from the same value, so the row keeps its key. OR ABORT turns a constraint
        // conflict into a failed statement and an exception.
        return "UPDATE OR ABORT `drawing` SET `_id` = ?,`_server_id` = ?,`_owner_id` = ?,`_initialized` = ?,`_created_date` = ?,`_modified_date` = ?,`_start_time` = ?,`_end_time` = ?,`_marked_deleted` = ?,`_name` = ?,`_group_id` = ?,`_display_metrics` = ?,`_filtering_enabled` = ?,`_thumbnail_url` = ?,`_shared` = ?,`_finished` = ?,`_chat_enabled` = ?,`_removed` = ?,`session_configuration` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DrawingEntity value) {
        // Positions 1 to 19 are bound exactly as in the insert adapter, so the column order in
        // both createQuery strings must stay identical to these binds.
        stmt.bindLong(1, value.getId());
        if (value.getServerId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getServerId());
        }
        if (value.getOwnerId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getOwnerId());
        }
        final int _tmp;
        _tmp = value.isInitialized() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        stmt.bindLong(5, value.getCreatedDate());
        stmt.bindLong(6, value.getLastModified());
        if (value.getStartTime() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getStartTime());
        }
        if (value.getEndTime() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getEndTime());
        }
        final int _tmp_1;
        _tmp_1 = value.isMarkedDeleted() ? 1 : 0;
        stmt.bindLong(9, _tmp_1);
        if (value.getName() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getName());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getGroupId());
        }
        if (value.getSerializedDisplayMetrics() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getSerializedDisplayMetrics());
        }
        final int _tmp_2;
        _tmp_2 = value.isFilteringEnabled() ? 1 : 0;
        stmt.bindLong(13, _tmp_2);
        if (value.getThumbnailURL() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getThumbnailURL());
        }
        final int _tmp_3;
        _tmp_3 = value.isShared() ? 1 : 0;
        stmt.bindLong(15, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.isFinished() ? 1 : 0;
        stmt.bindLong(16, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.isChatEnabled() ? 1 : 0;
        stmt.bindLong(17, _tmp_5);
        final int _tmp_6;
        _tmp_6 = value.isRemoved() ? 1 : 0;
        stmt.bindLong(18, _tmp_6);
        final String _tmp_7 = __boardConfigurationConverter.fromBoardConfiguration(value.getConfiguration());
        if (_tmp_7 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, _tmp_7);
        }
        // Position 20 feeds the WHERE clause. Because it uses the same getId() as position 1, an
        // entity whose id is not yet in the table updates nothing and raises no error.
        stmt.bindLong(20, value.getId());
      }
    };
    this.__preparedStmtOfUpdateLastModified = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder 1 is the new timestamp and placeholder 2 is the row id. updateLastModified
        // binds them in that order.
        final String _query = "UPDATE drawing SET _modified_date = ? WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateInitialized = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE drawing SET _initialized = ? WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateGroupId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE drawing SET _group_id = ? WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMoveGroupBoardsToDefault = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Every row in the named group gets a NULL group id. The out-of-group queries below then
        // pick those rows up, because their `group` join finds no match.
        final String _query = "UPDATE drawing SET _group_id = null WHERE _group_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkSessionRemoved = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The value 1 is part of the SQL, so this statement has a single placeholder for the id.
        // Nothing here ever resets the flag to 0.
        final String _query = "UPDATE drawing SET _removed = 1 WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDrawingsOwnerId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only rows with no owner are touched. Rows that already have an owner keep it even if it
        // differs from the new id.
        final String _query = "UPDATE drawing SET _owner_id = ? WHERE _owner_id IS NULL";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDrawingChatState = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder 1 is the 1 or 0 chat flag and placeholder 2 is the row id.
        final String _query = "UPDATE drawing SET _chat_enabled = ? WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes by local `_id` only. No other table is touched here.
        final String _query = "DELETE FROM drawing WHERE _id = ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(DrawingEntity drawing) {
    // The assertion stops this blocking call from running inside a coroutine-based Room
    // transaction. If insertAndReturnId throws, setTransactionSuccessful is skipped, so
    // endTransaction rolls the insert back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the SQLite row id of the new row. With nullif on `_id`, an entity passed with id 0
      // gets back the id the database assigned, which the caller must store if it wants to update
      // the row later.
      final long _result = __insertionAdapterOfDrawingEntity.insertAndReturnId(drawing);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(DrawingEntity drawing) {
    // Uses the same transaction pattern as insert. Any exception from the adapter leaves the
    // transaction unmarked, so the partial change is rolled back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle() executes the UPDATE for this one entity and returns an affected-row count, which
      // is discarded here. Callers cannot tell from this method whether a row with that id
      // existed.
      __updateAdapterOfDrawingEntity.handle(drawing);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateLastModified(long id, long lastModified) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction starts, and it is released in the finally
    // block only after endTransaction. This keeps it from being handed to another caller while it
    // is still executing.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLastModified.acquire();
    int _argIndex = 1;
    // The bind order follows the SQL placeholders: lastModified goes into ?1 and id into ?2.
    // Swapping these would write the id into `_modified_date`.
    _stmt.bindLong(_argIndex, lastModified);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of changed rows, and that count is ignored. An
      // unknown id simply changes nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release runs even when the update throws, so a failed call does not leave the shared
      // statement checked out.
      __preparedStmtOfUpdateLastModified.release(_stmt);
    }
  }

  @Override
  public void updateInitialized(long id, boolean initialized) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateInitialized.acquire();
    int _argIndex = 1;
    // The boolean goes through the same 1/0 encoding the insert adapter uses for `_initialized`,
    // so full-row readers see the value they expect.
    final int _tmp = initialized ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateInitialized.release(_stmt);
    }
  }

  @Override
  public void updateGroupId(long id, String groupId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateGroupId.acquire();
    int _argIndex = 1;
    // A null groupId is written as SQL NULL. That has the same effect on this row as
    // moveGroupBoardsToDefault, and the drawing then shows in the out-of-group lists.
    if (groupId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateGroupId.release(_stmt);
    }
  }

  @Override
  public void moveGroupBoardsToDefault(String groupServerId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMoveGroupBoardsToDefault.acquire();
    int _argIndex = 1;
    // A null groupServerId binds NULL, and `_group_id = NULL` is never true in SQL. In that case
    // no row changes, including rows that already have a NULL group.
    if (groupServerId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, groupServerId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMoveGroupBoardsToDefault.release(_stmt);
    }
  }

  @Override
  public void markSessionRemoved(long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkSessionRemoved.acquire();
    int _argIndex = 1;
    // Only the `_removed` flag changes. The row remains visible to getAll, getById and the board
    // lists, and only getLiveSessionsFlow filters on `_removed = 0`.
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkSessionRemoved.release(_stmt);
    }
  }

  @Override
  public void updateDrawingsOwnerId(String userServerId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDrawingsOwnerId.acquire();
    int _argIndex = 1;
    // Passing null writes NULL into rows that are already NULL, so nothing visibly changes. With a
    // real id, every unowned row is claimed at once.
    if (userServerId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, userServerId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateDrawingsOwnerId.release(_stmt);
    }
  }

  @Override
  public void updateDrawingChatState(long id, boolean chatEnabled) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDrawingChatState.acquire();
    int _argIndex = 1;
    // The flag uses the same 1/0 encoding as `_chat_enabled` in the insert adapter.
    final int _tmp = chatEnabled ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateDrawingChatState.release(_stmt);
    }
  }

  @Override
  public void delete(long id) {
    __db.assertNotSuspendingTransaction();
    // Removes the row outright. The list queries never show a deleted row, while rows that are
    // only flagged `_marked_deleted` stay stored and are merely filtered.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public List<DrawingEntity> getAll() {
    // There is no WHERE clause. The result includes rows flagged `_marked_deleted` or `_removed`,
    // which the sorted board lists leave out.
    final String _sql = "SELECT * FROM drawing";
    // Takes a pooled query object with zero bind slots. It must be released in the finally block
    // below, or it never returns to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Passing false and null runs the query directly on the database: the cursor is not copied
    // into memory first, and no cancellation signal is attached.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop. A renamed or missing column
      // therefore throws immediately instead of silently reading the wrong field, and the physical
      // column order of SELECT * does not matter here.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "_server_id");
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "_owner_id");
      final int _cursorIndexOfInitialized = CursorUtil.getColumnIndexOrThrow(_cursor, "_initialized");
      final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "_created_date");
      final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "_modified_date");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "_start_time");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "_end_time");
      final int _cursorIndexOfMarkedDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "_marked_deleted");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "_name");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "_group_id");
      final int _cursorIndexOfDisplayMetrics = CursorUtil.getColumnIndexOrThrow(_cursor, "_display_metrics");
      final int _cursorIndexOfFiltersEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "_filtering_enabled");
      final int _cursorIndexOfThumbnailURL = CursorUtil.getColumnIndexOrThrow(_cursor, "_thumbnail_url");
      final int _cursorIndexOfShared = CursorUtil.getColumnIndexOrThrow(_cursor, "_shared");
      final int _cursorIndexOfFinished = CursorUtil.getColumnIndexOrThrow(_cursor, "_finished");
      final int _cursorIndexOfChatEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "_chat_enabled");
      final int _cursorIndexOfIsRemoved = CursorUtil.getColumnIndexOrThrow(_cursor, "_removed");
      final int _cursorIndexOfConfiguration = CursorUtil.getColumnIndexOrThrow(_cursor, "session_configuration");
      // The cursor's row count pre-sizes the list, so it does not grow while the rows are copied.
      final List<DrawingEntity> _result = new ArrayList<DrawingEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DrawingEntity _item;
        _item = new DrawingEntity();
        // `_id` is read as a primitive long. A row can only exist here with a key, so no NULL
        // check is made for it.
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        final String _tmpServerId;
        // Each nullable text column is checked with isNull before getString. A NULL stays a Java
        // null rather than being turned into some other value.
        if (_cursor.isNull(_cursorIndexOfServerId)) {
          _tmpServerId = null;
        } else {
          _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
        }
        _item.setServerId(_tmpServerId);
        final String _tmpOwnerId;
        if (_cursor.isNull(_cursorIndexOfOwnerId)) {
          _tmpOwnerId = null;
        } else {
          _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
        }
        _item.setOwnerId(_tmpOwnerId);
        final boolean _tmpInitialized;
        // Any nonzero stored integer reads as true. This mirrors the 1/0 encoding used when the
        // row was written.
        _tmpInitialized = _cursor.getInt(_cursorIndexOfInitialized) != 0;
        _item.setInitialized(_tmpInitialized);
        _item.setCreatedDate(_cursor.getLong(_cursorIndexOfCreatedDate));
        _item.setLastModified(_cursor.getLong(_cursorIndexOfLastModified));
        // Start and end times are read into boxed Longs, so a NULL column round-trips as null
        // instead of 0.
        final Long _tmpStartTime;
        if (_cursor.isNull(_cursorIndexOfStartTime)) {
          _tmpStartTime = null;
        } else {
          _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
        }
        _item.setStartTime(_tmpStartTime);
        final Long _tmpEndTime;
        if (_cursor.isNull(_cursorIndexOfEndTime)) {
          _tmpEndTime = null;
        } else {
          _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
        }
        _item.setEndTime(_tmpEndTime);
        final boolean _tmpMarkedDeleted;
        _tmpMarkedDeleted = _cursor.getInt(_cursorIndexOfMarkedDeleted) != 0;
        _item.setMarkedDeleted(_tmpMarkedDeleted);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        final String _tmpGroupId;
        if (_cursor.isNull(_cursorIndexOfGroupId)) {
          _tmpGroupId = null;
        } else {
          _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
        }
        _item.setGroupId(_tmpGroupId);
        final String _tmpDisplayMetrics;
        if (_cursor.isNull(_cursorIndexOfDisplayMetrics)) {
          _tmpDisplayMetrics = null;
        } else {
          _tmpDisplayMetrics = _cursor.getString(_cursorIndexOfDisplayMetrics);
        }
        _item.setSerializedDisplayMetrics(_tmpDisplayMetrics);
        final boolean _tmpFilteringEnabled;
        _tmpFilteringEnabled = _cursor.getInt(_cursorIndexOfFiltersEnabled) != 0;
        _item.setFilteringEnabled(_tmpFilteringEnabled);
        final String _tmpThumbnailURL;
        if (_cursor.isNull(_cursorIndexOfThumbnailURL)) {
          _tmpThumbnailURL = null;
        } else {
          _tmpThumbnailURL = _cursor.getString(_cursorIndexOfThumbnailURL);
        }
        _item.setThumbnailURL(_tmpThumbnailURL);
        final boolean _tmpShared;
        _tmpShared = _cursor.getInt(_cursorIndexOfShared) != 0;
        _item.setShared(_tmpShared);
        final boolean _tmpFinished;
        _tmpFinished = _cursor.getInt(_cursorIndexOfFinished) != 0;
        _item.setFinished(_tmpFinished);
        final boolean _tmpChatEnabled;
        _tmpChatEnabled = _cursor.getInt(_cursorIndexOfChatEnabled) != 0;
        _item.setChatEnabled(_tmpChatEnabled);
        final boolean _tmpIsRemoved;
        _tmpIsRemoved = _cursor.getInt(_cursorIndexOfIsRemoved) != 0;
        _item.setRemoved(_tmpIsRemoved);
        // The raw configuration text, possibly null, is handed to the shared converter. What a
        // null produces is decided by toBoardConfiguration.
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfConfiguration)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfConfiguration);
        }
        _item.setConfiguration(__boardConfigurationConverter.toBoardConfiguration(_tmp));
        _result.add(_item);
      }
      // An empty table yields an empty list, never null.
      return _result;
    } finally {
      // The cursor is closed before the pooled query is released. Both happen even if mapping a
      // row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DrawingEntity getById(long id) {
    // Looks up one row by local key. Because `_id` identifies a single row, at most one row comes
    // back.
    final String _sql = "SELECT * FROM drawing WHERE _id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound as a long into the only placeholder before the query runs.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The same by-name column lookups are used as in getAll. Any change to the entity's columns
      // has to be mirrored in the readers and in both adapters.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "_server_id");
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "_owner_id");
      final int _cursorIndexOfInitialized = CursorUtil.getColumnIndexOrThrow(_cursor, "_initialized");
      final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "_created_date");
      final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "_modified_date");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "_start_time");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "_end_time");
      final int _cursorIndexOfMarkedDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "_marked_deleted");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "_name");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "_group_id");
      final int _cursorIndexOfDisplayMetrics = CursorUtil.getColumnIndexOrThrow(_cursor, "_display_metrics");
      final int _cursorIndexOfFiltersEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "_filtering_enabled");
      final int _cursorIndexOfThumbnailURL = CursorUtil.getColumnIndexOrThrow(_cursor, "_thumbnail_url");
      final int _cursorIndexOfShared = CursorUtil.getColumnIndexOrThrow(_cursor, "_shared");
      final int _cursorIndexOfFinished = CursorUtil.getColumnIndexOrThrow(_cursor, "_finished");
      final int _cursorIndexOfChatEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "_chat_enabled");
      final int _cursorIndexOfIsRemoved = CursorUtil.getColumnIndexOrThrow(_cursor, "_removed");
      final int _cursorIndexOfConfiguration = CursorUtil.getColumnIndexOrThrow(_cursor, "session_configuration");
      final DrawingEntity _result;
      // moveToFirst is false when no row matches. In that case the method returns null instead of
      // an empty entity, so callers must null-check.
      if (_cursor.moveToFirst()) {
        _result = new DrawingEntity();
        _result.setId(_cursor.getLong(_cursorIndexOfId));
        final String _tmpServerId;
        if (_cursor.isNull(_cursorIndexOfServerId)) {
          _tmpServerId = null;
        } else {
          _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
        }
        _result.setServerId(_tmpServerId);
        final String _tmpOwnerId;
        if (_cursor.isNull(_cursorIndexOfOwnerId)) {
          _tmpOwnerId = null;
        } else {
          _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
        }
        _result.setOwnerId(_tmpOwnerId);
        final boolean _tmpInitialized;
        _tmpInitialized = _cursor.getInt(_cursorIndexOfInitialized) != 0;
        _result.setInitialized(_tmpInitialized);
        _result.setCreatedDate(_cursor.getLong(_cursorIndexOfCreatedDate));
        _result.setLastModified(_cursor.getLong(_cursorIndexOfLastModified));
        final Long _tmpStartTime;
        if (_cursor.isNull(_cursorIndexOfStartTime)) {
          _tmpStartTime = null;
        } else {
          _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
        }
        _result.setStartTime(_tmpStartTime);
        final Long _tmpEndTime;
        if (_cursor.isNull(_cursorIndexOfEndTime)) {
          _tmpEndTime = null;
        } else {
          _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
        }
        _result.setEndTime(_tmpEndTime);
        final boolean _tmpMarkedDeleted;
        _tmpMarkedDeleted = _cursor.getInt(_cursorIndexOfMarkedDeleted) != 0;
        _result.setMarkedDeleted(_tmpMarkedDeleted);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _result.setName(_tmpName);
        final String _tmpGroupId;
        if (_cursor.isNull(_cursorIndexOfGroupId)) {
          _tmpGroupId = null;
        } else {
          _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
        }
        _result.setGroupId(_tmpGroupId);
        final String _tmpDisplayMetrics;
        if (_cursor.isNull(_cursorIndexOfDisplayMetrics)) {
          _tmpDisplayMetrics = null;
        } else {
          _tmpDisplayMetrics = _cursor.getString(_cursorIndexOfDisplayMetrics);
        }
        _result.setSerializedDisplayMetrics(_tmpDisplayMetrics);
        final boolean _tmpFilteringEnabled;
        _tmpFilteringEnabled = _cursor.getInt(_cursorIndexOfFiltersEnabled) != 0;
        _result.setFilteringEnabled(_tmpFilteringEnabled);
        final String _tmpThumbnailURL;
        if (_cursor.isNull(_cursorIndexOfThumbnailURL)) {
          _tmpThumbnailURL = null;
        } else {
          _tmpThumbnailURL = _cursor.getString(_cursorIndexOfThumbnailURL);
        }
        _result.setThumbnailURL(_tmpThumbnailURL);
        final boolean _tmpShared;
        _tmpShared = _cursor.getInt(_cursorIndexOfShared) != 0;
        _result.setShared(_tmpShared);
        final boolean _tmpFinished;
        _tmpFinished = _cursor.getInt(_cursorIndexOfFinished) != 0;
        _result.setFinished(_tmpFinished);
        final boolean _tmpChatEnabled;
        _tmpChatEnabled = _cursor.getInt(_cursorIndexOfChatEnabled) != 0;
        _result.setChatEnabled(_tmpChatEnabled);
        final boolean _tmpIsRemoved;
        _tmpIsRemoved = _cursor.getInt(_cursorIndexOfIsRemoved) != 0;
        _result.setRemoved(_tmpIsRemoved);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfConfiguration)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfConfiguration);
        }
        // Rebuilds the configuration from its stored text in the same way getAll does, through the
        // shared converter.
        _result.setConfiguration(__boardConfigurationConverter.toBoardConfiguration(_tmp));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DrawingEntity getByServerId(String serverId) {
    // A null serverId binds NULL, and `_server_id = NULL` matches no row, so the method returns
    // null. If several rows carry the same server id, only the first row the cursor yields is
    // mapped, and with no ORDER BY that row is not guaranteed.
    final String _sql = "SELECT * FROM drawing WHERE _server_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    __db.assertNotSuspendingTransaction();
    // Same direct, uncopied cursor read as the other single-row lookups. The finally block below
    // closes the cursor and releases the query.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "_server_id");
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "_owner_id");
      final int _cursorIndexOfInitialized = CursorUtil.getColumnIndexOrThrow(_cursor, "_initialized");
      final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "_created_date");
      final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "_modified_date");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "_start_time");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "_end_time");
      final int _cursorIndexOfMarkedDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "_marked_deleted");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "_name");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "_group_id");
      final int _cursorIndexOfDisplayMetrics = CursorUtil.getColumnIndexOrThrow(_cursor, "_display_metrics");
      final int _cursorIndexOfFiltersEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "_filtering_enabled");
      final int _cursorIndexOfThumbnailURL = CursorUtil.getColumnIndexOrThrow(_cursor, "_thumbnail_url");
      final int _cursorIndexOfShared = CursorUtil.getColumnIndexOrThrow(_cursor, "_shared");
      final int _cursorIndexOfFinished = CursorUtil.getColumnIndexOrThrow(_cursor, "_finished");
      final int _cursorIndexOfChatEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "_chat_enabled");
      final int _cursorIndexOfIsRemoved = CursorUtil.getColumnIndexOrThrow(_cursor, "_removed");
      final int _cursorIndexOfConfiguration = CursorUtil.getColumnIndexOrThrow(_cursor, "session_configuration");
      final DrawingEntity _result;
      if (_cursor.moveToFirst()) {
        _result = new DrawingEntity();
        _result.setId(_cursor.getLong(_cursorIndexOfId));
        final String _tmpServerId;
        if (_cursor.isNull(_cursorIndexOfServerId)) {
          _tmpServerId = null;
        } else {
          _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
        }
        _result.setServerId(_tmpServerId);
        final String _tmpOwnerId;
        if (_cursor.isNull(_cursorIndexOfOwnerId)) {
          _tmpOwnerId = null;
        } else {
          _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
        }
        _result.setOwnerId(_tmpOwnerId);
        final boolean _tmpInitialized;
        _tmpInitialized = _cursor.getInt(_cursorIndexOfInitialized) != 0;
        _result.setInitialized(_tmpInitialized);
        _result.setCreatedDate(_cursor.getLong(_cursorIndexOfCreatedDate));
        _result.setLastModified(_cursor.getLong(_cursorIndexOfLastModified));
        final Long _tmpStartTime;
        if (_cursor.isNull(_cursorIndexOfStartTime)) {
          _tmpStartTime = null;
        } else {
          _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
        }
        _result.setStartTime(_tmpStartTime);
        final Long _tmpEndTime;
        if (_cursor.isNull(_cursorIndexOfEndTime)) {
          _tmpEndTime = null;
        } else {
          _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
        }
        _result.setEndTime(_tmpEndTime);
        final boolean _tmpMarkedDeleted;
        _tmpMarkedDeleted = _cursor.getInt(_cursorIndexOfMarkedDeleted) != 0;
        _result.setMarkedDeleted(_tmpMarkedDeleted);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _result.setName(_tmpName);
        final String _tmpGroupId;
        if (_cursor.isNull(_cursorIndexOfGroupId)) {
          _tmpGroupId = null;
        } else {
          _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
        }
        _result.setGroupId(_tmpGroupId);
        final String _tmpDisplayMetrics;
        if (_cursor.isNull(_cursorIndexOfDisplayMetrics)) {
          _tmpDisplayMetrics = null;
        } else {
          _tmpDisplayMetrics = _cursor.getString(_cursorIndexOfDisplayMetrics);
        }
        _result.setSerializedDisplayMetrics(_tmpDisplayMetrics);
        final boolean _tmpFilteringEnabled;
        _tmpFilteringEnabled = _cursor.getInt(_cursorIndexOfFiltersEnabled) != 0;
        _result.setFilteringEnabled(_tmpFilteringEnabled);
        final String _tmpThumbnailURL;
        if (_cursor.isNull(_cursorIndexOfThumbnailURL)) {
          _tmpThumbnailURL = null;
        } else {
          _tmpThumbnailURL = _cursor.getString(_cursorIndexOfThumbnailURL);
        }
        _result.setThumbnailURL(_tmpThumbnailURL);
        final boolean _tmpShared;
        _tmpShared = _cursor.getInt(_cursorIndexOfShared) != 0;
        _result.setShared(_tmpShared);
        final boolean _tmpFinished;
        _tmpFinished = _cursor.getInt(_cursorIndexOfFinished) != 0;
        _result.setFinished(_tmpFinished);
        final boolean _tmpChatEnabled;
        _tmpChatEnabled = _cursor.getInt(_cursorIndexOfChatEnabled) != 0;
        _result.setChatEnabled(_tmpChatEnabled);
        final boolean _tmpIsRemoved;
        _tmpIsRemoved = _cursor.getInt(_cursorIndexOfIsRemoved) != 0;
        _result.setRemoved(_tmpIsRemoved);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfConfiguration)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfConfiguration);
        }
        _result.setConfiguration(__boardConfigurationConverter.toBoardConfiguration(_tmp));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long getGroupDrawingsCount(String groupServerId) {
    // Counts every row in the group, including rows flagged `_marked_deleted` or `_removed`. A
    // null group id counts nothing, because the equality test never matches NULL.
    final String _sql = "SELECT count(*) FROM drawing WHERE _group_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (groupServerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupServerId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      // count(*) always returns exactly one row. With no matches the value is 0, so the 0L
      // fallback only covers a cursor that returns no row at all.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Flow<Integer> getGroupBoardsCount(String groupServerId) {
    // Same count as getGroupDrawingsCount, but delivered as a Flow that emits again whenever the
    // `drawing` table changes.
    final String _sql = "SELECT count(*) FROM drawing WHERE _group_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (groupServerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupServerId);
    }
    // Passing false means each re-run is not wrapped in its own transaction. Only writes to
    // `drawing` trigger a new emission, and the same bound query object is re-executed every time.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"drawing"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // The single count row is read as a boxed Integer. It comes back as a number, 0 when
          // nothing matches, unless the cursor is NULL or empty.
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query cannot be released after each call() because later emissions reuse its
      // bindings. It is handed back only when this Callable is garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public long getBoardsCount(String userId) {
    // Counts the user's boards but skips rows flagged `_marked_deleted`. Rows flagged only
    // `_removed` are still counted. A null userId counts nothing.
    final String _sql = "SELECT count(*) FROM drawing WHERE _owner_id = ? AND _marked_deleted = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DrawingEntity> getGroupDrawings(String groupServerId) {
    // Returns full entities for one group, including rows flagged `_marked_deleted` or `_removed`.
    // The sorted DrawingMeta lists below leave marked rows out.
    final String _sql = "SELECT * FROM drawing WHERE _group_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (groupServerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupServerId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "_server_id");
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "_owner_id");
      final int _cursorIndexOfInitialized = CursorUtil.getColumnIndexOrThrow(_cursor, "_initialized");
      final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "_created_date");
      final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "_modified_date");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "_start_time");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "_end_time");
      final int _cursorIndexOfMarkedDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "_marked_deleted");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "_name");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "_group_id");
      final int _cursorIndexOfDisplayMetrics = CursorUtil.getColumnIndexOrThrow(_cursor, "_display_metrics");
      final int _cursorIndexOfFiltersEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "_filtering_enabled");
      final int _cursorIndexOfThumbnailURL = CursorUtil.getColumnIndexOrThrow(_cursor, "_thumbnail_url");
      final int _cursorIndexOfShared = CursorUtil.getColumnIndexOrThrow(_cursor, "_shared");
      final int _cursorIndexOfFinished = CursorUtil.getColumnIndexOrThrow(_cursor, "_finished");
      final int _cursorIndexOfChatEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "_chat_enabled");
      final int _cursorIndexOfIsRemoved = CursorUtil.getColumnIndexOrThrow(_cursor, "_removed");
      final int _cursorIndexOfConfiguration = CursorUtil.getColumnIndexOrThrow(_cursor, "session_configuration");
      // Same pre-sized, by-name mapping loop as getAll. A group with no rows, or a null group id,
      // gives an empty list.
      final List<DrawingEntity> _result = new ArrayList<DrawingEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DrawingEntity _item;
        _item = new DrawingEntity();
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        final String _tmpServerId;
        if (_cursor.isNull(_cursorIndexOfServerId)) {
          _tmpServerId = null;
        } else {
          _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
        }
        _item.setServerId(_tmpServerId);
        final String _tmpOwnerId;
        if (_cursor.isNull(_cursorIndexOfOwnerId)) {
          _tmpOwnerId = null;
        } else {
          _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
        }
        _item.setOwnerId(_tmpOwnerId);
        final boolean _tmpInitialized;
        _tmpInitialized = _cursor.getInt(_cursorIndexOfInitialized) != 0;
        _item.setInitialized(_tmpInitialized);
        _item.setCreatedDate(_cursor.getLong(_cursorIndexOfCreatedDate));
        _item.setLastModified(_cursor.getLong(_cursorIndexOfLastModified));
        final Long _tmpStartTime;
        if (_cursor.isNull(_cursorIndexOfStartTime)) {
          _tmpStartTime = null;
        } else {
          _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
        }
        _item.setStartTime(_tmpStartTime);
        final Long _tmpEndTime;
        if (_cursor.isNull(_cursorIndexOfEndTime)) {
          _tmpEndTime = null;
        } else {
          _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
        }
        _item.setEndTime(_tmpEndTime);
        final boolean _tmpMarkedDeleted;
        _tmpMarkedDeleted = _cursor.getInt(_cursorIndexOfMarkedDeleted) != 0;
        _item.setMarkedDeleted(_tmpMarkedDeleted);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        final String _tmpGroupId;
        if (_cursor.isNull(_cursorIndexOfGroupId)) {
          _tmpGroupId = null;
        } else {
          _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
        }
        _item.setGroupId(_tmpGroupId);
        final String _tmpDisplayMetrics;
        if (_cursor.isNull(_cursorIndexOfDisplayMetrics)) {
          _tmpDisplayMetrics = null;
        } else {
          _tmpDisplayMetrics = _cursor.getString(_cursorIndexOfDisplayMetrics);
        }
        _item.setSerializedDisplayMetrics(_tmpDisplayMetrics);
        final boolean _tmpFilteringEnabled;
        _tmpFilteringEnabled = _cursor.getInt(_cursorIndexOfFiltersEnabled) != 0;
        _item.setFilteringEnabled(_tmpFilteringEnabled);
        final String _tmpThumbnailURL;
        if (_cursor.isNull(_cursorIndexOfThumbnailURL)) {
          _tmpThumbnailURL = null;
        } else {
          _tmpThumbnailURL = _cursor.getString(_cursorIndexOfThumbnailURL);
        }
        _item.setThumbnailURL(_tmpThumbnailURL);
        final boolean _tmpShared;
        _tmpShared = _cursor.getInt(_cursorIndexOfShared) != 0;
        _item.setShared(_tmpShared);
        final boolean _tmpFinished;
        _tmpFinished = _cursor.getInt(_cursorIndexOfFinished) != 0;
        _item.setFinished(_tmpFinished);
        final boolean _tmpChatEnabled;
        _tmpChatEnabled = _cursor.getInt(_cursorIndexOfChatEnabled) != 0;
        _item.setChatEnabled(_tmpChatEnabled);
        final boolean _tmpIsRemoved;
        _tmpIsRemoved = _cursor.getInt(_cursorIndexOfIsRemoved) != 0;
        _item.setRemoved(_tmpIsRemoved);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfConfiguration)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfConfiguration);
        }
        _item.setConfiguration(__boardConfigurationConverter.toBoardConfiguration(_tmp));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DrawingMeta> getDrawingsSortedByCreatedDate(String groupServerId, String searchText) {
    // The page subquery keeps non-deleted pages and groups them by drawing. In SQLite, the bare
    // `order` and `number` columns next to min() come from the row holding the minimum, so each
    // drawing joins to its lowest-order live page. For example, live pages with orders 1 and 3
    // give the number of the order-1 page. A drawing with no live page keeps its row with a NULL
    // number.
    final String _sql = "SELECT d._id, d._name, d._shared, d._finished, d._thumbnail_url, d._modified_date, d._created_date,d._owner_id,p.number FROM drawing d LEFT JOIN (SELECT * FROM page WHERE deleted = 0 GROUP BY drawing_id HAVING `order` = min(`order`)) p on (d._id = p.drawing_id) WHERE _group_id = ? AND (? = '' OR _name LIKE '%'||?||'%') AND _marked_deleted = 0 ORDER BY d._created_date DESC";
    // This query has three placeholders: ?1 is the group id, and ?2 and ?3 both carry the search
    // text.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (groupServerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupServerId);
    }
    _argIndex = 2;
    // The search text fills two slots. ?2 lets a text equal to the empty literal skip the name
    // filter, and ?3 goes into the LIKE pattern. For example, "ske" becomes '%ske%', which matches
    // "Sketch" because SQLite's LIKE ignores ASCII case. A null text makes both tests NULL, so no
    // row is returned. The characters % and _ in the text act as wildcards, since they are not
    // escaped.
    if (searchText == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, searchText);
    }
    _argIndex = 3;
    if (searchText == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, searchText);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are read by position, 0 to 8, in the order of the SELECT list. Reordering or
      // inserting a column in the SQL shifts every field without any error.
      final List<DrawingMeta> _result = new ArrayList<DrawingMeta>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DrawingMeta _item;
        _item = new DrawingMeta();
        // Positions 0 to 7 are the drawing's id, name, shared and finished flags, thumbnail URL,
        // modified date, created date and owner id. The flags use the usual nonzero-is-true rule.
        _item.setId(_cursor.getLong(0));
        final String _tmpName;
        if (_cursor.isNull(1)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(1);
        }
        _item.setName(_tmpName);
        final boolean _tmpShared;
        _tmpShared = _cursor.getInt(2) != 0;
        _item.setShared(_tmpShared);
        final boolean _tmpFinished;
        _tmpFinished = _cursor.getInt(3) != 0;
        _item.setFinished(_tmpFinished);
        final String _tmpThumbnailURL;
        if (_cursor.isNull(4)) {
          _tmpThumbnailURL = null;
        } else {
          _tmpThumbnailURL = _cursor.getString(4);
        }
        _item.setThumbnailURL(_tmpThumbnailURL);
        _item.setLastModified(_cursor.getLong(5));
        _item.setCreatedDate(_cursor.getLong(6));
        final String _tmpOwnerId;
        if (_cursor.isNull(7)) {
          _tmpOwnerId = null;
        } else {
          _tmpOwnerId = _cursor.getString(7);
        }
        _item.setOwnerId(_tmpOwnerId);
        // Position 8 is the joined page's number. It is null when the drawing has no non-deleted
        // page, so DrawingMeta's first page number may be null.
        final Integer _tmpFirstPageNumber;
        if (_cursor.isNull(8)) {
          _tmpFirstPageNumber = null;
        } else {
          _tmpFirstPageNumber = _cursor.getInt(8);
        }
        _item.setFirstPageNumber(_tmpFirstPageNumber);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DrawingMeta> getDrawingsSortedByCreatedDate(String searchText) {
    // Selects boards that are not in any known group. The LEFT JOIN on `group` leaves g._id NULL
    // both when `_group_id` is NULL and when it names a server id that has no row in `group`. For
    // example, a board pointing at a group that is not present locally still appears here.
    final String _sql = "SELECT d._id, d._name, d._shared, d._finished, d._thumbnail_url, d._modified_date, d._created_date, d._owner_id,p.number FROM drawing d LEFT JOIN `group` g ON (d._group_id = g._server_id) LEFT JOIN (SELECT * FROM page WHERE deleted = 0 GROUP BY drawing_id HAVING `order` = min(`order`)) p ON (d._id = p.drawing_id) WHERE g._id IS NULL AND (? = '' OR d._name LIKE '%'||?||'%') AND d._marked_deleted = 0 ORDER BY d._created_date DESC";
    // Here there are only two placeholders, both carrying the search text. There is no group
    // parameter, because the group filter comes from the join.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // The same two-slot search binding is used as in the grouped variant: an empty-literal text
    // disables the filter, and a null text returns nothing.
    if (searchText == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, searchText);
    }
    _argIndex = 2;
    if (searchText == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, searchText);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The positional mapping is identical to the grouped variant, because both SELECT lists name
      // the same nine columns in the same order.
      final List<DrawingMeta> _result = new ArrayList<DrawingMeta>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DrawingMeta _item;
        _item = new DrawingMeta();
        _item.setId(_cursor.getLong(0));
        final String _tmpName;
        if (_cursor.isNull(1)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(1);
        }
        _item.setName(_tmpName);
        final boolean _tmpShared;
        _tmpShared = _cursor.getInt(2) != 0;
        _item.setShared(_tmpShared);
        final boolean _tmpFinished;
        _tmpFinished = _cursor.getInt(3) != 0;
        _item.setFinished(_tmpFinished);
        final String _tmpThumbnailURL;
        if (_cursor.isNull(4)) {
          _tmpThumbnailURL = null;
        } else {
          _tmpThumbnailURL = _cursor.getString(4);
        }
        _item.setThumbnailURL(_tmpThumbnailURL);
        _item.setLastModified(_cursor.getLong(5));
        _item.setCreatedDate(_cursor.getLong(6));
        final String _tmpOwnerId;
        if (_cursor.isNull(7)) {
          _tmpOwnerId = null;
        } else {
          _tmpOwnerId = _cursor.getString(7);
        }
        _item.setOwnerId(_tmpOwnerId);
        final Integer _tmpFirstPageNumber;
        if (_cursor.isNull(8)) {
          _tmpFirstPageNumber = null;
        } else {
          _tmpFirstPageNumber = _cursor.getInt(8);
        }
        _item.setFirstPageNumber(_tmpFirstPageNumber);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DrawingMeta> getDrawingsSortedByUpdatedDate(String groupServerId, String searchText) {
    // Same filters and first-page join as the created-date variant. Only the ORDER BY differs: the
    // most recently modified board comes first, and equal timestamps have no defined order between
    // them.
    final String _sql = "SELECT d._id, d._name, d._shared, d._finished, d._thumbnail_url, d._modified_date, d._created_date,d._owner_id,p.number FROM drawing d LEFT JOIN (SELECT * FROM page WHERE deleted = 0 GROUP BY drawing_id HAVING `order` = min(`order`)) p on (d._id = p.drawing_id) WHERE _group_id = ? AND (? = '' OR _name LIKE '%'||?||'%') AND _marked_deleted = 0 ORDER BY d._modified_date DESC";
    // Three placeholders again: group id, then the search text twice.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (groupServerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupServerId);
    }
    _argIndex = 2;
    if (searchText == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, searchText);
    }
    _argIndex = 3;
    if (searchText == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, searchText);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Maps columns 0 to 8 by position. Any change to the SELECT list above must be matched here.
      final List<DrawingMeta> _result = new ArrayList<DrawingMeta>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DrawingMeta _item;
        _item = new DrawingMeta();
        _item.setId(_cursor.getLong(0));
        final String _tmpName;
        if (_cursor.isNull(1)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(1);
        }
        _item.setName(_tmpName);
        final boolean _tmpShared;
        _tmpShared = _cursor.getInt(2) != 0;
        _item.setShared(_tmpShared);
        final boolean _tmpFinished;
        _tmpFinished = _cursor.getInt(3) != 0;
        _item.setFinished(_tmpFinished);
        final String _tmpThumbnailURL;
        if (_cursor.isNull(4)) {
          _tmpThumbnailURL = null;
        } else {
          _tmpThumbnailURL = _cursor.getString(4);
        }
        _item.setThumbnailURL(_tmpThumbnailURL);
        _item.setLastModified(_cursor.getLong(5));
        _item.setCreatedDate(_cursor.getLong(6));
        final String _tmpOwnerId;
        if (_cursor.isNull(7)) {
          _tmpOwnerId = null;
        } else {
          _tmpOwnerId = _cursor.getString(7);
        }
        _item.setOwnerId(_tmpOwnerId);
        final Integer _tmpFirstPageNumber;
        if (_cursor.isNull(8)) {
          _tmpFirstPageNumber = null;
        } else {
          _tmpFirstPageNumber = _cursor.getInt(8);
        }
        _item.setFirstPageNumber(_tmpFirstPageNumber);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DrawingMeta> getDrawingsSortedByUpdatedDate(String searchText) {
    // This is the out-of-group list ordered by `_modified_date`, newest first. The group rule is
    // the same as in the other ungrouped variants: g._id IS NULL after the LEFT JOIN.
    final String _sql = "SELECT d._id, d._name, d._shared, d._finished, d._thumbnail_url, d._modified_date, d._created_date, d._owner_id,p.number FROM drawing d LEFT JOIN `group` g ON (d._group_id = g._server_id) LEFT JOIN (SELECT * FROM page WHERE deleted = 0 GROUP BY drawing_id HAVING `order` = min(`order`)) p ON (d._id = p.drawing_id) WHERE g._id IS NULL AND (? = '' OR d._name LIKE '%'||?||'%') AND d._marked_deleted = 0 ORDER BY d._modified_date DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (searchText == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, searchText);
    }
    _argIndex = 2;
    if (searchText == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, searchText);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Same positional DrawingMeta mapping as the other list queries. An empty match gives an
      // empty list.
      final List<DrawingMeta> _result = new ArrayList<DrawingMeta>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DrawingMeta _item;
        _item = new DrawingMeta();
        _item.setId(_cursor.getLong(0));
        final String _tmpName;
        if (_cursor.isNull(1)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(1);
        }
        _item.setName(_tmpName);
        final boolean _tmpShared;
        _tmpShared = _cursor.getInt(2) != 0;
        _item.setShared(_tmpShared);
        final boolean _tmpFinished;
        _tmpFinished = _cursor.getInt(3) != 0;
        _item.setFinished(_tmpFinished);
        final String _tmpThumbnailURL;
        if (_cursor.isNull(4)) {
          _tmpThumbnailURL = null;
        } else {
          _tmpThumbnailURL = _cursor.getString(4);
        }
        _item.setThumbnailURL(_tmpThumbnailURL);
        _item.setLastModified(_cursor.getLong(5));
        _item.setCreatedDate(_cursor.getLong(6));
        final String _tmpOwnerId;
        if (_cursor.isNull(7)) {
          _tmpOwnerId = null;
        } else {
          _tmpOwnerId = _cursor.getString(7);
        }
        _item.setOwnerId(_tmpOwnerId);
        final Integer _tmpFirstPageNumber;
        if (_cursor.isNull(8)) {
          _tmpFirstPageNumber = null;
        } else {
          _tmpFirstPageNumber = _cursor.getInt(8);
        }
        _item.setFirstPageNumber(_tmpFirstPageNumber);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DrawingMeta> getDrawingsSortedByAlphabeticalAsc(String groupServerId,
      String searchText) {
    // COLLATE NOCASE sorts names without regard to ASCII case, so "apple" comes before "Banana".
    // In ascending order SQLite places rows with a NULL name before all named rows.
    final String _sql = "SELECT d._id, d._name, d._shared, d._finished, d._thumbnail_url, d._modified_date, d._created_date,d._owner_id,p.number FROM drawing d LEFT JOIN (SELECT * FROM page WHERE deleted = 0 GROUP BY drawing_id HAVING `order` = min(`order`)) p on (d._id = p.drawing_id) WHERE _group_id = ? AND (? = '' OR _name LIKE '%'||?||'%') AND _marked_deleted = 0 ORDER BY d._name COLLATE NOCASE ASC";
    // Three placeholders: group id, then the search text twice.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (groupServerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupServerId);
    }
    _argIndex = 2;
    if (searchText == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, searchText);
    }
    _argIndex = 3;
    if (searchText == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, searchText);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Builds each DrawingMeta from positions 0 to 8, as in the other list queries.
      final List<DrawingMeta> _result = new ArrayList<DrawingMeta>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DrawingMeta _item;
        _item = new DrawingMeta();
        _item.setId(_cursor.getLong(0));
        final String _tmpName;
        if (_cursor.isNull(1)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(1);
        }
        _item.setName(_tmpName);
        final boolean _tmpShared;
        _tmpShared = _cursor.getInt(2) != 0;
        _item.setShared(_tmpShared);
        final boolean _tmpFinished;
        _tmpFinished = _cursor.getInt(3) != 0;
        _item.setFinished(_tmpFinished);
        final String _tmpThumbnailURL;
        if (_cursor.isNull(4)) {
          _tmpThumbnailURL = null;
        } else {
          _tmpThumbnailURL = _cursor.getString(4);
        }
        _item.setThumbnailURL(_tmpThumbnailURL);
        _item.setLastModified(_cursor.getLong(5));
        _item.setCreatedDate(_cursor.getLong(6));
        final String _tmpOwnerId;
        if (_cursor.isNull(7)) {
          _tmpOwnerId = null;
        } else {
          _tmpOwnerId = _cursor.getString(7);
        }
        _item.setOwnerId(_tmpOwnerId);
        final Integer _tmpFirstPageNumber;
        if (_cursor.isNull(8)) {
          _tmpFirstPageNumber = null;
        } else {
          _tmpFirstPageNumber = _cursor.getInt(8);
        }
        _item.setFirstPageNumber(_tmpFirstPageNumber);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DrawingMeta> getDrawingsSortedByAlphabeticalAsc(String searchText) {
    // This is the ungrouped alphabetical ascending list. NOCASE applies to the sort only, and the
    // LIKE filter's case rule is unaffected by it.
    final String _sql = "SELECT d._id, d._name, d._shared, d._finished, d._thumbnail_url, d._modified_date, d._created_date, d._owner_id,p.number FROM drawing d LEFT JOIN `group` g ON (d._group_id = g._server_id) LEFT JOIN (SELECT * FROM page WHERE deleted = 0 GROUP BY drawing_id HAVING `order` = min(`order`)) p ON (d._id = p.drawing_id) WHERE g._id IS NULL AND (? = '' OR d._name LIKE '%'||?||'%') AND d._marked_deleted = 0 ORDER BY d._name COLLATE NOCASE ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (searchText == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, searchText);
    }
    _argIndex = 2;
    if (searchText == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, searchText);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Same positional mapping. Position 8 is null for boards with no live page.
      final List<DrawingMeta> _result = new ArrayList<DrawingMeta>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DrawingMeta _item;
        _item = new DrawingMeta();
        _item.setId(_cursor.getLong(0));
        final String _tmpName;
        if (_cursor.isNull(1)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(1);
        }
        _item.setName(_tmpName);
        final boolean _tmpShared;
        _tmpShared = _cursor.getInt(2) != 0;
        _item.setShared(_tmpShared);
        final boolean _tmpFinished;
        _tmpFinished = _cursor.getInt(3) != 0;
        _item.setFinished(_tmpFinished);
        final String _tmpThumbnailURL;
        if (_cursor.isNull(4)) {
          _tmpThumbnailURL = null;
        } else {
          _tmpThumbnailURL = _cursor.getString(4);
        }
        _item.setThumbnailURL(_tmpThumbnailURL);
        _item.setLastModified(_cursor.getLong(5));
        _item.setCreatedDate(_cursor.getLong(6));
        final String _tmpOwnerId;
        if (_cursor.isNull(7)) {
          _tmpOwnerId = null;
        } else {
          _tmpOwnerId = _cursor.getString(7);
        }
        _item.setOwnerId(_tmpOwnerId);
        final Integer _tmpFirstPageNumber;
        if (_cursor.isNull(8)) {
          _tmpFirstPageNumber = null;
        } else {
          _tmpFirstPageNumber = _cursor.getInt(8);
        }
        _item.setFirstPageNumber(_tmpFirstPageNumber);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DrawingMeta> getDrawingsSortedByAlphabeticalDESC(String groupServerId,
      String searchText) {
    // Descending NOCASE order, so "banana" comes before "Apple". Rows with a NULL name sort last
    // here, the reverse of the ascending variant.
    final String _sql = "SELECT d._id, d._name, d._shared, d._finished, d._thumbnail_url, d._modified_date, d._created_date,d._owner_id,p.number FROM drawing d LEFT JOIN (SELECT * FROM page WHERE deleted = 0 GROUP BY drawing_id HAVING `order` = min(`order`)) p on (d._id = p.drawing_id) WHERE _group_id = ? AND (? = '' OR _name LIKE '%'||?||'%') AND _marked_deleted = 0 ORDER BY d._name  COLLATE NOCASE DESC";
    // Three placeholders: group id, then the search text twice.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (groupServerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupServerId);
    }
    _argIndex = 2;
    if (searchText == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, searchText);
    }
    _argIndex = 3;
    if (searchText == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, searchText);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Positional mapping identical to the other grouped list queries.
      final List<DrawingMeta> _result = new ArrayList<DrawingMeta>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DrawingMeta _item;
        _item = new DrawingMeta();
        _item.setId(_cursor.getLong(0));
        final String _tmpName;
        if (_cursor.isNull(1)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(1);
        }
        _item.setName(_tmpName);
        final boolean _tmpShared;
        _tmpShared = _cursor.getInt(2) != 0;
        _item.setShared(_tmpShared);
        final boolean _tmpFinished;
        _tmpFinished = _cursor.getInt(3) != 0;
        _item.setFinished(_tmpFinished);
        final String _tmpThumbnailURL;
        if (_cursor.isNull(4)) {
          _tmpThumbnailURL = null;
        } else {
          _tmpThumbnailURL = _cursor.getString(4);
        }
        _item.setThumbnailURL(_tmpThumbnailURL);
        _item.setLastModified(_cursor.getLong(5));
        _item.setCreatedDate(_cursor.getLong(6));
        final String _tmpOwnerId;
        if (_cursor.isNull(7)) {
          _tmpOwnerId = null;
        } else {
          _tmpOwnerId = _cursor.getString(7);
        }
        _item.setOwnerId(_tmpOwnerId);
        final Integer _tmpFirstPageNumber;
        if (_cursor.isNull(8)) {
          _tmpFirstPageNumber = null;
        } else {
          _tmpFirstPageNumber = _cursor.getInt(8);
        }
        _item.setFirstPageNumber(_tmpFirstPageNumber);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DrawingMeta> getDrawingsSortedByAlphabeticalDesc(String searchText) {
    // This is the ungrouped counterpart of the descending alphabetical list. It filters by the
    // `group` join and by `_marked_deleted`.
    final String _sql = "SELECT d._id, d._name, d._shared, d._finished, d._thumbnail_url, d._modified_date, d._created_date, d._owner_id,p.number FROM drawing d LEFT JOIN `group` g ON (d._group_id = g._server_id) LEFT JOIN (SELECT * FROM page WHERE deleted = 0 GROUP BY drawing_id HAVING `order` = min(`order`)) p ON (d._id = p.drawing_id) WHERE g._id IS NULL AND (? = '' OR d._name LIKE '%'||?||'%') AND d._marked_deleted = 0 ORDER BY d._name COLLATE NOCASE DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (searchText == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, searchText);
    }
    _argIndex = 2;
    if (searchText == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, searchText);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The same positional DrawingMeta mapping used by every list query in this class.
      final List<DrawingMeta> _result = new ArrayList<DrawingMeta>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DrawingMeta _item;
        _item = new DrawingMeta();
        _item.setId(_cursor.getLong(0));
        final String _tmpName;
        if (_cursor.isNull(1)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(1);
        }
        _item.setName(_tmpName);
        final boolean _tmpShared;
        _tmpShared = _cursor.getInt(2) != 0;
        _item.setShared(_tmpShared);
        final boolean _tmpFinished;
        _tmpFinished = _cursor.getInt(3) != 0;
        _item.setFinished(_tmpFinished);
        final String _tmpThumbnailURL;
        if (_cursor.isNull(4)) {
          _tmpThumbnailURL = null;
        } else {
          _tmpThumbnailURL = _cursor.getString(4);
        }
        _item.setThumbnailURL(_tmpThumbnailURL);
        _item.setLastModified(_cursor.getLong(5));
        _item.setCreatedDate(_cursor.getLong(6));
        final String _tmpOwnerId;
        if (_cursor.isNull(7)) {
          _tmpOwnerId = null;
        } else {
          _tmpOwnerId = _cursor.getString(7);
        }
        _item.setOwnerId(_tmpOwnerId);
        final Integer _tmpFirstPageNumber;
        if (_cursor.isNull(8)) {
          _tmpFirstPageNumber = null;
        } else {
          _tmpFirstPageNumber = _cursor.getInt(8);
        }
        _item.setFirstPageNumber(_tmpFirstPageNumber);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Flow<List<LiveSessionMeta>> getLiveSessionsFlow(long minStartTime, String userId) {
    // Lists shared, unfinished sessions that are not marked deleted and not removed, whose start
    // time is after the threshold and whose owner is not the given user. The oldest-created
    // session comes first. The contact join adds the owner's display name where a contact with
    // that server id exists.
    final String _sql = "SELECT d._id,d._name,d._start_time,d._owner_id,c.name as owner_name FROM drawing d \n        LEFT JOIN contact c ON d._owner_id = c.server_id \n        WHERE d._shared = 1 AND d._finished = 0 AND d._marked_deleted = 0 AND d._removed = 0 \n        AND d._start_time > ? AND d._owner_id != ? ORDER BY d._created_date ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // The comparison is strict. With minStartTime 1000, a session starting at exactly 1000 is left
    // out, and one at 1001 is kept.
    _statement.bindLong(_argIndex, minStartTime);
    _argIndex = 2;
    // A null userId makes `_owner_id != NULL` evaluate to NULL, so no session is returned. Rows
    // whose own `_owner_id` is NULL are excluded for the same reason, whatever userId is.
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    // Both `drawing` and `contact` are observed. Renaming a contact therefore re-emits the list
    // with the new owner name, even if no drawing changed.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"drawing",
        "contact"}, new Callable<List<LiveSessionMeta>>() {
      @Override
      public List<LiveSessionMeta> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<LiveSessionMeta> _result = new ArrayList<LiveSessionMeta>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LiveSessionMeta _item;
            _item = new LiveSessionMeta();
            _item.setId(_cursor.getLong(0));
            final String _tmpName;
            if (_cursor.isNull(1)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(1);
            }
            _item.setName(_tmpName);
            // The start time is read as a primitive. The `_start_time > ?` filter already drops
            // NULL start times, so no NULL can reach this read.
            _item.setStartTime(_cursor.getLong(2));
            final String _tmpOwnerId;
            if (_cursor.isNull(3)) {
              _tmpOwnerId = null;
            } else {
              _tmpOwnerId = _cursor.getString(3);
            }
            _item.setOwnerId(_tmpOwnerId);
            final String _tmpOwnerName;
            // The owner name is null when the LEFT JOIN found no contact for the owner's server
            // id. The session itself is still listed.
            if (_cursor.isNull(4)) {
              _tmpOwnerName = null;
            } else {
              _tmpOwnerName = _cursor.getString(4);
            }
            _item.setOwnerName(_tmpOwnerName);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the pooled query only when the Callable is collected, because every re-emission
      // re-runs the same bound statement.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<DrawingMeta>> getOutOfGroupRecentBoardsFLow() {
    // Lists boards outside any known group, with the most recently modified first. The page join
    // keeps a board when it has no pages at all, or through a joined page with order 0 that is not
    // deleted. For example, a board whose only live page has order 1 passes neither test and is
    // absent here, though the sorted lists above would show it. GROUP BY d._id collapses a board
    // joined to several qualifying pages into one row, and p.number is then taken from one of
    // those rows.
    final String _sql = "SELECT d._id,d._name,d._shared,d._finished,d._thumbnail_url,d._modified_date,d._created_date,d._owner_id,p.number \n        FROM drawing d \n        LEFT JOIN `group` g ON (d._group_id = g._server_id) \n        LEFT JOIN page p ON (d._id = p.drawing_id) \n        WHERE g._id IS NULL AND d._marked_deleted = 0 AND (p.id IS NULL OR (p.`order` = 0 AND p.deleted = 0)) \n        GROUP BY d._id ORDER BY d._modified_date DESC";
    // Takes a pooled query with zero bind slots. It is held for the life of the Flow and released
    // in finalize below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Observes `drawing`, `group` and `page`. Adding a group, changing a page's order or deleting
    // a page can each make a board appear in or drop out of this list.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"drawing", "group",
        "page"}, new Callable<List<DrawingMeta>>() {
      @Override
      public List<DrawingMeta> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Maps positions 0 to 8 the same way as the non-Flow list queries.
          final List<DrawingMeta> _result = new ArrayList<DrawingMeta>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DrawingMeta _item;
            _item = new DrawingMeta();
            _item.setId(_cursor.getLong(0));
            final String _tmpName;
            if (_cursor.isNull(1)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(1);
            }
            _item.setName(_tmpName);
            final boolean _tmpShared;
            _tmpShared = _cursor.getInt(2) != 0;
            _item.setShared(_tmpShared);
            final boolean _tmpFinished;
            _tmpFinished = _cursor.getInt(3) != 0;
            _item.setFinished(_tmpFinished);
            final String _tmpThumbnailURL;
            if (_cursor.isNull(4)) {
              _tmpThumbnailURL = null;
            } else {
              _tmpThumbnailURL = _cursor.getString(4);
            }
            _item.setThumbnailURL(_tmpThumbnailURL);
            _item.setLastModified(_cursor.getLong(5));
            _item.setCreatedDate(_cursor.getLong(6));
            final String _tmpOwnerId;
            if (_cursor.isNull(7)) {
              _tmpOwnerId = null;
            } else {
              _tmpOwnerId = _cursor.getString(7);
            }
            _item.setOwnerId(_tmpOwnerId);
            final Integer _tmpFirstPageNumber;
            if (_cursor.isNull(8)) {
              _tmpFirstPageNumber = null;
            } else {
              // A board with no pages reaches this point with a NULL page number, so its first
              // page number stays null.
              _tmpFirstPageNumber = _cursor.getInt(8);
            }
            _item.setFirstPageNumber(_tmpFirstPageNumber);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flow<Integer> getCountOutOfGroupRecentBoardsFLow() {
    // Counts the boards that the recent-boards Flow would list, using the same joins and WHERE.
    // DISTINCT stands in for that query's GROUP BY, so a board joined to several qualifying pages
    // is counted once.
    final String _sql = "SELECT count(DISTINCT d._id) \n        FROM drawing d \n        LEFT JOIN `group` g ON (d._group_id = g._server_id) \n        LEFT JOIN page p ON (d._id = p.drawing_id) \n        WHERE g._id IS NULL AND d._marked_deleted = 0 AND (p.id IS NULL OR (p.`order` = 0 AND p.deleted = 0))";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // It watches the same three tables as the list Flow, so the count and the list are re-queried
    // on the same kinds of change.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"drawing", "group",
        "page"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // The aggregate always yields one row, so the emitted value is a count, 0 when no board
          // qualifies. The null branches are fallbacks for a NULL or empty cursor.
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Holds the pooled query until the Callable is garbage-collected, as the other Flow methods
      // do.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Room reads this list to learn which type converters the database builder must supply. It is
   * empty because the one converter this class uses is created in its own field.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
