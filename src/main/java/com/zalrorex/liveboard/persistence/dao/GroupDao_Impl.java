/*
 * Reads and writes rows of the `group` table through Room, and adds per-group counts taken from
 * the drawing, recording and group_contact_link tables. The constructor builds two entity adapters
 * and two reusable delete statements once, and each write method runs one of them inside a
 * database transaction that commits only if setTransactionSuccessful is reached. Each read method
 * takes a pooled query, binds its arguments by position, walks a cursor and maps each row into a
 * GroupEntity, GroupMeta or GroupMetaFull, then closes the cursor and releases the query in a
 * finally block. The eight search-and-sort listings share one nested SQL shape and differ only in
 * the owner comparison (= or !=) and the ORDER BY clause. Every method blocks the calling thread.
 */
package com.zalrorex.liveboard.persistence.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zalrorex.liveboard.persistence.data.GroupMeta;
import com.zalrorex.liveboard.persistence.data.GroupMetaFull;
import com.zalrorex.liveboard.persistence.entity.GroupEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements GroupDao against the RoomDatabase passed to the constructor; every field is final and
 * set once, so a single instance can serve repeated calls, and the adapters and shared statements
 * keep their compiled SQL between calls.
 */
public final class GroupDao_Impl extends GroupDao {
  /**
   * Database that every method runs against; it supplies the transactions, the
   * suspending-transaction check and the cursors used below.
   */
  private final RoomDatabase __db;

  /**
   * Writes one or many GroupEntity rows with INSERT OR REPLACE; it is used by insert and
   * bulkInsert.
   */
  private final EntityInsertionAdapter<GroupEntity> __insertionAdapterOfGroupEntity;

  /**
   * Rewrites a whole existing row matched by its _id; only update uses it.
   */
  private final EntityDeletionOrUpdateAdapter<GroupEntity> __updateAdapterOfGroupEntity;

  /**
   * One compiled DELETE keyed by _server_id, shared between calls through acquire and release so
   * the SQL is not prepared again each time.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  /**
   * One compiled DELETE with no WHERE clause that empties the `group` table; acquired and released
   * the same way as the keyed delete.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Builds the adapters and statements but runs no SQL; each createQuery string is compiled only
   * when its adapter or statement first needs it.
   */
  public GroupDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGroupEntity = new EntityInsertionAdapter<GroupEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row that hits a uniqueness conflict, such as an existing _id, is
        // deleted and replaced instead of making the insert fail; the nine placeholders map in
        // order to the nine bind positions below.
        return "INSERT OR REPLACE INTO `group` (`_id`,`_server_id`,`_owner_id`,`_name`,`_created_date`,`_modified_date`,`_primary_color`,`_primary_color_dark`,`_invited_emails`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, GroupEntity entity) {
        // A null id is bound as SQL NULL rather than skipped, so position 1 is always filled and
        // the later positions keep their numbers.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.getId());
        }
        if (entity.getServerId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getServerId());
        }
        if (entity.getOwnerId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getOwnerId());
        }
        if (entity.getName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getName());
        }
        if (entity.getCreatedDate() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getCreatedDate());
        }
        if (entity.getModifiedDate() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getModifiedDate());
        }
        // Both colour values are bound with no null check, so the entity must always supply them;
        // the nullable columns above each get a bindNull branch instead.
        statement.bindLong(7, entity.getPrimaryColor());
        statement.bindLong(8, entity.getPrimaryColorDark());
        if (entity.getInvitedEmails() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getInvitedEmails());
        }
      }
    };
    this.__updateAdapterOfGroupEntity = new EntityDeletionOrUpdateAdapter<GroupEntity>(__db) {
      @Override
      public String createQuery() {
        // Sets all nine columns, _id included, and matches the row by _id in the WHERE clause, so
        // it needs ten bind values; OR REPLACE makes a uniqueness conflict raised by the new
        // values remove the conflicting row instead of aborting.
        return "UPDATE OR REPLACE `group` SET `_id` = ?,`_server_id` = ?,`_owner_id` = ?,`_name` = ?,`_created_date` = ?,`_modified_date` = ?,`_primary_color` = ?,`_primary_color_dark` = ?,`_invited_emails` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, GroupEntity entity) {
        // Positions 1 to 9 fill the SET list in the same column order as the insert adapter.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.getId());
        }
        if (entity.getServerId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getServerId());
        }
        if (entity.getOwnerId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getOwnerId());
        }
        if (entity.getName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getName());
        }
        if (entity.getCreatedDate() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getCreatedDate());
        }
        if (entity.getModifiedDate() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getModifiedDate());
        }
        statement.bindLong(7, entity.getPrimaryColor());
        statement.bindLong(8, entity.getPrimaryColorDark());
        if (entity.getInvitedEmails() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getInvitedEmails());
        }
        // Position 10 is the WHERE key and reuses the entity id; if that id is null, the test `_id
        // = NULL` is never true in SQL, so no row is updated.
        if (entity.getId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getId());
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Column names here are unquoted while the table name is backquoted, because `group` is an
        // SQL keyword and would not parse bare.
        final String _query = "DELETE FROM `group` WHERE _server_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // With no WHERE clause this removes every row of `group`; rows in drawing, recording or
        // group_contact_link are not touched by this statement.
        final String _query = "DELETE FROM `group`";
        return _query;
      }
    };
  }

  /**
   * Stores one entity inside its own transaction; a failure inside the adapter skips
   * setTransactionSuccessful, so endTransaction rolls back.
   */
  @Override
  public void insert(final GroupEntity group) {
    // Throws if called from inside a Room suspending (coroutine) transaction, since this blocking
    // call would run outside that transaction's control.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfGroupEntity.insert(group);
      // Marks the transaction for commit; this must come after the write succeeds and before
      // endTransaction, or the write is rolled back.
      __db.setTransactionSuccessful();
    } finally {
      // Runs in finally so the transaction is closed on both success and exception; without it the
      // database would stay inside an open transaction.
      __db.endTransaction();
    }
  }

  /**
   * All entities in the list are written in one transaction, so either all are stored or, if any
   * write throws, none are; an empty list commits with no change.
   */
  @Override
  public void bulkInsert(final List<GroupEntity> groups) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfGroupEntity.insert(groups);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The adapter's handle runs the UPDATE statement for the given entity, and the row is found by
   * its _id; if no row has that id, nothing changes and no error is raised.
   */
  @Override
  public void update(final GroupEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the ten-position UPDATE built in the constructor for this one entity.
      __updateAdapterOfGroupEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Removes the group rows whose _server_id equals the argument; if several rows share that value,
   * all of them are removed.
   */
  @Override
  public void delete(final String serverId) {
    __db.assertNotSuspendingTransaction();
    // Takes the shared compiled statement; it must be handed back with release, which the finally
    // block below does.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    // A null serverId is bound as NULL, and because `_server_id = NULL` is never true, that call
    // deletes nothing.
    if (serverId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, serverId);
    }
    __db.beginTransaction();
    try {
      // Runs inside the transaction opened just above, so the delete is rolled back if the commit
      // step is not reached.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release comes after endTransaction in the same finally block, so the statement goes back
      // for reuse even when the delete throws.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  /**
   * Empties the `group` table in one transaction, using the shared unkeyed statement and the same
   * acquire, execute, release order as delete.
   */
  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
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

  /**
   * Returns at most limit groups, newest _created_date first, each with owner name and counts of
   * boards, recordings and member links; unlike the search queries it has no owner or text filter
   * and reads fewer columns.
   */
  @Override
  public List<GroupMeta> getGroups(final int limit) {
    // Each nesting level joins one child table and groups by _server_id before the next join, so
    // the counts do not multiply; a group with 2 live drawings and 3 recordings gets 2 and 3 here,
    // whereas joining both tables at once would give 6 rows and a count of 6 for each. The
    // _marked_deleted test sits in the ON clause, so a group with no live drawings still appears
    // with boards_count 0 instead of being dropped.
    final String _sql = "SELECT g.*, count(c._id) as members_count FROM \n(SELECT g.*, count(r.id) as recordings_count FROM\n(SELECT g.*, count(d._id) as boards_count FROM \n(SELECT g._server_id, g._primary_color, g._owner_id, g._name, g._created_date, c._name as owner_name FROM `group` g LEFT JOIN contact c ON g._owner_id = c._server_id) g\nLEFT JOIN drawing d ON g._server_id = d._group_id AND d._marked_deleted = 0 GROUP BY g._server_id) g\nLEFT JOIN recording r ON g._server_id = r.group_id GROUP BY g._server_id) g\nLEFT JOIN group_contact_link c ON g._server_id = c._group_id GROUP BY g._server_id ORDER BY g._created_date DESC LIMIT ?";
    // Takes a pooled query object sized for one bind argument; it is handed back by release in the
    // finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Bound as a long into LIMIT; in SQLite a negative limit means no upper bound, and a limit of
    // 0 yields an empty list.
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    // Runs the query without a cancellation signal, so it runs until done on the calling thread.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each index is looked up once before the loop; getColumnIndexOrThrow throws if the SQL no
      // longer returns that column name, so renaming an alias in the query string breaks this
      // lookup.
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "_server_id");
      final int _cursorIndexOfPrimaryColor = CursorUtil.getColumnIndexOrThrow(_cursor, "_primary_color");
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "_owner_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "_name");
      final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "_created_date");
      // owner_name comes from the LEFT JOIN on contact and is NULL in SQL for a group whose
      // _owner_id has no contact row.
      final int _cursorIndexOfOwnerName = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_name");
      final int _cursorIndexOfBoardsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "boards_count");
      final int _cursorIndexOfRecordingsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "recordings_count");
      final int _cursorIndexOfMembersCount = CursorUtil.getColumnIndexOrThrow(_cursor, "members_count");
      // Sized to the cursor's row count, so the list is not resized while rows are added.
      final List<GroupMeta> _result = new ArrayList<GroupMeta>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GroupMeta _item;
        final String _tmpServerId;
        _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
        final Integer _tmpPrimaryColor;
        // The colour is passed to GroupMeta as an Integer, so a NULL column becomes null instead
        // of being read as a number.
        if (_cursor.isNull(_cursorIndexOfPrimaryColor)) {
          _tmpPrimaryColor = null;
        } else {
          _tmpPrimaryColor = _cursor.getInt(_cursorIndexOfPrimaryColor);
        }
        final String _tmpOwnerId;
        _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final long _tmpCreatedDate;
        // Read into a primitive long with no isNull check, unlike the colour above.
        _tmpCreatedDate = _cursor.getLong(_cursorIndexOfCreatedDate);
        final String _tmpOwnerName;
        _tmpOwnerName = _cursor.getString(_cursorIndexOfOwnerName);
        final int _tmpBoards_count;
        // The three counts come from count(), which returns a number for every group (0 when the
        // LEFT JOIN found nothing), and here they are read as int.
        _tmpBoards_count = _cursor.getInt(_cursorIndexOfBoardsCount);
        final int _tmpRecordings_count;
        _tmpRecordings_count = _cursor.getInt(_cursorIndexOfRecordingsCount);
        final int _tmpMembers_count;
        _tmpMembers_count = _cursor.getInt(_cursorIndexOfMembersCount);
        // The constructor takes values in this order: server id, colour, owner id, name, created
        // date, owner name, then boards, recordings and members counts.
        _item = new GroupMeta(_tmpServerId,_tmpPrimaryColor,_tmpOwnerId,_tmpName,_tmpCreatedDate,_tmpOwnerName,_tmpBoards_count,_tmpRecordings_count,_tmpMembers_count);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if mapping throws, so neither is
      // left open.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Counts drawing rows that have no group and are not marked deleted; the result does not depend
   * on the `group` table.
   */
  @Override
  public int getOutOfGroupBoardsCount() {
    // `is null` is needed here, since `_group_id = NULL` would never match; _marked_deleted = 0
    // leaves out soft-deleted drawings.
    final String _sql = "SELECT count(*) FROM drawing WHERE _group_id is null AND _marked_deleted = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // count(*) without GROUP BY always yields exactly one row, so the 0 branch only covers a
      // cursor that unexpectedly has no row.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Counts recording rows whose group_id is NULL; unlike the drawing count there is no deletion
   * flag in the filter.
   */
  @Override
  public int getOutOfGroupRecordingsCount() {
    // This table's columns are named id and group_id without a leading underscore, the same names
    // the grouped listings join on.
    final String _sql = "SELECT count(*) FROM recording WHERE group_id is null";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns full GroupEntity rows owned by ownerId, in whatever order SQLite returns them, since
   * the query has no ORDER BY.
   */
  @Override
  public List<GroupEntity> getGroupsByOwnerId(final String ownerId) {
    final String _sql = "SELECT * FROM `group` WHERE _owner_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null ownerId is bound as NULL, and `_owner_id = NULL` is never true, so that call returns
    // an empty list.
    if (ownerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "_server_id");
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "_owner_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "_name");
      final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "_created_date");
      final int _cursorIndexOfModifiedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "_modified_date");
      final int _cursorIndexOfPrimaryColor = CursorUtil.getColumnIndexOrThrow(_cursor, "_primary_color");
      final int _cursorIndexOfPrimaryColorDark = CursorUtil.getColumnIndexOrThrow(_cursor, "_primary_color_dark");
      final int _cursorIndexOfInvitedEmails = CursorUtil.getColumnIndexOrThrow(_cursor, "_invited_emails");
      final List<GroupEntity> _result = new ArrayList<GroupEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GroupEntity _item;
        // GroupEntity is filled through setters rather than a constructor, one column at a time,
        // in the order below.
        _item = new GroupEntity();
        final Long _tmpId;
        // Only _id, _created_date and _modified_date get isNull checks here, so they reach the
        // entity as null; the colours are read as plain ints.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final String _tmpServerId;
        _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
        _item.setServerId(_tmpServerId);
        final String _tmpOwnerId;
        _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
        _item.setOwnerId(_tmpOwnerId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final Long _tmpCreatedDate;
        if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
          _tmpCreatedDate = null;
        } else {
          _tmpCreatedDate = _cursor.getLong(_cursorIndexOfCreatedDate);
        }
        _item.setCreatedDate(_tmpCreatedDate);
        final Long _tmpModifiedDate;
        if (_cursor.isNull(_cursorIndexOfModifiedDate)) {
          _tmpModifiedDate = null;
        } else {
          _tmpModifiedDate = _cursor.getLong(_cursorIndexOfModifiedDate);
        }
        _item.setModifiedDate(_tmpModifiedDate);
        final int _tmpPrimaryColor;
        // Read with getInt and no isNull check, matching the adapters, which also bind both
        // colours without a null branch.
        _tmpPrimaryColor = _cursor.getInt(_cursorIndexOfPrimaryColor);
        _item.setPrimaryColor(_tmpPrimaryColor);
        final int _tmpPrimaryColorDark;
        _tmpPrimaryColorDark = _cursor.getInt(_cursorIndexOfPrimaryColorDark);
        _item.setPrimaryColorDark(_tmpPrimaryColorDark);
        final String _tmpInvitedEmails;
        // The invited emails value is passed through as one string; no splitting or parsing
        // happens here.
        _tmpInvitedEmails = _cursor.getString(_cursorIndexOfInvitedEmails);
        _item.setInvitedEmails(_tmpInvitedEmails);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns how many groups ownerId owns, using the same owner filter as getGroupsByOwnerId; a
   * null ownerId yields 0.
   */
  @Override
  public int getGroupsCountByOwnerId(final String ownerId) {
    final String _sql = "SELECT count(*) FROM `group` WHERE _owner_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (ownerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Lists groups owned by ownerId whose name contains searchText, newest _created_date first, each
   * with owner name and counts of boards, recordings and member links.
   */
  @Override
  public List<GroupMetaFull> getOwnerGroupsSortedByCreatedDate(final String ownerId,
      final String searchText) {
    // The text filter `? = '' OR name LIKE '%'||?||'%'` makes an empty searchText match every
    // name; otherwise it is a substring match, so "art" matches "Smart Team", and SQLite's LIKE
    // ignores ASCII letter case by default. A % or _ inside searchText acts as a LIKE wildcard. If
    // searchText is null, both tests are NULL and no row is returned.
    final String _sql = "SELECT g.*, count(c._id) as members_count FROM (SELECT g.*, count(r.id) as recordings_count FROM (SELECT g.*, count(d._id) as boards_count FROM (SELECT g._server_id, g._primary_color, g._primary_color_dark, g._owner_id, g._name, g._created_date, g._modified_date, c._name as owner_name FROM `group` g LEFT JOIN contact c ON g._owner_id = c._server_id WHERE _owner_id = ? AND (? = '' OR g._name LIKE '%'||?||'%')) g LEFT JOIN drawing d ON g._server_id = d._group_id AND d._marked_deleted = 0 GROUP BY g._server_id) g LEFT JOIN recording r ON g._server_id = r.group_id GROUP BY g._server_id) g LEFT JOIN group_contact_link c ON g._server_id = c._group_id GROUP BY g._server_id ORDER BY _created_date DESC";
    // Three bind slots: position 1 is the owner, and positions 2 and 3 both receive searchText,
    // once for the empty test and once for the LIKE pattern.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (ownerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerId);
    }
    // searchText has to be bound twice because the SQL uses two separate ? placeholders for it,
    // not a single named parameter.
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
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "_server_id");
      final int _cursorIndexOfPrimaryColor = CursorUtil.getColumnIndexOrThrow(_cursor, "_primary_color");
      final int _cursorIndexOfPrimaryColorDark = CursorUtil.getColumnIndexOrThrow(_cursor, "_primary_color_dark");
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "_owner_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "_name");
      final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "_created_date");
      final int _cursorIndexOfModifiedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "_modified_date");
      final int _cursorIndexOfOwnerName = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_name");
      final int _cursorIndexOfBoardsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "boards_count");
      final int _cursorIndexOfRecordingsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "recordings_count");
      final int _cursorIndexOfMembersCount = CursorUtil.getColumnIndexOrThrow(_cursor, "members_count");
      final List<GroupMetaFull> _result = new ArrayList<GroupMetaFull>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GroupMetaFull _item;
        final String _tmpServerId;
        _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
        final Integer _tmpPrimaryColor;
        if (_cursor.isNull(_cursorIndexOfPrimaryColor)) {
          _tmpPrimaryColor = null;
        } else {
          _tmpPrimaryColor = _cursor.getInt(_cursorIndexOfPrimaryColor);
        }
        // Unlike GroupMeta, GroupMetaFull also carries the dark colour and the modified date, so
        // those columns are selected in the innermost subquery.
        final Integer _tmpPrimaryColorDark;
        if (_cursor.isNull(_cursorIndexOfPrimaryColorDark)) {
          _tmpPrimaryColorDark = null;
        } else {
          _tmpPrimaryColorDark = _cursor.getInt(_cursorIndexOfPrimaryColorDark);
        }
        final String _tmpOwnerId;
        _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final long _tmpCreatedDate;
        // Both dates are read as primitive longs without isNull checks, while GroupEntity reads
        // the same columns into nullable Longs.
        _tmpCreatedDate = _cursor.getLong(_cursorIndexOfCreatedDate);
        final long _tmpModifiedDate;
        _tmpModifiedDate = _cursor.getLong(_cursorIndexOfModifiedDate);
        final String _tmpOwnerName;
        _tmpOwnerName = _cursor.getString(_cursorIndexOfOwnerName);
        final long _tmpBoards_count;
        // Counts here are read as long, whereas getGroups reads the same count columns as int.
        _tmpBoards_count = _cursor.getLong(_cursorIndexOfBoardsCount);
        final long _tmpRecordings_count;
        _tmpRecordings_count = _cursor.getLong(_cursorIndexOfRecordingsCount);
        final long _tmpMembers_count;
        _tmpMembers_count = _cursor.getLong(_cursorIndexOfMembersCount);
        // Argument order differs from GroupMeta: owner name comes before the two dates, and the
        // three counts come last.
        _item = new GroupMetaFull(_tmpServerId,_tmpPrimaryColor,_tmpPrimaryColorDark,_tmpOwnerId,_tmpName,_tmpOwnerName,_tmpCreatedDate,_tmpModifiedDate,_tmpBoards_count,_tmpRecordings_count,_tmpMembers_count);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same owner and text filter as the created-date listing, but ordered by _modified_date with the
   * most recent first.
   */
  @Override
  public List<GroupMetaFull> getOwnerGroupsSortedByUpdatedDate(final String ownerId,
      final String searchText) {
    // Only the ORDER BY clause differs from the created-date query; the unqualified _modified_date
    // refers to the column carried up through each g.* level.
    final String _sql = "SELECT g.*, count(c._id) as members_count FROM (SELECT g.*, count(r.id) as recordings_count FROM (SELECT g.*, count(d._id) as boards_count FROM (SELECT g._server_id, g._primary_color, g._primary_color_dark, g._owner_id, g._name, g._created_date, g._modified_date, c._name as owner_name FROM `group` g LEFT JOIN contact c ON g._owner_id = c._server_id WHERE _owner_id = ? AND (? = '' OR g._name LIKE '%'||?||'%')) g LEFT JOIN drawing d ON g._server_id = d._group_id AND d._marked_deleted = 0 GROUP BY g._server_id) g LEFT JOIN recording r ON g._server_id = r.group_id GROUP BY g._server_id) g LEFT JOIN group_contact_link c ON g._server_id = c._group_id GROUP BY g._server_id ORDER BY _modified_date DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (ownerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerId);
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
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "_server_id");
      final int _cursorIndexOfPrimaryColor = CursorUtil.getColumnIndexOrThrow(_cursor, "_primary_color");
      final int _cursorIndexOfPrimaryColorDark = CursorUtil.getColumnIndexOrThrow(_cursor, "_primary_color_dark");
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "_owner_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "_name");
      final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "_created_date");
      final int _cursorIndexOfModifiedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "_modified_date");
      final int _cursorIndexOfOwnerName = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_name");
      final int _cursorIndexOfBoardsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "boards_count");
      final int _cursorIndexOfRecordingsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "recordings_count");
      final int _cursorIndexOfMembersCount = CursorUtil.getColumnIndexOrThrow(_cursor, "members_count");
      final List<GroupMetaFull> _result = new ArrayList<GroupMetaFull>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GroupMetaFull _item;
        final String _tmpServerId;
        _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
        final Integer _tmpPrimaryColor;
        if (_cursor.isNull(_cursorIndexOfPrimaryColor)) {
          _tmpPrimaryColor = null;
        } else {
          _tmpPrimaryColor = _cursor.getInt(_cursorIndexOfPrimaryColor);
        }
        final Integer _tmpPrimaryColorDark;
        if (_cursor.isNull(_cursorIndexOfPrimaryColorDark)) {
          _tmpPrimaryColorDark = null;
        } else {
          _tmpPrimaryColorDark = _cursor.getInt(_cursorIndexOfPrimaryColorDark);
        }
        final String _tmpOwnerId;
        _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final long _tmpCreatedDate;
        _tmpCreatedDate = _cursor.getLong(_cursorIndexOfCreatedDate);
        final long _tmpModifiedDate;
        _tmpModifiedDate = _cursor.getLong(_cursorIndexOfModifiedDate);
        final String _tmpOwnerName;
        _tmpOwnerName = _cursor.getString(_cursorIndexOfOwnerName);
        final long _tmpBoards_count;
        _tmpBoards_count = _cursor.getLong(_cursorIndexOfBoardsCount);
        final long _tmpRecordings_count;
        _tmpRecordings_count = _cursor.getLong(_cursorIndexOfRecordingsCount);
        final long _tmpMembers_count;
        _tmpMembers_count = _cursor.getLong(_cursorIndexOfMembersCount);
        _item = new GroupMetaFull(_tmpServerId,_tmpPrimaryColor,_tmpPrimaryColorDark,_tmpOwnerId,_tmpName,_tmpOwnerName,_tmpCreatedDate,_tmpModifiedDate,_tmpBoards_count,_tmpRecordings_count,_tmpMembers_count);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same owner and text filter, with results sorted by group name in ascending order.
   */
  @Override
  public List<GroupMetaFull> getOwnerGroupSortedByAlphabetical(final String ownerId,
      final String searchText) {
    // ORDER BY _name uses SQLite's default BINARY collation, which compares bytes, so uppercase
    // sorts before lowercase: "Zeta" comes before "alpha".
    final String _sql = "SELECT g.*, count(c._id) as members_count FROM (SELECT g.*, count(r.id) as recordings_count FROM (SELECT g.*, count(d._id) as boards_count FROM (SELECT g._server_id, g._primary_color, g._primary_color_dark, g._owner_id, g._name, g._created_date, g._modified_date, c._name as owner_name FROM `group` g LEFT JOIN contact c ON g._owner_id = c._server_id WHERE _owner_id = ? AND (? = '' OR g._name LIKE '%'||?||'%')) g LEFT JOIN drawing d ON g._server_id = d._group_id AND d._marked_deleted = 0 GROUP BY g._server_id) g LEFT JOIN recording r ON g._server_id = r.group_id GROUP BY g._server_id) g LEFT JOIN group_contact_link c ON g._server_id = c._group_id GROUP BY g._server_id ORDER BY _name";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (ownerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerId);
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
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "_server_id");
      final int _cursorIndexOfPrimaryColor = CursorUtil.getColumnIndexOrThrow(_cursor, "_primary_color");
      final int _cursorIndexOfPrimaryColorDark = CursorUtil.getColumnIndexOrThrow(_cursor, "_primary_color_dark");
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "_owner_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "_name");
      final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "_created_date");
      final int _cursorIndexOfModifiedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "_modified_date");
      final int _cursorIndexOfOwnerName = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_name");
      final int _cursorIndexOfBoardsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "boards_count");
      final int _cursorIndexOfRecordingsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "recordings_count");
      final int _cursorIndexOfMembersCount = CursorUtil.getColumnIndexOrThrow(_cursor, "members_count");
      final List<GroupMetaFull> _result = new ArrayList<GroupMetaFull>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GroupMetaFull _item;
        final String _tmpServerId;
        _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
        final Integer _tmpPrimaryColor;
        if (_cursor.isNull(_cursorIndexOfPrimaryColor)) {
          _tmpPrimaryColor = null;
        } else {
          _tmpPrimaryColor = _cursor.getInt(_cursorIndexOfPrimaryColor);
        }
        final Integer _tmpPrimaryColorDark;
        if (_cursor.isNull(_cursorIndexOfPrimaryColorDark)) {
          _tmpPrimaryColorDark = null;
        } else {
          _tmpPrimaryColorDark = _cursor.getInt(_cursorIndexOfPrimaryColorDark);
        }
        final String _tmpOwnerId;
        _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final long _tmpCreatedDate;
        _tmpCreatedDate = _cursor.getLong(_cursorIndexOfCreatedDate);
        final long _tmpModifiedDate;
        _tmpModifiedDate = _cursor.getLong(_cursorIndexOfModifiedDate);
        final String _tmpOwnerName;
        _tmpOwnerName = _cursor.getString(_cursorIndexOfOwnerName);
        final long _tmpBoards_count;
        _tmpBoards_count = _cursor.getLong(_cursorIndexOfBoardsCount);
        final long _tmpRecordings_count;
        _tmpRecordings_count = _cursor.getLong(_cursorIndexOfRecordingsCount);
        final long _tmpMembers_count;
        _tmpMembers_count = _cursor.getLong(_cursorIndexOfMembersCount);
        _item = new GroupMetaFull(_tmpServerId,_tmpPrimaryColor,_tmpPrimaryColorDark,_tmpOwnerId,_tmpName,_tmpOwnerName,_tmpCreatedDate,_tmpModifiedDate,_tmpBoards_count,_tmpRecordings_count,_tmpMembers_count);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same owner and text filter, with names in descending byte order, the reverse of
   * getOwnerGroupSortedByAlphabetical.
   */
  @Override
  public List<GroupMetaFull> getOwnerGroupSortedByAlphabeticalDesc(final String ownerId,
      final String searchText) {
    // Identical to the ascending query except for DESC, so "alpha" now comes before "Zeta".
    final String _sql = "SELECT g.*, count(c._id) as members_count FROM (SELECT g.*, count(r.id) as recordings_count FROM (SELECT g.*, count(d._id) as boards_count FROM (SELECT g._server_id, g._primary_color, g._primary_color_dark, g._owner_id, g._name, g._created_date, g._modified_date, c._name as owner_name FROM `group` g LEFT JOIN contact c ON g._owner_id = c._server_id WHERE _owner_id = ? AND (? = '' OR g._name LIKE '%'||?||'%')) g LEFT JOIN drawing d ON g._server_id = d._group_id AND d._marked_deleted = 0 GROUP BY g._server_id) g LEFT JOIN recording r ON g._server_id = r.group_id GROUP BY g._server_id) g LEFT JOIN group_contact_link c ON g._server_id = c._group_id GROUP BY g._server_id ORDER BY _name DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (ownerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerId);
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
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "_server_id");
      final int _cursorIndexOfPrimaryColor = CursorUtil.getColumnIndexOrThrow(_cursor, "_primary_color");
      final int _cursorIndexOfPrimaryColorDark = CursorUtil.getColumnIndexOrThrow(_cursor, "_primary_color_dark");
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "_owner_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "_name");
      final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "_created_date");
      final int _cursorIndexOfModifiedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "_modified_date");
      final int _cursorIndexOfOwnerName = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_name");
      final int _cursorIndexOfBoardsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "boards_count");
      final int _cursorIndexOfRecordingsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "recordings_count");
      final int _cursorIndexOfMembersCount = CursorUtil.getColumnIndexOrThrow(_cursor, "members_count");
      final List<GroupMetaFull> _result = new ArrayList<GroupMetaFull>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GroupMetaFull _item;
        final String _tmpServerId;
        _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
        final Integer _tmpPrimaryColor;
        if (_cursor.isNull(_cursorIndexOfPrimaryColor)) {
          _tmpPrimaryColor = null;
        } else {
          _tmpPrimaryColor = _cursor.getInt(_cursorIndexOfPrimaryColor);
        }
        final Integer _tmpPrimaryColorDark;
        if (_cursor.isNull(_cursorIndexOfPrimaryColorDark)) {
          _tmpPrimaryColorDark = null;
        } else {
          _tmpPrimaryColorDark = _cursor.getInt(_cursorIndexOfPrimaryColorDark);
        }
        final String _tmpOwnerId;
        _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final long _tmpCreatedDate;
        _tmpCreatedDate = _cursor.getLong(_cursorIndexOfCreatedDate);
        final long _tmpModifiedDate;
        _tmpModifiedDate = _cursor.getLong(_cursorIndexOfModifiedDate);
        final String _tmpOwnerName;
        _tmpOwnerName = _cursor.getString(_cursorIndexOfOwnerName);
        final long _tmpBoards_count;
        _tmpBoards_count = _cursor.getLong(_cursorIndexOfBoardsCount);
        final long _tmpRecordings_count;
        _tmpRecordings_count = _cursor.getLong(_cursorIndexOfRecordingsCount);
        final long _tmpMembers_count;
        _tmpMembers_count = _cursor.getLong(_cursorIndexOfMembersCount);
        _item = new GroupMetaFull(_tmpServerId,_tmpPrimaryColor,_tmpPrimaryColorDark,_tmpOwnerId,_tmpName,_tmpOwnerName,_tmpCreatedDate,_tmpModifiedDate,_tmpBoards_count,_tmpRecordings_count,_tmpMembers_count);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns full GroupEntity rows whose owner differs from ownerId, with no ordering and no
   * counts.
   */
  @Override
  public List<GroupEntity> getJoinedGroups(final String ownerId) {
    // With `!=`, a null ownerId matches no rows, and rows whose _owner_id is NULL are also left
    // out, because any comparison with NULL is not true.
    final String _sql = "SELECT * FROM `group` WHERE _owner_id != ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (ownerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "_server_id");
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "_owner_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "_name");
      final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "_created_date");
      final int _cursorIndexOfModifiedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "_modified_date");
      final int _cursorIndexOfPrimaryColor = CursorUtil.getColumnIndexOrThrow(_cursor, "_primary_color");
      final int _cursorIndexOfPrimaryColorDark = CursorUtil.getColumnIndexOrThrow(_cursor, "_primary_color_dark");
      final int _cursorIndexOfInvitedEmails = CursorUtil.getColumnIndexOrThrow(_cursor, "_invited_emails");
      final List<GroupEntity> _result = new ArrayList<GroupEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GroupEntity _item;
        _item = new GroupEntity();
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final String _tmpServerId;
        _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
        _item.setServerId(_tmpServerId);
        final String _tmpOwnerId;
        _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
        _item.setOwnerId(_tmpOwnerId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final Long _tmpCreatedDate;
        if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
          _tmpCreatedDate = null;
        } else {
          _tmpCreatedDate = _cursor.getLong(_cursorIndexOfCreatedDate);
        }
        _item.setCreatedDate(_tmpCreatedDate);
        final Long _tmpModifiedDate;
        if (_cursor.isNull(_cursorIndexOfModifiedDate)) {
          _tmpModifiedDate = null;
        } else {
          _tmpModifiedDate = _cursor.getLong(_cursorIndexOfModifiedDate);
        }
        _item.setModifiedDate(_tmpModifiedDate);
        final int _tmpPrimaryColor;
        _tmpPrimaryColor = _cursor.getInt(_cursorIndexOfPrimaryColor);
        _item.setPrimaryColor(_tmpPrimaryColor);
        final int _tmpPrimaryColorDark;
        _tmpPrimaryColorDark = _cursor.getInt(_cursorIndexOfPrimaryColorDark);
        _item.setPrimaryColorDark(_tmpPrimaryColorDark);
        final String _tmpInvitedEmails;
        _tmpInvitedEmails = _cursor.getString(_cursorIndexOfInvitedEmails);
        _item.setInvitedEmails(_tmpInvitedEmails);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Lists groups not owned by ownerId whose name contains searchText, newest _created_date first;
   * binding and mapping match the owner-group listings.
   */
  @Override
  public List<GroupMetaFull> getJoinedGroupsSortedByCreatedDate(final String ownerId,
      final String searchText) {
    // Only the innermost WHERE differs from the owner queries, using `_owner_id != ?`; the text
    // filter, the nested counts and the ORDER BY are the same as in
    // getOwnerGroupsSortedByCreatedDate.
    final String _sql = "SELECT g.*, count(c._id) as members_count FROM (SELECT g.*, count(r.id) as recordings_count FROM (SELECT g.*, count(d._id) as boards_count FROM (SELECT g._server_id, g._primary_color, g._primary_color_dark, g._owner_id, g._name, g._created_date, g._modified_date, c._name as owner_name FROM `group` g LEFT JOIN contact c ON g._owner_id = c._server_id WHERE _owner_id != ? AND (? = '' OR g._name LIKE '%'||?||'%')) g LEFT JOIN drawing d ON g._server_id = d._group_id AND d._marked_deleted = 0 GROUP BY g._server_id) g LEFT JOIN recording r ON g._server_id = r.group_id GROUP BY g._server_id) g LEFT JOIN group_contact_link c ON g._server_id = c._group_id GROUP BY g._server_id ORDER BY _created_date DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (ownerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerId);
    }
    // searchText again fills positions 2 and 3, so an empty string lists every joined group and
    // null lists none.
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
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "_server_id");
      final int _cursorIndexOfPrimaryColor = CursorUtil.getColumnIndexOrThrow(_cursor, "_primary_color");
      final int _cursorIndexOfPrimaryColorDark = CursorUtil.getColumnIndexOrThrow(_cursor, "_primary_color_dark");
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "_owner_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "_name");
      final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "_created_date");
      final int _cursorIndexOfModifiedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "_modified_date");
      final int _cursorIndexOfOwnerName = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_name");
      final int _cursorIndexOfBoardsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "boards_count");
      final int _cursorIndexOfRecordingsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "recordings_count");
      final int _cursorIndexOfMembersCount = CursorUtil.getColumnIndexOrThrow(_cursor, "members_count");
      final List<GroupMetaFull> _result = new ArrayList<GroupMetaFull>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GroupMetaFull _item;
        final String _tmpServerId;
        _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
        final Integer _tmpPrimaryColor;
        if (_cursor.isNull(_cursorIndexOfPrimaryColor)) {
          _tmpPrimaryColor = null;
        } else {
          _tmpPrimaryColor = _cursor.getInt(_cursorIndexOfPrimaryColor);
        }
        final Integer _tmpPrimaryColorDark;
        if (_cursor.isNull(_cursorIndexOfPrimaryColorDark)) {
          _tmpPrimaryColorDark = null;
        } else {
          _tmpPrimaryColorDark = _cursor.getInt(_cursorIndexOfPrimaryColorDark);
        }
        final String _tmpOwnerId;
        _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final long _tmpCreatedDate;
        _tmpCreatedDate = _cursor.getLong(_cursorIndexOfCreatedDate);
        final long _tmpModifiedDate;
        _tmpModifiedDate = _cursor.getLong(_cursorIndexOfModifiedDate);
        final String _tmpOwnerName;
        _tmpOwnerName = _cursor.getString(_cursorIndexOfOwnerName);
        final long _tmpBoards_count;
        _tmpBoards_count = _cursor.getLong(_cursorIndexOfBoardsCount);
        final long _tmpRecordings_count;
        _tmpRecordings_count = _cursor.getLong(_cursorIndexOfRecordingsCount);
        final long _tmpMembers_count;
        _tmpMembers_count = _cursor.getLong(_cursorIndexOfMembersCount);
        _item = new GroupMetaFull(_tmpServerId,_tmpPrimaryColor,_tmpPrimaryColorDark,_tmpOwnerId,_tmpName,_tmpOwnerName,_tmpCreatedDate,_tmpModifiedDate,_tmpBoards_count,_tmpRecordings_count,_tmpMembers_count);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Joined groups matching searchText, with the most recently modified first.
   */
  @Override
  public List<GroupMetaFull> getJoinedGroupsSortedByUpdatedDate(final String ownerId,
      final String searchText) {
    // Same as the joined created-date query except ORDER BY _modified_date DESC.
    final String _sql = "SELECT g.*, count(c._id) as members_count FROM (SELECT g.*, count(r.id) as recordings_count FROM (SELECT g.*, count(d._id) as boards_count FROM (SELECT g._server_id, g._primary_color, g._primary_color_dark, g._owner_id, g._name, g._created_date, g._modified_date, c._name as owner_name FROM `group` g LEFT JOIN contact c ON g._owner_id = c._server_id WHERE _owner_id != ? AND (? = '' OR g._name LIKE '%'||?||'%')) g LEFT JOIN drawing d ON g._server_id = d._group_id AND d._marked_deleted = 0 GROUP BY g._server_id) g LEFT JOIN recording r ON g._server_id = r.group_id GROUP BY g._server_id) g LEFT JOIN group_contact_link c ON g._server_id = c._group_id GROUP BY g._server_id ORDER BY _modified_date DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (ownerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerId);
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
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "_server_id");
      final int _cursorIndexOfPrimaryColor = CursorUtil.getColumnIndexOrThrow(_cursor, "_primary_color");
      final int _cursorIndexOfPrimaryColorDark = CursorUtil.getColumnIndexOrThrow(_cursor, "_primary_color_dark");
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "_owner_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "_name");
      final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "_created_date");
      final int _cursorIndexOfModifiedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "_modified_date");
      final int _cursorIndexOfOwnerName = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_name");
      final int _cursorIndexOfBoardsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "boards_count");
      final int _cursorIndexOfRecordingsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "recordings_count");
      final int _cursorIndexOfMembersCount = CursorUtil.getColumnIndexOrThrow(_cursor, "members_count");
      final List<GroupMetaFull> _result = new ArrayList<GroupMetaFull>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GroupMetaFull _item;
        final String _tmpServerId;
        _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
        final Integer _tmpPrimaryColor;
        if (_cursor.isNull(_cursorIndexOfPrimaryColor)) {
          _tmpPrimaryColor = null;
        } else {
          _tmpPrimaryColor = _cursor.getInt(_cursorIndexOfPrimaryColor);
        }
        final Integer _tmpPrimaryColorDark;
        if (_cursor.isNull(_cursorIndexOfPrimaryColorDark)) {
          _tmpPrimaryColorDark = null;
        } else {
          _tmpPrimaryColorDark = _cursor.getInt(_cursorIndexOfPrimaryColorDark);
        }
        final String _tmpOwnerId;
        _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final long _tmpCreatedDate;
        _tmpCreatedDate = _cursor.getLong(_cursorIndexOfCreatedDate);
        final long _tmpModifiedDate;
        _tmpModifiedDate = _cursor.getLong(_cursorIndexOfModifiedDate);
        final String _tmpOwnerName;
        _tmpOwnerName = _cursor.getString(_cursorIndexOfOwnerName);
        final long _tmpBoards_count;
        _tmpBoards_count = _cursor.getLong(_cursorIndexOfBoardsCount);
        final long _tmpRecordings_count;
        _tmpRecordings_count = _cursor.getLong(_cursorIndexOfRecordingsCount);
        final long _tmpMembers_count;
        _tmpMembers_count = _cursor.getLong(_cursorIndexOfMembersCount);
        _item = new GroupMetaFull(_tmpServerId,_tmpPrimaryColor,_tmpPrimaryColorDark,_tmpOwnerId,_tmpName,_tmpOwnerName,_tmpCreatedDate,_tmpModifiedDate,_tmpBoards_count,_tmpRecordings_count,_tmpMembers_count);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Joined groups matching searchText, in ascending name order.
   */
  @Override
  public List<GroupMetaFull> getJoinedGroupsSortedByAlphabetical(final String ownerId,
      final String searchText) {
    // Ascending BINARY order by _name, as in the owner-group alphabetical query.
    final String _sql = "SELECT g.*, count(c._id) as members_count FROM (SELECT g.*, count(r.id) as recordings_count FROM (SELECT g.*, count(d._id) as boards_count FROM (SELECT g._server_id, g._primary_color, g._primary_color_dark, g._owner_id, g._name, g._created_date, g._modified_date, c._name as owner_name FROM `group` g LEFT JOIN contact c ON g._owner_id = c._server_id WHERE _owner_id != ? AND (? = '' OR g._name LIKE '%'||?||'%')) g LEFT JOIN drawing d ON g._server_id = d._group_id AND d._marked_deleted = 0 GROUP BY g._server_id) g LEFT JOIN recording r ON g._server_id = r.group_id GROUP BY g._server_id) g LEFT JOIN group_contact_link c ON g._server_id = c._group_id GROUP BY g._server_id ORDER BY _name";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (ownerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerId);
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
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "_server_id");
      final int _cursorIndexOfPrimaryColor = CursorUtil.getColumnIndexOrThrow(_cursor, "_primary_color");
      final int _cursorIndexOfPrimaryColorDark = CursorUtil.getColumnIndexOrThrow(_cursor, "_primary_color_dark");
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "_owner_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "_name");
      final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "_created_date");
      final int _cursorIndexOfModifiedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "_modified_date");
      final int _cursorIndexOfOwnerName = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_name");
      final int _cursorIndexOfBoardsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "boards_count");
      final int _cursorIndexOfRecordingsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "recordings_count");
      final int _cursorIndexOfMembersCount = CursorUtil.getColumnIndexOrThrow(_cursor, "members_count");
      final List<GroupMetaFull> _result = new ArrayList<GroupMetaFull>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GroupMetaFull _item;
        final String _tmpServerId;
        _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
        final Integer _tmpPrimaryColor;
        if (_cursor.isNull(_cursorIndexOfPrimaryColor)) {
          _tmpPrimaryColor = null;
        } else {
          _tmpPrimaryColor = _cursor.getInt(_cursorIndexOfPrimaryColor);
        }
        final Integer _tmpPrimaryColorDark;
        if (_cursor.isNull(_cursorIndexOfPrimaryColorDark)) {
          _tmpPrimaryColorDark = null;
        } else {
          _tmpPrimaryColorDark = _cursor.getInt(_cursorIndexOfPrimaryColorDark);
        }
        final String _tmpOwnerId;
        _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final long _tmpCreatedDate;
        _tmpCreatedDate = _cursor.getLong(_cursorIndexOfCreatedDate);
        final long _tmpModifiedDate;
        _tmpModifiedDate = _cursor.getLong(_cursorIndexOfModifiedDate);
        final String _tmpOwnerName;
        _tmpOwnerName = _cursor.getString(_cursorIndexOfOwnerName);
        final long _tmpBoards_count;
        _tmpBoards_count = _cursor.getLong(_cursorIndexOfBoardsCount);
        final long _tmpRecordings_count;
        _tmpRecordings_count = _cursor.getLong(_cursorIndexOfRecordingsCount);
        final long _tmpMembers_count;
        _tmpMembers_count = _cursor.getLong(_cursorIndexOfMembersCount);
        _item = new GroupMetaFull(_tmpServerId,_tmpPrimaryColor,_tmpPrimaryColorDark,_tmpOwnerId,_tmpName,_tmpOwnerName,_tmpCreatedDate,_tmpModifiedDate,_tmpBoards_count,_tmpRecordings_count,_tmpMembers_count);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Joined groups matching searchText, in descending name order.
   */
  @Override
  public List<GroupMetaFull> getJoinedGroupsSortedByAlphabeticalDesc(final String ownerId,
      final String searchText) {
    // Same joined query with ORDER BY _name DESC.
    final String _sql = "SELECT g.*, count(c._id) as members_count FROM (SELECT g.*, count(r.id) as recordings_count FROM (SELECT g.*, count(d._id) as boards_count FROM (SELECT g._server_id, g._primary_color, g._primary_color_dark, g._owner_id, g._name, g._created_date, g._modified_date, c._name as owner_name FROM `group` g LEFT JOIN contact c ON g._owner_id = c._server_id WHERE _owner_id != ? AND (? = '' OR g._name LIKE '%'||?||'%')) g LEFT JOIN drawing d ON g._server_id = d._group_id AND d._marked_deleted = 0 GROUP BY g._server_id) g LEFT JOIN recording r ON g._server_id = r.group_id GROUP BY g._server_id) g LEFT JOIN group_contact_link c ON g._server_id = c._group_id GROUP BY g._server_id ORDER BY _name DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (ownerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerId);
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
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "_server_id");
      final int _cursorIndexOfPrimaryColor = CursorUtil.getColumnIndexOrThrow(_cursor, "_primary_color");
      final int _cursorIndexOfPrimaryColorDark = CursorUtil.getColumnIndexOrThrow(_cursor, "_primary_color_dark");
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "_owner_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "_name");
      final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "_created_date");
      final int _cursorIndexOfModifiedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "_modified_date");
      final int _cursorIndexOfOwnerName = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_name");
      final int _cursorIndexOfBoardsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "boards_count");
      final int _cursorIndexOfRecordingsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "recordings_count");
      final int _cursorIndexOfMembersCount = CursorUtil.getColumnIndexOrThrow(_cursor, "members_count");
      final List<GroupMetaFull> _result = new ArrayList<GroupMetaFull>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GroupMetaFull _item;
        final String _tmpServerId;
        _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
        final Integer _tmpPrimaryColor;
        if (_cursor.isNull(_cursorIndexOfPrimaryColor)) {
          _tmpPrimaryColor = null;
        } else {
          _tmpPrimaryColor = _cursor.getInt(_cursorIndexOfPrimaryColor);
        }
        final Integer _tmpPrimaryColorDark;
        if (_cursor.isNull(_cursorIndexOfPrimaryColorDark)) {
          _tmpPrimaryColorDark = null;
        } else {
          _tmpPrimaryColorDark = _cursor.getInt(_cursorIndexOfPrimaryColorDark);
        }
        final String _tmpOwnerId;
        _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final long _tmpCreatedDate;
        _tmpCreatedDate = _cursor.getLong(_cursorIndexOfCreatedDate);
        final long _tmpModifiedDate;
        _tmpModifiedDate = _cursor.getLong(_cursorIndexOfModifiedDate);
        final String _tmpOwnerName;
        _tmpOwnerName = _cursor.getString(_cursorIndexOfOwnerName);
        final long _tmpBoards_count;
        _tmpBoards_count = _cursor.getLong(_cursorIndexOfBoardsCount);
        final long _tmpRecordings_count;
        _tmpRecordings_count = _cursor.getLong(_cursorIndexOfRecordingsCount);
        final long _tmpMembers_count;
        _tmpMembers_count = _cursor.getLong(_cursorIndexOfMembersCount);
        _item = new GroupMetaFull(_tmpServerId,_tmpPrimaryColor,_tmpPrimaryColorDark,_tmpOwnerId,_tmpName,_tmpOwnerName,_tmpCreatedDate,_tmpModifiedDate,_tmpBoards_count,_tmpRecordings_count,_tmpMembers_count);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Looks up one group by _server_id and returns it, or null when no row matches or serverId is
   * null.
   */
  @Override
  public GroupEntity getGroup(final String serverId) {
    final String _sql = "SELECT * FROM `group` WHERE _server_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "_server_id");
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "_owner_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "_name");
      final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "_created_date");
      final int _cursorIndexOfModifiedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "_modified_date");
      final int _cursorIndexOfPrimaryColor = CursorUtil.getColumnIndexOrThrow(_cursor, "_primary_color");
      final int _cursorIndexOfPrimaryColorDark = CursorUtil.getColumnIndexOrThrow(_cursor, "_primary_color_dark");
      final int _cursorIndexOfInvitedEmails = CursorUtil.getColumnIndexOrThrow(_cursor, "_invited_emails");
      final GroupEntity _result;
      // Only the first row is mapped; if several rows share the same _server_id, the others are
      // ignored, and which one comes first is not fixed because the query has no ORDER BY.
      if(_cursor.moveToFirst()) {
        _result = new GroupEntity();
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
        final String _tmpServerId;
        _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
        _result.setServerId(_tmpServerId);
        final String _tmpOwnerId;
        _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
        _result.setOwnerId(_tmpOwnerId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result.setName(_tmpName);
        final Long _tmpCreatedDate;
        if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
          _tmpCreatedDate = null;
        } else {
          _tmpCreatedDate = _cursor.getLong(_cursorIndexOfCreatedDate);
        }
        _result.setCreatedDate(_tmpCreatedDate);
        final Long _tmpModifiedDate;
        if (_cursor.isNull(_cursorIndexOfModifiedDate)) {
          _tmpModifiedDate = null;
        } else {
          _tmpModifiedDate = _cursor.getLong(_cursorIndexOfModifiedDate);
        }
        _result.setModifiedDate(_tmpModifiedDate);
        final int _tmpPrimaryColor;
        _tmpPrimaryColor = _cursor.getInt(_cursorIndexOfPrimaryColor);
        _result.setPrimaryColor(_tmpPrimaryColor);
        final int _tmpPrimaryColorDark;
        _tmpPrimaryColorDark = _cursor.getInt(_cursorIndexOfPrimaryColorDark);
        _result.setPrimaryColorDark(_tmpPrimaryColorDark);
        final String _tmpInvitedEmails;
        _tmpInvitedEmails = _cursor.getString(_cursorIndexOfInvitedEmails);
        _result.setInvitedEmails(_tmpInvitedEmails);
      } else {
        // No matching row gives null instead of an exception, so callers must check the result.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every row of `group` as GroupEntity objects in SQLite's natural order, with no counts
   * and no filter; an empty table gives an empty list, never null.
   */
  @Override
  public List<GroupEntity> getAll() {
    final String _sql = "SELECT * FROM `group`";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "_server_id");
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "_owner_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "_name");
      final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "_created_date");
      final int _cursorIndexOfModifiedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "_modified_date");
      final int _cursorIndexOfPrimaryColor = CursorUtil.getColumnIndexOrThrow(_cursor, "_primary_color");
      final int _cursorIndexOfPrimaryColorDark = CursorUtil.getColumnIndexOrThrow(_cursor, "_primary_color_dark");
      final int _cursorIndexOfInvitedEmails = CursorUtil.getColumnIndexOrThrow(_cursor, "_invited_emails");
      // Sized to the full row count up front, so the whole table is held in memory at once.
      final List<GroupEntity> _result = new ArrayList<GroupEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GroupEntity _item;
        _item = new GroupEntity();
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final String _tmpServerId;
        _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
        _item.setServerId(_tmpServerId);
        final String _tmpOwnerId;
        _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
        _item.setOwnerId(_tmpOwnerId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final Long _tmpCreatedDate;
        if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
          _tmpCreatedDate = null;
        } else {
          _tmpCreatedDate = _cursor.getLong(_cursorIndexOfCreatedDate);
        }
        _item.setCreatedDate(_tmpCreatedDate);
        final Long _tmpModifiedDate;
        if (_cursor.isNull(_cursorIndexOfModifiedDate)) {
          _tmpModifiedDate = null;
        } else {
          _tmpModifiedDate = _cursor.getLong(_cursorIndexOfModifiedDate);
        }
        _item.setModifiedDate(_tmpModifiedDate);
        final int _tmpPrimaryColor;
        _tmpPrimaryColor = _cursor.getInt(_cursorIndexOfPrimaryColor);
        _item.setPrimaryColor(_tmpPrimaryColor);
        final int _tmpPrimaryColorDark;
        _tmpPrimaryColorDark = _cursor.getInt(_cursorIndexOfPrimaryColorDark);
        _item.setPrimaryColorDark(_tmpPrimaryColorDark);
        final String _tmpInvitedEmails;
        _tmpInvitedEmails = _cursor.getString(_cursorIndexOfInvitedEmails);
        _item.setInvitedEmails(_tmpInvitedEmails);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
