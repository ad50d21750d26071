/*
 * Stores and reads questions and their answers for a board in the `question` and `answer` tables
 * of a Room database. Each of the six write methods runs its reusable insertion adapter or shared
 * delete statement inside its own transaction, so a failure part-way rolls back the whole call.
 * Questions belong to a board through `drawing_id`. Answers are linked to questions by matching
 * `answer.question_id` against `question.server_id`, and both the answer delete and the live
 * answer query go through that link. Reads come either as LiveData that re-runs its query when the
 * listed tables change, or as a blocking count.
 */
package com.zalrorex.liveboard.persistence.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zalrorex.liveboard.persistence.entity.AnswerEntity;
import com.zalrorex.liveboard.persistence.entity.QuestionEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class QuestionDao_Impl extends QuestionDao {
  // Database that every adapter and statement below is bound to; it also supplies the transactions
  // and the invalidation tracker behind the LiveData queries.
  private final RoomDatabase __db;

  // Compiled once and reused by bulkInsert and insert(QuestionEntity); it binds a QuestionEntity's
  // eight fields to the eight placeholders in column order.
  private final EntityInsertionAdapter<QuestionEntity> __insertionAdapterOfQuestionEntity;

  private final EntityInsertionAdapter<AnswerEntity> __insertionAdapterOfAnswerEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBoardQuestions;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBoardAnswers;

  public QuestionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfQuestionEntity = new EntityInsertionAdapter<QuestionEntity>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE makes a write with an existing id overwrite that row, and nullif sends
        // an id of 0 as NULL so the database assigns a new key. For example, an entity with id 0
        // gets a fresh id, while one with id 7 replaces row 7 if it exists.
        return "INSERT OR REPLACE INTO `question` (`id`,`server_id`,`drawing_id`,`type`,`content`,`options`,`duration`,`creation_date`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, QuestionEntity value) {
        stmt.bindLong(1, value.getId());
        // Nullable string fields are bound as SQL NULL when unset, because the statement rejects a
        // null passed to bindString.
        if (value.getServerId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getServerId());
        }
        stmt.bindLong(3, value.getDrawingId());
        stmt.bindLong(4, value.getType());
        if (value.getContentJson() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getContentJson());
        }
        if (value.getOptionsJson() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getOptionsJson());
        }
        // Duration and creation date are primitives, so they are always bound as numbers, never
        // NULL.
        stmt.bindLong(7, value.getDuration());
        stmt.bindLong(8, value.getCreationDate());
      }
    };
    this.__insertionAdapterOfAnswerEntity = new EntityInsertionAdapter<AnswerEntity>(__db) {
      @Override
      public String createQuery() {
        // Uses the same upsert rule as questions: an id of 0 becomes NULL so a new key is
        // assigned, and any other id replaces that row.
        return "INSERT OR REPLACE INTO `answer` (`id`,`question_id`,`user_id`,`option_id`,`created_date`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AnswerEntity value) {
        stmt.bindLong(1, value.getId());
        // question_id holds the question's server id as text, not its local numeric id; the answer
        // delete and the answer join both match on this value.
        if (value.getQuestionId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getQuestionId());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUserId());
        }
        if (value.getOptionId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getOptionId());
        }
        stmt.bindLong(5, value.getCreatedDate());
      }
    };
    this.__preparedStmtOfDeleteBoardQuestions = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every question of one board and leaves the answers untouched.
        final String _query = "DELETE FROM question WHERE drawing_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteBoardAnswers = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Finds answers through their questions' server ids, so it only removes rows while the
        // board's questions still exist. Call deleteBoardAnswers before deleteBoardQuestions;
        // otherwise the subquery returns nothing and the answers stay.
        final String _query = "DELETE FROM answer WHERE question_id IN (SELECT server_id FROM question WHERE drawing_id == ?)";
        return _query;
      }
    };
  }

  @Override
  public void bulkInsert(List<QuestionEntity> questions) {
    // Rejects a call made from inside a suspending transaction before a blocking transaction is
    // opened.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Every row goes in one transaction. If any row throws, setTransactionSuccessful is skipped
      // and endTransaction rolls back the whole list. An empty list writes nothing and commits.
      __insertionAdapterOfQuestionEntity.insert(questions);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insert(QuestionEntity question) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id SQLite gave the row, which is the newly assigned key when the entity's
      // id was 0.
      long _result = __insertionAdapterOfQuestionEntity.insertAndReturnId(question);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(AnswerEntity answer) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAnswerEntity.insert(answer);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void bulkInsertAnswers(List<AnswerEntity> answers) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAnswerEntity.insert(answers);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteBoardQuestions(long boardId) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement, and the release in finally returns it for
    // reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBoardQuestions.acquire();
    int _argIndex = 1;
    // The single placeholder is the board's drawing_id.
    _stmt.bindLong(_argIndex, boardId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBoardQuestions.release(_stmt);
    }
  }

  @Override
  public void deleteBoardAnswers(long boardId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBoardAnswers.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, boardId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBoardAnswers.release(_stmt);
    }
  }

  @Override
  public LiveData<List<QuestionEntity>> getSessionQuestionsLive(long boardId) {
    final String _sql = "SELECT * FROM question WHERE drawing_id = ?";
    // The bound query lives as long as the LiveData and is re-run on each change, so it is
    // released only in finalize below, not after the first read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, boardId);
    // The callable re-runs whenever a write invalidates the question table and pushes a fresh list
    // to observers; false means it runs outside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"question"}, false, new Callable<List<QuestionEntity>>() {
      @Override
      public List<QuestionEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name on each run; a missing column throws instead of
          // reading the wrong data.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
          final int _cursorIndexOfDrawingId = CursorUtil.getColumnIndexOrThrow(_cursor, "drawing_id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfContentJson = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfOptionsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "options");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "creation_date");
          // The list is sized to the row count so it never grows while filling; no matching rows
          // gives an empty list, not null.
          final List<QuestionEntity> _result = new ArrayList<QuestionEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final QuestionEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpServerId;
            if (_cursor.isNull(_cursorIndexOfServerId)) {
              _tmpServerId = null;
            } else {
              _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
            }
            final long _tmpDrawingId;
            _tmpDrawingId = _cursor.getLong(_cursorIndexOfDrawingId);
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final String _tmpContentJson;
            if (_cursor.isNull(_cursorIndexOfContentJson)) {
              _tmpContentJson = null;
            } else {
              _tmpContentJson = _cursor.getString(_cursorIndexOfContentJson);
            }
            final String _tmpOptionsJson;
            if (_cursor.isNull(_cursorIndexOfOptionsJson)) {
              _tmpOptionsJson = null;
            } else {
              _tmpOptionsJson = _cursor.getString(_cursorIndexOfOptionsJson);
            }
            final long _tmpDuration;
            _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
            final long _tmpCreationDate;
            _tmpCreationDate = _cursor.getLong(_cursorIndexOfCreationDate);
            _item = new QuestionEntity(_tmpId,_tmpServerId,_tmpDrawingId,_tmpType,_tmpContentJson,_tmpOptionsJson,_tmpDuration,_tmpCreationDate);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed per run; the statement stays bound for the next run.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the query to Room's pool once the callable is garbage collected.
        _statement.release();
      }
    });
  }

  @Override
  public int getSessionQuestionsCount(long boardId) {
    // count(*) over one board yields a single row; for example, a board with 3 questions gives one
    // row holding 3.
    final String _sql = "SELECT count(*) FROM question WHERE drawing_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, boardId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // An aggregate always yields one row, so the 0 branch only guards against an empty cursor.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      // Unlike the LiveData queries, this one-shot read releases its statement as soon as it is
      // done.
      _statement.release();
    }
  }

  @Override
  public LiveData<List<AnswerEntity>> getSessionAnswersLive(long boardId) {
    // The WHERE on q.drawing_id drops answers whose question_id matches no server_id, since their
    // q columns are NULL. So only answers to this board's questions come back, even though the
    // join is written as LEFT.
    final String _sql = "SELECT a.* FROM answer a LEFT JOIN question q ON (a.question_id == q.server_id) WHERE q.drawing_id == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, boardId);
    // Observes both tables because the result changes when either the answers or the questions
    // they join to are written.
    return __db.getInvalidationTracker().createLiveData(new String[]{"answer","question"}, false, new Callable<List<AnswerEntity>>() {
      @Override
      public List<AnswerEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfQuestionId = CursorUtil.getColumnIndexOrThrow(_cursor, "question_id");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfOptionId = CursorUtil.getColumnIndexOrThrow(_cursor, "option_id");
          final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "created_date");
          final List<AnswerEntity> _result = new ArrayList<AnswerEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final AnswerEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpQuestionId;
            if (_cursor.isNull(_cursorIndexOfQuestionId)) {
              _tmpQuestionId = null;
            } else {
              _tmpQuestionId = _cursor.getString(_cursorIndexOfQuestionId);
            }
            final String _tmpUserId;
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _tmpUserId = null;
            } else {
              _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            }
            final String _tmpOptionId;
            if (_cursor.isNull(_cursorIndexOfOptionId)) {
              _tmpOptionId = null;
            } else {
              _tmpOptionId = _cursor.getString(_cursorIndexOfOptionId);
            }
            final long _tmpCreatedDate;
            _tmpCreatedDate = _cursor.getLong(_cursorIndexOfCreatedDate);
            _item = new AnswerEntity(_tmpId,_tmpQuestionId,_tmpUserId,_tmpOptionId,_tmpCreatedDate);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the query to the pool, as in the question LiveData.
        _statement.release();
      }
    });
  }
}
