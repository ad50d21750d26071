/*
 * Maps one row of the Room table question, storing its content and options as JSON strings along
 * with a numeric type code that getQuestionType resolves to a QuestionTypeDto.
 */
package com.zalrorex.liveboard.persistence.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

import com.zalrorex.liveboard.domain.data.QuestionTypeDto

/**
 * server_id is unique across all questions, not just within a drawing.
 */
@Entity(
    tableName = "question",
    indices = [Index(
        name = "unique_question__server_id",
        value = ["server_id"],
        unique = true
    )]
)
class QuestionEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") var id: Long,
    @ColumnInfo(name = "server_id") var serverId: String,
    @ColumnInfo(name = "drawing_id") var drawingId: Long,
    @ColumnInfo(name = "type") var type: Int,
    @ColumnInfo(name = "content") var contentJson: String,
    @ColumnInfo(name = "options") var optionsJson: String,
    @ColumnInfo(name = "duration") var duration: Long,
    @ColumnInfo(name = "creation_date") var creationDate: Long,
) {
    /**
     * Scans the QuestionTypeDto values in order and returns the first one whose id equals type, or
     * null when none matches.
     */
    fun getQuestionType(): QuestionTypeDto? {
        QuestionTypeDto.values().forEach { typeValue ->
            if (typeValue.id == type)
                return typeValue
        }

        return null
    }
}
