/*
 * Room access for a board's questions and their answers. Answers link to questions by question_id
 * matching question.server_id, not by drawing_id, so answer reads and deletes reach the board
 * through the question table. Every insert uses REPLACE, so a row with an existing key overwrites
 * the stored one.
 */
package com.zalrorex.liveboard.persistence.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zalrorex.liveboard.persistence.entity.AnswerEntity
import com.zalrorex.liveboard.persistence.entity.QuestionEntity

@Dao
abstract class QuestionDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(question: QuestionEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(answer: AnswerEntity)

    @Query("DELETE FROM question WHERE drawing_id = :drawingId")
    abstract fun deleteBoardQuestions(drawingId: Long)

    @Query("SELECT * FROM question WHERE drawing_id = :drawingId")
    abstract fun getSessionQuestionsLive(drawingId: Long): LiveData<List<QuestionEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun bulkInsert(questions: List<QuestionEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun bulkInsertAnswers(answers: List<AnswerEntity>)

    /**
     * Answers whose question row is missing fail the WHERE on q.drawing_id, so only answers to
     * this board's existing questions come back.
     */
    @Query("SELECT a.* FROM answer a LEFT JOIN question q ON (a.question_id == q.server_id) WHERE q.drawing_id == :drawingId")
    abstract fun getSessionAnswersLive(drawingId: Long): LiveData<List<AnswerEntity>>

    /**
     * Call this before deleteBoardQuestions. The subquery looks up question rows, and once those
     * are gone, no answers match.
     */
    @Query("DELETE FROM answer WHERE question_id IN (SELECT server_id FROM question WHERE drawing_id == :drawingId)")
    abstract fun deleteBoardAnswers(drawingId: Long)

    @Query("SELECT count(*) FROM question WHERE drawing_id = :drawingId")
    abstract fun getSessionQuestionsCount(drawingId: Long): Int

}
