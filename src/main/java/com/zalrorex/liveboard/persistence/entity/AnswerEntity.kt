/*
 * Maps one row of the Room table answer, recording which option a user chose for a question and
 * when.
 */
package com.zalrorex.liveboard.persistence.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Only one answer row may exist for each pair of question and user.
 */
@Entity(
    tableName = "answer",
    indices = [Index(
        name = "unique_answer__question_id__user_id",
        value = ["question_id", "user_id"],
        unique = true
    )]
)
class AnswerEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") var id: Long,
    @ColumnInfo(name = "question_id") var questionId: String,
    @ColumnInfo(name = "user_id") var userId: String,
    @ColumnInfo(name = "option_id") var optionId: String?,
    @ColumnInfo(name = "created_date") var createdDate: Long,
)
