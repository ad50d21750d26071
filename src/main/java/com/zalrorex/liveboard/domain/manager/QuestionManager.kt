/*
 * Moves a drawing's questions and answers between the session server, the answer store reached
 * through FirebaseClient, and the local question DAO. Each network call yields Success or Failure,
 * and each branch becomes a UiResponse. On success, the received DTOs are mapped to entities and
 * written through questionDao before the response is built. Reading goes the other way: stored
 * QuestionEntity rows are parsed from their JSON columns into Question objects for observers.
 * Deleting a board's data goes through the companion object, which reaches the current open
 * database without needing a manager instance.
 */
package com.zalrorex.liveboard.domain.manager

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.fasterxml.jackson.core.type.TypeReference
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.data.NewQuestion
import com.zalrorex.liveboard.data.Option
import com.zalrorex.liveboard.data.Question
import com.zalrorex.liveboard.domain.data.AnswerDto
import com.zalrorex.liveboard.domain.data.ContentDto
import com.zalrorex.liveboard.network.data.OptionDto
import com.zalrorex.liveboard.domain.data.QuestionDto
import com.zalrorex.liveboard.domain.data.QuestionTypeDto
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.network.rest.client.FirebaseClient
import com.zalrorex.liveboard.network.rest.client.SessionClient
import com.zalrorex.liveboard.persistence.Database
import com.zalrorex.liveboard.persistence.entity.AnswerEntity
import com.zalrorex.liveboard.persistence.entity.ContentEntity
import com.zalrorex.liveboard.persistence.entity.DrawingEntity
import com.zalrorex.liveboard.persistence.entity.OptionEntity
import com.zalrorex.liveboard.persistence.entity.QuestionEntity
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.SerializationUtilK
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class QuestionManager(context: Context) : Manager(context) {

    fun hasQuestions(drawingId: Long): Boolean {
        // A null database or DAO makes the count fall back to 0, so this then returns false.
        return (db?.questionDao()?.getSessionQuestionsCount(drawingId) ?: 0) > 0
    }

    fun addAnswer(answer: AnswerEntity) {
        db?.questionDao()?.insert(answer)
    }

    fun getSessionAnswersLive(drawingId: Long): LiveData<List<AnswerEntity>>? {
        return db?.questionDao()?.getSessionAnswersLive(drawingId)
    }

    /**
     * Wraps the DAO's LiveData so the observer gets parsed Question lists instead of entities.
     * Rows that convertToQuestion rejects are dropped, so an empty list can arrive even when rows
     * exist. If db is null, nothing is observed and the observer is never called.
     */
    fun observeSessionQuestions(drawingId: Long, lifecycleOwner: LifecycleOwner, observer: Observer<List<Question>>) {
        db?.questionDao()?.getSessionQuestionsLive(drawingId)?.observe(lifecycleOwner,
                Observer {
                    val questions = ArrayList<Question>()
                    it.forEach {entity ->
                        val question = convertToQuestion(entity)
                        if (question != null) {
                            questions.add(question)
                        }
                    }
                    observer.onChanged(questions)
                })
    }

    /**
     * Runs on Dispatchers.IO. Returned questions are stored under the local drawing id, and items
     * that toQuestionEntity cannot map are skipped. The success response still carries the full
     * server list, skipped items included.
     */
    suspend fun syncSessionQuestions(drawing: DrawingEntity) = withContext(Dispatchers.IO) {
            LogUtils.log("Trying to get session questions. sessionId: ${drawing.serverId}", QuestionManager::class.java)
            val result = SessionClient().getQuestions(drawing.serverId)
            when (result) {
                is Success -> {
                    LogUtils.log("Session questions got. sessionId: ${drawing.serverId}", QuestionManager::class.java)
                    val entities = ArrayList<QuestionEntity>()
                    result.data.forEach {
                        val questionEntity = it.toQuestionEntity(drawing.id)
                        if (questionEntity != null) entities.add(questionEntity)
                    }
                    // A null DAO turns an otherwise successful fetch into a failed UiResponse with
                    // no message resource.
                    db?.questionDao()?.bulkInsert(entities) ?: return@withContext UiResponse(false)

                    UiResponse(true, data = (result.data))
                }
                is Failure -> {
                    LogUtils.log("Get session questions failed. sessionId: ${drawing.serverId} ${result.error}", QuestionManager::class.java)
                    // The error's msgRes is passed through as is, with no default message here.
                    UiResponse(false, result.error.msgRes)
                }
            }
        }

    /**
     * Each question sent is boolean, with options "Yes" and "No" whose isCorrect flags are
     * opposite, so exactly one is correct. The duration is 15 * 1000 = 15000. This method does not
     * switch to Dispatchers.IO itself, so the insert runs on the caller's dispatcher.
     */
    suspend fun sendQuestion(drawingId: Long, sessionId: String, newQuestion: NewQuestion): UiResponse {
        val question = QuestionDto(
                type = QuestionTypeDto.BOOLEAN.id,
                option = listOf(OptionDto(text = "Yes", isCorrect = newQuestion.isCorrect),
                        OptionDto(text = "No", isCorrect = !newQuestion.isCorrect)),
                duration = 15*1000,
                content = ContentDto(newQuestion.question)
        )
        LogUtils.log("Trying to send question. sessionId: $sessionId", QuestionManager::class.java)
        return when (val result = SessionClient().sendQuestion(sessionId, question)) {
            is Success -> {
                LogUtils.log("Question sent. sessionId: $sessionId", QuestionManager::class.java)
                // The row is inserted before the boolean form is built. If toBooleanQuestion then
                // returns null, the stored row remains but the caller still gets a failure.
                val entity = result.data.toQuestionEntity(drawingId) ?: return UiResponse(false)
                db?.questionDao()?.insert(entity) ?: return UiResponse(false)

                val booleanQuestion = result.data.toBooleanQuestion()
                        ?: return UiResponse(false)

                UiResponse(true, data = booleanQuestion)
            }

            is Failure -> {
                LogUtils.log("Send question failed. sessionId: $sessionId ${result.error}", SessionManager::class.java)
                // Falls back to R.string.error_send_question when the error carries no message
                // resource.
                UiResponse(false, result.error.msgRes ?: R.string.error_send_question)
            }
        }
    }

    /**
     * Follows the same steps as syncSessionQuestions, but for answers read through a
     * FirebaseClient built on dbUrl. Answers that toAnswerEntity cannot map are left out of
     * storage but stay in the returned data.
     */
    suspend fun syncSessionAnswers(dbUrl: String, sessionId: String) =
            withContext(Dispatchers.IO) {
                LogUtils.log("Trying to get answers. sessionId: $sessionId", QuestionManager::class.java)
                when (val result = FirebaseClient(dbUrl).getSessionAnswers(sessionId)) {
                    is Success -> {
                        LogUtils.log("Session answers got. sessionId: $sessionId", QuestionManager::class.java)
                        val answers = ArrayList<AnswerEntity>()
                        result.data.forEach { answerDto ->
                            val answerEntity = answerDto.toAnswerEntity()
                            if (answerEntity != null) {
                                answers.add(answerEntity)
                            }
                        }

                        db?.questionDao()?.bulkInsertAnswers(answers) ?: return@withContext UiResponse(false)

                        UiResponse(true, data = result.data)
                    }

                    is Failure -> {
                        LogUtils.log("Get session answers failed. sessionId: $sessionId ${result.error}", QuestionManager::class.java)
                        UiResponse(false, result.error.msgRes)
                    }
                }
            }

    /**
     * Only sends the answer and does not write it to the local database. Storage relies on
     * addAnswer or syncSessionAnswers. A failure always reports R.string.error_send_answer,
     * whatever the error holds.
     */
    suspend fun sendAnswer(dbUrl: String, sessionId: String, answer: AnswerDto): UiResponse {
        LogUtils.log("Trying to send answer. sessionId: $sessionId", SessionManager::class.java)
        return when (val result = FirebaseClient(dbUrl).sendQuestionAnswer(sessionId, answer)) {
            is Success -> {
                LogUtils.log("Answer sent. sessionId: $sessionId", SessionManager::class.java)
                UiResponse(true, data = answer)
            }

            is Failure -> {
                LogUtils.log("Send answer failed. sessionId: $sessionId ${result.error}", SessionManager::class.java)
                UiResponse(false, R.string.error_send_answer)
            }
        }
    }

    /**
     * Returns null, so the observer's list drops the row, when either JSON column fails to parse
     * or the question is not boolean with at least two options. For example, a boolean entity
     * whose optionsJson holds a single option yields null.
     */
    private fun convertToQuestion(questionEntity: QuestionEntity): Question? {
        val content = SerializationUtilK.convertToObject(questionEntity.contentJson,
                ContentEntity::class.java) ?: return null
        val optionEntities = SerializationUtilK.convertToObject(questionEntity.optionsJson,
                object: TypeReference<List<OptionEntity>>(){}) ?: return null
        val options = ArrayList<Option>()
        optionEntities.forEach {
            options.add(Option(it.id, it.text, it.isCorrect))
        }
        // Only boolean questions with at least two options are shown
        if (questionEntity.questionType == QuestionTypeDto.BOOLEAN && options.size >= 2) {
            return Question(
                    questionEntity.serverId,
                    questionEntity.duration,
                    questionEntity.creationDate,
                    content.text,
                    options
            )
        }

        return null
    }

    companion object {
        /**
         * Does nothing when no database is open. Otherwise it removes the drawing's answers first,
         * then its questions.
         */
        fun deleteBoardQuestions(drawingId: Long) {
            Database.getCurrentOpenDb()?.questionDao()?.let { questionDao ->
                questionDao.deleteBoardAnswers(drawingId)
                questionDao.deleteBoardQuestions(drawingId)
            }
        }
    }
}
