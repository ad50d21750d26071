/*
 * Holds the Room schema migrations from version 43 up to 47, each a Migration whose SQL lives in a
 * lambda run between two log lines. Three steps alter schema or data plainly, while the 45→46 step
 * rewrites the JSON in `_data` for image-like action rows and the 46→47 step then renames those
 * rows' `_type` values with the same mapping. The 45→46 step finds rows by the old `_type` names,
 * so it has to run before the 46→47 step renames them.
 */
package com.zalrorex.liveboard.persistence.room

import androidx.sqlite.db.SupportSQLiteDatabase
import com.zalrorex.liveboard.persistence.getInt
import com.zalrorex.liveboard.persistence.getString
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.decodeToObject
import com.zalrorex.liveboard.util.getDefaultJsonConfiguration
import com.zalrorex.liveboard.util.toAny
import com.zalrorex.liveboard.util.toJsonObject
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement

object RoomMigration {

    /**
     * Inside this object the name shadows Room's own Migration, so getMigrations returns this
     * subclass, which Room still accepts as a Room migration.
     */
    class Migration(
        startVersion: Int,
        endVersion: Int,
        private val executor: (SupportSQLiteDatabase) -> Unit
    ) : androidx.room.migration.Migration(startVersion, endVersion) {

        override fun migrate(database: SupportSQLiteDatabase) {
            LogUtils.log("Trying to upgrade db oldVersion = " + startVersion
                    + " newVersion = " + endVersion, RoomMigration::class)

            // If the lambda throws, the success line below is never logged and the exception
            // reaches Room.
            executor.invoke(database)

            LogUtils.log("Upgrade successful", RoomMigration::class)
        }

    }

    /**
     * Existing pages get a NULL color.
     */
    private val MIGRATION_43_44 = Migration(43, 44) { db: SupportSQLiteDatabase ->
        db.execSQL("ALTER TABLE page ADD COLUMN color TEXT DEFAULT NULL")
    }

    private val MIGRATION_44_45 = Migration(44, 45) { db: SupportSQLiteDatabase ->
        db.execSQL("DROP TABLE session_answer")
        db.execSQL("DROP TABLE question")
    }

    private val MIGRATION_45_46 = Migration(45, 46) { db: SupportSQLiteDatabase ->
        db.execSQL("ALTER TABLE `action` ADD COLUMN _image_file_name TEXT DEFAULT NULL")
        // The same three `_type` names are matched again in MIGRATION_46_47, which is what renames
        // them afterwards.
        db.query(
            "SELECT * FROM `action` WHERE _type IN ('image', 'local_graph', 'lockedImage')"
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getInt("_id")
                val actionData = cursor.getString("_data")
                // The JSON object is decoded to a string-keyed map and its values turned into
                // plain values, so "@" can be compared with strings and the map encoded again; a
                // null decode result becomes an empty map.
                val jsonObj = actionData.decodeToObject(
                    MapSerializer(String.serializer(), JsonElement.serializer()),
                    getDefaultJsonConfiguration()
                )?.mapValues { it.value.toAny() }?.toMutableMap() ?: mutableMapOf()
                // Only the "@" type tag inside the JSON changes here, for example "local_graph"
                // becomes "graph"; any other tag is written back as its string form.
                val fileType = when (jsonObj["@"]) {
                    "image" -> "imageMeta"
                    "local_graph" -> "graph"
                    "lockedImage" -> "lockedImageMeta"
                    else -> jsonObj["@"].toString()
                }
                // The `ip` value, if present, is copied into the new `_image_file_name` column by
                // the update below.
                jsonObj["@"] = fileType
                // Only rows whose data contains "ip" are updated
                db.execSQL(
                    "UPDATE `action` SET _data = ?, _image_file_name = ? WHERE _id = ? AND _data LIKE '%' || ? || '%'",
                    arrayOf(jsonObj.toJsonObject().toString(), jsonObj["ip"], id, "ip")
                )
            }
        }
    }

    /**
     * Renames `_type` with the same mapping that MIGRATION_45_46 applied to the JSON tag, so both
     * agree afterwards.
     */
    private val MIGRATION_46_47 = Migration(46, 47) { db: SupportSQLiteDatabase ->
        db.query(
            "SELECT * FROM `action` WHERE _type IN ('image', 'local_graph', 'lockedImage')"
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getInt("_id")
                val type = cursor.getString("_type")
                val jsonType = when (type) {
                    "image" -> "imageMeta"
                    "local_graph" -> "graph"
                    "lockedImage" -> "lockedImageMeta"
                    else -> type
                }
                // The row is looked up by `_id` alone, so every selected row is rewritten.
                db.execSQL("UPDATE `action` SET _type = ? WHERE _id = ?", arrayOf<Any?>(jsonType, id))
            }
        }
    }

    /**
     * Listed in ascending version order; Room links them by their start and end versions.
     */
    fun getMigrations(): Array<Migration> {
        return arrayOf(
            MIGRATION_43_44,
            MIGRATION_44_45,
            MIGRATION_45_46,
            MIGRATION_46_47,
        )
    }

}
