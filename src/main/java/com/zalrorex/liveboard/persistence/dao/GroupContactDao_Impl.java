/*
 * Stores and queries links between groups and contacts in the group_contact_link table through
 * Room. The constructor builds one insertion adapter and four reusable delete statements that live
 * as long as this object. Each write method acquires its shared statement, binds arguments (a null
 * argument becomes SQL NULL), runs it inside a transaction, and in finally ends the transaction
 * and releases the statement. The two read methods take a pooled RoomSQLiteQuery, read the first
 * column of the first row, then close the cursor and release the query. Every method calls
 * assertNotSuspendingTransaction before touching the database.
 */
package com.zalrorex.liveboard.persistence.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zalrorex.liveboard.persistence.entity.GroupContactEntity;

import java.util.List;

public final class GroupContactDao_Impl extends GroupContactDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<GroupContactEntity> __insertionAdapterOfGroupContactEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByContactId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByGroupId;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllLinks;

  public GroupContactDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGroupContactEntity = new EntityInsertionAdapter<GroupContactEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row that conflicts on a unique key is deleted and this one written in
        // its place, so inserting a link whose _id already exists overwrites that row.
        return "INSERT OR REPLACE INTO `group_contact_link` (`_id`,`_contact_id`,`_group_id`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GroupContactEntity value) {
        // Positions 1 to 3 follow the column order in the INSERT above, so reordering either one
        // silently stores values in the wrong columns.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getContactId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getContactId());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getGroupId());
        }
      }
    };
    this.__preparedStmtOfDeleteByContactId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM group_contact_link WHERE _contact_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByGroupId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM group_contact_link WHERE _group_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM group_contact_link WHERE _group_id = ? AND _contact_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllLinks = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM group_contact_link";
        return _query;
      }
    };
  }

  @Override
  public void bulkInsert(final List<GroupContactEntity> links) {
    // The whole list goes through one transaction, so if any row throws, endTransaction runs
    // without setTransactionSuccessful and every row from this call is rolled back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfGroupContactEntity.insert(links);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByContactId(final String contactId) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement; it must be released in finally, after
    // endTransaction, or later calls cannot reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByContactId.acquire();
    int _argIndex = 1;
    // A null contactId binds NULL, and "_contact_id = NULL" is never true in SQL, so nothing is
    // deleted.
    if (contactId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, contactId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      // Reached only when the delete did not throw; otherwise endTransaction rolls the delete
      // back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByContactId.release(_stmt);
    }
  }

  @Override
  public void deleteByGroupId(final String groupId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByGroupId.acquire();
    int _argIndex = 1;
    if (groupId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, groupId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByGroupId.release(_stmt);
    }
  }

  @Override
  public void delete(final String groupId, final String contactId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    if (groupId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, groupId);
    }
    // Group goes to position 1 and contact to position 2, matching the placeholder order
    // "_group_id = ? AND _contact_id = ?"; swapping them would compare each id against the wrong
    // column.
    _argIndex = 2;
    if (contactId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, contactId);
    }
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
  public void deleteAllLinks() {
    __db.assertNotSuspendingTransaction();
    // Nothing to bind: the statement removes every link in the table.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllLinks.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllLinks.release(_stmt);
    }
  }

  @Override
  public boolean hasGroupContact(final String groupId, final String contactId) {
    // Each matching link yields one row holding 1. Only the first row is read, so duplicates do
    // not matter: a group "g1" linked to contact "c1" gives true, no match gives false.
    final String _sql = "SELECT 1 FROM group_contact_link WHERE _group_id = ? AND _contact_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    _argIndex = 2;
    if (contactId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, contactId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      if(_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        // The selected constant is 1, so any row that is found turns into true.
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query here runs even when reading throws, returning
      // the query to its pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long getGroupMembersCount(final String groupId) {
    // count(*) without GROUP BY always yields exactly one row, so a group with 3 links returns 3
    // and an unknown or null groupId returns 0 through that row, not through the else branch.
    final String _sql = "SELECT count(*) FROM group_contact_link WHERE _group_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
