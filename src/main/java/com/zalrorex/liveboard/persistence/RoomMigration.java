/*
 * Upgrades the app's SQLite schema, through Room, one version at a time from 1 to 40. Each step is
 * an anonymous subclass of the nested Migration class that runs its SQL in execute, and the base
 * class's final migrate logs before and after that call. getMigrationsArray returns the steps in
 * version order, as a chain Room can follow from any stored version up to 40. Most steps add
 * tables, columns or indexes. Several rebuild a table by renaming it to a backup, creating the new
 * shape, copying rows with defaults for nulls, and dropping the backup. Some steps also rewrite
 * data: giving actions string IDs, splitting background images into image actions, and removing
 * duplicate or oversized rows.
 */
package com.zalrorex.liveboard.persistence;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.zalrorex.liveboard.actions.ActionFactory;
import com.zalrorex.liveboard.actions.ChangeBackgroundAction;
import com.zalrorex.liveboard.actions.DrawingActionImage;
import com.zalrorex.liveboard.domain.manager.ActionManager;
import com.zalrorex.liveboard.util.IOUtils;
import com.zalrorex.liveboard.util.LogUtils;

import java.util.Locale;
import java.util.UUID;

/**
 * Holds one constant per schema step; each step's start version equals the previous step's end
 * version, so the chain has no gaps.
 */
class RoomMigration {

    /**
     * Creates the first two tables; both IDs are INTEGER PRIMARY KEY, so SQLite assigns them when
     * a row gives none. The action table name is backquoted everywhere because ACTION is an SQLite
     * keyword.
     */
    private static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE drawing (_id INTEGER PRIMARY KEY, _created_date INTEGER, _modified_date INTEGER, _marked_deleted INTEGER, _width INTEGER, _height INTEGER)");
            database.execSQL("CREATE TABLE `action` (_id INTEGER PRIMARY KEY, _drawing_id INTEGER, _order INTEGER, _data TEXT, _type TEXT, _created_time INTEGER)");
        }
    };

    private static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            // Existing drawings get NULL here, since the column has no default.
            database.execSQL("ALTER TABLE drawing ADD COLUMN _name TEXT");
        }
    };

    /**
     * Gives every existing action its own string identifier: the column is added empty, then each
     * row is updated one at a time with a fresh random UUID, so no two rows share a value.
     */
    private static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE `action` ADD COLUMN _action_id TEXT");
            Cursor cursor = null;
            try {
                // Only row IDs are read; the finally block hands the cursor to IOUtils.close even
                // if one of the UPDATE statements throws.
                cursor = database.query("SELECT _id FROM `action`");
                while (cursor.moveToNext()) {
                    int id = CursorUtils.getInt(cursor, "_id");
                    database.execSQL("UPDATE `action` SET _action_id = '" + UUID.randomUUID().toString() + "' WHERE _id = " + id);
                }
            } finally {
                IOUtils.close(cursor);
            }
        }
    };

    private static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            // This table is dropped again by the 22 to 23 step.
            database.execSQL("CREATE TABLE folder ( _id INTEGER PRIMARY KEY, _parent_id INTEGER, _created_date INTEGER, _name TEXT)");
        }
    };

    /**
     * Adds pages and splits each background action that carries an image into a separate image
     * action at order 0, keeping or deleting the background action depending on its colour.
     */
    private static final Migration MIGRATION_5_6 = new Migration(5, 6) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            // AUTOINCREMENT makes SQLite keep the sqlite_sequence table, which the 23 to 24 step
            // writes to directly.
            database.execSQL("CREATE TABLE page (_id INTEGER PRIMARY KEY AUTOINCREMENT, _drawing_id INTEGER, _number INTEGER, _order INTEGER, _active INTEGER)");

            // Every action that already exists is placed on page 0 by the default.
            database.execSQL("ALTER TABLE `action` ADD COLUMN _page_number INTEGER DEFAULT 0");

            // The loop works only on the background actions ActionManager reads from this
            // database, one at a time, and each pass changes the order values of the whole
            // drawing.
            for (ChangeBackgroundAction action : ActionManager.getBackgroundActions(database)) {
                // A background with no image has nothing to split out, so it stays untouched.
                if (action.getEncodedImage() == null) continue;

                // This test decides whether the background action survives: with a non-white
                // colour it is kept without its image, with white it is deleted.
                boolean hasBackgroundColor = action.getBackgroundColor() != Color.WHITE;
                // Frees order 0 for the new image action. Example with orders 0, 1, background at
                // 2, then 3: for white only orders below 2 shift, giving image 0, then 1, 2,
                // background deleted, 3; for a colour every action shifts, giving image 0, then 1,
                // 2, background 3, 4. The filter is by drawing only, so actions on every page of
                // that drawing move.
                String sqlQuery = "UPDATE `action` SET _order = _order + 1 WHERE _drawing_id = " + action.getDrawingId();
                if (!hasBackgroundColor) {
                    sqlQuery += " AND  _order < " + action.getOrder();
                }
                database.execSQL(sqlQuery);

                // The image action copies the background's drawing, page, creation time, start
                // point and encoded image, and gets a new UUID so its _action_id does not collide
                // with the background's.
                DrawingActionImage actionImage = ActionFactory.newAction(DrawingActionImage.class);
                actionImage.setId(UUID.randomUUID().toString());
                actionImage.setDrawingId(action.getDrawingId());
                actionImage.setPageNumber(action.getPageNumber());
                actionImage.setOrder(0);
                actionImage.setCreatedTime(action.getCreatedTime());
                actionImage.setStartX(action.getStartX());
                actionImage.setStartY(action.getStartY());
                actionImage.setEncodedImage(action.getEncodedImage());

                // CONFLICT_ROLLBACK is SQLite's ROLLBACK conflict rule: a constraint conflict
                // aborts the statement and rolls back the transaction instead of skipping the row.
                database.insert("action", SQLiteDatabase.CONFLICT_ROLLBACK, ActionManager.makeContentValues(actionImage));

                // Rows are matched by the string _action_id that the 3 to 4 step filled in, not by
                // the integer _id.
                final String whereClause = "_action_id = ?";
                final String[] whereArgs = new String[]{action.getId()};
                if (hasBackgroundColor) {
                    // The image is cleared before the content values are built, so the row keeps
                    // only its colour and the image now lives in the new action.
                    action.setEncodedImage(null);
                    database.update("action", SQLiteDatabase.CONFLICT_ROLLBACK, ActionManager.makeContentValuesV1(action), whereClause, whereArgs);
                } else {
                    database.delete("action", whereClause, whereArgs);
                }
            }
        }
    };

    private static final Migration MIGRATION_6_7 = new Migration(6, 7) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            // Both columns are nullable with no default, so existing pages get NULL.
            database.execSQL("ALTER TABLE page ADD COLUMN _background_color INTEGER");
            database.execSQL("ALTER TABLE page ADD COLUMN _background_type TEXT");
        }
    };

    private static final Migration MIGRATION_7_8 = new Migration(7, 8) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE drawing ADD COLUMN _display_metrics TEXT");
        }
    };

    private static final Migration MIGRATION_8_9 = new Migration(8, 9) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            // The participants table has no primary key, and its _id is text; the 22 to 23 step
            // copies that value into _user_id of a rebuilt table.
            database.execSQL("CREATE TABLE participants (_id TEXT, _name TEXT, _owner INTEGER, _drawing_id INTEGER,_drawing_enabled INTEGER)");
            database.execSQL("CREATE TABLE recording ( _id INTEGER PRIMARY KEY,  _video_file_name TEXT,  _name TEXT,  _created_date INTEGER)");
            // recordingFolder is dropped again by the 22 to 23 step.
            database.execSQL("CREATE TABLE recordingFolder ( _id INTEGER PRIMARY KEY, _parent_id INTEGER,  _created_date INTEGER, _name TEXT)");
        }
    };

    private static final Migration MIGRATION_9_10 = new Migration(9, 10) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            // Existing drawings start with filtering off (0); the creator and receiver IDs of
            // existing actions stay NULL.
            database.execSQL("ALTER TABLE drawing ADD COLUMN _filtering_enabled INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE `action` ADD COLUMN _creator_id TEXT DEFAULT NULL");
            database.execSQL("ALTER TABLE `action` ADD COLUMN _receiver_id TEXT DEFAULT NULL");
        }
    };

    private static final Migration MIGRATION_10_11 = new Migration(10, 11) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            // Existing participants get 0.
            database.execSQL("ALTER TABLE participants ADD COLUMN _selected INTEGER DEFAULT 0");
        }
    };

    private static final Migration MIGRATION_11_12 = new Migration(11, 12) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            // Existing participants get 0.
            database.execSQL("ALTER TABLE participants ADD COLUMN _profile_image_exists INTEGER DEFAULT 0");
        }
    };

    private static final Migration MIGRATION_12_13 = new Migration(12, 13) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            // Dropped again by the 22 to 23 step.
            database.execSQL("CREATE TABLE session_uploaded_image ( _id TEXT PRIMARY KEY,  _storage_uri TEXT)");
        }
    };

    private static final Migration MIGRATION_13_14 = new Migration(13, 14) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            // Dropped again by the 22 to 23 step.
            database.execSQL("CREATE TABLE sessionDataTable ( _id INTEGER PRIMARY KEY,  session_code TEXT,  drawing_id INTEGER,  is_owner INTEGER,  is_local INTEGER,  is_individual INTEGER)");
        }
    };

    private static final Migration MIGRATION_14_15 = new Migration(14, 15) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            // Existing pages are marked not deleted by the default.
            database.execSQL("ALTER TABLE page ADD COLUMN _deleted INTEGER DEFAULT 0");
        }
    };

    /**
     * Rebuilds the action table with a uniqueness rule on the drawing and action ID pair, since
     * SQLite cannot add a constraint to an existing table.
     */
    private static final Migration MIGRATION_15_16 = new Migration(15, 16) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE backup_table (_id INTEGER PRIMARY KEY, _action_id TEXT NOT NULL, _creator_id TEXT," +
                    "_receiver_id TEXT, _drawing_id INTEGER, _order INTEGER, _data TEXT, _type TEXT, _created_time INTEGER, _page_number INTEGER, UNIQUE(_drawing_id, _action_id) ON CONFLICT REPLACE)");
            // Because of UNIQUE ... ON CONFLICT REPLACE, any copied row whose drawing and action
            // ID pair already exists replaces the earlier one, so only one row per pair survives
            // the copy.
            database.execSQL("INSERT INTO backup_table (_id, _action_id, _creator_id, _receiver_id, _drawing_id, _type, _data, _created_time, _order, _page_number) SELECT _id, _action_id, _creator_id, _receiver_id, _drawing_id, _type, _data, _created_time, _order, _page_number FROM `action`");
            // The old table is dropped before the rename, since the new table cannot take the name
            // while it is still in use.
            database.execSQL("DROP TABLE `action`");
            database.execSQL("ALTER TABLE backup_table RENAME TO `action`");
        }
    };

    private static final Migration MIGRATION_16_17 = new Migration(16, 17) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE participants ADD COLUMN _profile_image_url TEXT");
        }
    };

    /**
     * Existing drawings get NULL in each new column except _shared, which defaults to 0.
     */
    private static final Migration MIGRATION_17_18 = new Migration(17, 18) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE drawing ADD COLUMN _server_id TEXT");
            database.execSQL("ALTER TABLE drawing ADD COLUMN _owner_id TEXT");
            database.execSQL("ALTER TABLE drawing ADD COLUMN _group_id TEXT");
            database.execSQL("ALTER TABLE drawing ADD COLUMN _thumbnail_url TEXT");
            database.execSQL("ALTER TABLE drawing ADD COLUMN _shared INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE drawing ADD COLUMN _finished INTEGER");
            database.execSQL("ALTER TABLE drawing ADD COLUMN _start_time INTEGER");
            database.execSQL("ALTER TABLE drawing ADD COLUMN _end_time INTEGER");

            database.execSQL("ALTER TABLE participants ADD COLUMN _device_id TEXT");

            // The 24 to 25 step checks for this column before adding it again.
            database.execSQL("ALTER TABLE recording ADD COLUMN _group_id TEXT");
        }
    };

    private static final Migration MIGRATION_18_19 = new Migration(18, 19) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            // group is backquoted because GROUP is an SQLite keyword; the ON CONFLICT REPLACE on
            // _server_id makes an insert with an existing server ID replace that row.
            database.execSQL("CREATE TABLE `group` (_id INTEGER PRIMARY KEY AUTOINCREMENT, _server_id TEXT UNIQUE ON CONFLICT REPLACE," +
                    "_owner_id TEXT, _name TEXT," +
                    "_created_date INTEGER," +
                    "_modified_date INTEGER)");

            // A second link between the same group and contact replaces the first rather than
            // failing.
            database.execSQL("CREATE TABLE group_contact_link (_id INTEGER PRIMARY KEY AUTOINCREMENT, _group_id TEXT, _contact_id TEXT, UNIQUE(_group_id, _contact_id) ON CONFLICT REPLACE)");

            database.execSQL("CREATE TABLE contact (_id INTEGER PRIMARY KEY AUTOINCREMENT, _server_id TEXT UNIQUE ON CONFLICT REPLACE, _email TEXT, _name TEXT, _profile_image_url TEXT)");

            // This alters a message table created outside this list of steps; the 22 to 23 step
            // relies on the column added here.
            database.execSQL("ALTER TABLE message ADD COLUMN _drawing_id INTEGER");
        }
    };

    private static final Migration MIGRATION_19_20 = new Migration(19, 20) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            // Existing drawings start with 0.
            database.execSQL("ALTER TABLE drawing ADD COLUMN _initialized INTEGER DEFAULT 0");
        }
    };

    /**
     * Deletes every action of any drawing that has a server ID and at least one action whose _data
     * is over 1,000,000 characters.
     */
    private static final Migration MIGRATION_20_21 = new Migration(20, 21) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            Cursor cursor = null;
            try {
                // Example: a drawing with a server ID whose actions have _data lengths 2,000 and
                // 1,200,000 loses both actions; the same drawing without a server ID keeps them.
                // DISTINCT yields each drawing once, so each delete runs once per drawing.
                cursor = database.query("SELECT DISTINCT _drawing_id FROM `action` INNER JOIN drawing ON `action`._drawing_id = drawing._id WHERE _server_id IS NOT NULL AND LENGTH(_data) > 1000000");
                while (cursor.moveToNext()) {
                    database.delete("action", "_drawing_id = ?", new String[]{String.valueOf(cursor.getInt(cursor.getColumnIndex("_drawing_id")))});
                }
            } finally {
                IOUtils.close(cursor);
            }
        }
    };

    /**
     * Same rule as the previous step with the limit halved, so drawings whose largest action lies
     * between 500,000 and 1,000,000 characters now also lose all their actions.
     */
    private static final Migration MIGRATION_21_22 = new Migration(21, 22) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            Cursor cursor = null;
            try {
                cursor = database.query("SELECT DISTINCT _drawing_id FROM `action` INNER JOIN drawing ON `action`._drawing_id = drawing._id WHERE _server_id IS NOT NULL AND LENGTH(_data) > 500000");
                while (cursor.moveToNext()) {
                    database.delete("action", "_drawing_id = ?", new String[]{String.valueOf(cursor.getInt(cursor.getColumnIndex("_drawing_id")))});
                }
            } finally {
                IOUtils.close(cursor);
            }
        }
    };

    private static final Migration MIGRATION_22_23 = new Migration(22, 23) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            // Removes the four tables created by earlier steps that the later schema has no place
            // for.
            database.execSQL("DROP TABLE folder");
            database.execSQL("DROP TABLE recordingFolder");
            database.execSQL("DROP TABLE sessionDataTable");
            database.execSQL("DROP TABLE session_uploaded_image");

            // These unique indexes can be built because earlier constraints already keep these
            // columns unique: the action table since 15 to 16, and the contact, group_contact_link
            // and group tables since 18 to 19.
            database.execSQL("CREATE UNIQUE INDEX `unique_action__action_id__drawing_id` ON `action` (`_action_id`, `_drawing_id`)");
            database.execSQL("CREATE UNIQUE INDEX `unique_contact__server_id` ON `contact` (`_server_id`)");
            database.execSQL("CREATE UNIQUE INDEX `unique_group_contact_link__contact_id__group_id` ON `group_contact_link` (`_contact_id`, `_group_id`)");
            database.execSQL("CREATE UNIQUE INDEX `unique_group__server_id` ON `group` (`_server_id`)");

            // Rebuilds participants under the new name participant: rename the old table, create
            // the new one with NOT NULL columns, copy, then drop the backup.
            database.execSQL("ALTER TABLE participants RENAME TO participants_backup");
            database.execSQL("CREATE TABLE participant (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    " _user_id TEXT, " +
                    " _name TEXT, " +
                    "_is_owner INTEGER NOT NULL, " +
                    "_selected INTEGER NOT NULL, " +
                    "_drawing_enabled INTEGER NOT NULL, " +
                    "_profile_image_exists INTEGER NOT NULL, " +
                    "_drawing_id INTEGER NOT NULL, " +
                    "_profile_image_url TEXT, " +
                    "_device_id TEXT)");
            // The old text _id becomes _user_id and the new integer _id is assigned by
            // AUTOINCREMENT. The CASE expressions fill the NOT NULL columns: NULL owner, selected
            // and profile image flags become 0, and NULL drawing_enabled becomes 1. Rows without a
            // drawing are left out because the new column is NOT NULL.
            database.execSQL("INSERT INTO participant (_user_id, _name, _is_owner, _selected, _drawing_enabled, _profile_image_exists, _drawing_id, _profile_image_url, _device_id) " +
                    "SELECT  _id, _name, " +
                    " CASE WHEN _owner IS NULL THEN 0 ELSE _owner END, " +
                    "CASE WHEN _selected IS NULL THEN 0 ELSE _selected END, " +
                    "CASE WHEN _drawing_enabled IS NULL THEN 1 ELSE _drawing_enabled END, " +
                    " CASE WHEN _profile_image_exists IS NULL THEN 0 ELSE _profile_image_exists END, " +
                    " _drawing_id, _profile_image_url, _device_id " +
                    "FROM participants_backup WHERE _drawing_id IS NOT NULL");
            database.execSQL("DROP TABLE participants_backup");

            // The message table is rebuilt the same way; the old _sender column is copied into
            // _sender_name, and messages with no drawing are left out.
            database.execSQL("ALTER TABLE message RENAME TO message_backup");
            database.execSQL("CREATE TABLE message " +
                    "(_id TEXT PRIMARY KEY NOT NULL," +
                    " _code TEXT," +
                    "_sender_name TEXT," +
                    " _text TEXT," +
                    " _order INTEGER," +
                    " _created_date INTEGER," +
                    " _sender_id TEXT," +
                    " _drawing_id INTEGER NOT NULL)");
            database.execSQL("INSERT INTO message (_id, _code, _sender_name, _text, _order, _created_date, _sender_id, _drawing_id) " +
                    "SELECT _id, _code, _sender, _text, _order, _created_date, _sender_id, _drawing_id " +
                    "FROM message_backup WHERE _drawing_id IS NOT NULL");
            database.execSQL("DROP TABLE message_backup");
        }
    };

    /**
     * Rebuilds drawing and action with NOT NULL columns and AUTOINCREMENT IDs.
     */
    private static final Migration MIGRATION_23_24 = new Migration(23, 24) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE drawing RENAME TO drawing_backup");
            database.execSQL("CREATE TABLE drawing (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "_server_id TEXT, _owner_id TEXT, _initialized INTEGER NOT NULL, _created_date INTEGER NOT NULL, " +
                    "_modified_date INTEGER NOT NULL, _start_time INTEGER, _end_time INTEGER, _marked_deleted INTEGER NOT NULL, " +
                    "_name TEXT, _group_id TEXT, _display_metrics TEXT, _filtering_enabled INTEGER NOT NULL, " +
                    "_thumbnail_url TEXT, _shared INTEGER NOT NULL, _finished INTEGER NOT NULL)");
            // _id is copied unchanged so the _drawing_id values held by actions still point at the
            // same drawings; each CASE turns a NULL into 0 to satisfy the NOT NULL columns.
            database.execSQL("INSERT INTO drawing (_id, _server_id, _owner_id, _initialized, _created_date, _modified_date, _start_time, _end_time, _marked_deleted, _name, _group_id, _display_metrics, _filtering_enabled," +
                    "_thumbnail_url, _shared, _finished) " +
                    "SELECT _id, _server_id, _owner_id, " +
                    "CASE WHEN _initialized IS NULL THEN 0 ELSE _initialized END, " +
                    " CASE WHEN _created_date IS NULL THEN 0 ELSE _created_date END, " +
                    " CASE WHEN _modified_date IS NULL THEN 0 ELSE _modified_date END, " +
                    " _start_time, _end_time, " +
                    " CASE WHEN _marked_deleted IS NULL THEN 0 ELSE _marked_deleted END," +
                    " _name, _group_id, _display_metrics, " +
                    " CASE WHEN _filtering_enabled IS NULL THEN 0 ELSE _filtering_enabled END," +
                    " _thumbnail_url, " +
                    " CASE WHEN _shared IS NULL THEN 0 ELSE _shared END, " +
                    " CASE WHEN _finished IS NULL THEN 0 ELSE _finished END " +
                    "FROM drawing_backup");
            database.execSQL("DROP TABLE drawing_backup");
            // Records the highest copied drawing ID in sqlite_sequence under the table's name, so
            // that AUTOINCREMENT counts on from there.
            Cursor cursor = database.query("SELECT MAX(_id) FROM drawing");
            if (cursor.moveToNext()) {
                database.execSQL("INSERT INTO sqlite_sequence (name, seq) VALUES ( 'drawing', " + cursor.getLong(0) + ")");
            }

            database.execSQL("ALTER TABLE `action` RENAME TO action_backup");
            database.execSQL("CREATE TABLE `action` (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, _action_id TEXT NOT NULL, _creator_id TEXT, _receiver_id TEXT, _drawing_id INTEGER NOT NULL, _order INTEGER NOT NULL, _data TEXT, _type TEXT, _created_time INTEGER NOT NULL, _page_number INTEGER NOT NULL)");
            // Actions missing a drawing, order or page number are left out, and a NULL created
            // time becomes 0, to satisfy the NOT NULL columns.
            database.execSQL("INSERT INTO `action` (_id, _action_id, _creator_id, _receiver_id, _drawing_id, _order, _data, _type, _created_time, _page_number) " +
                    "SELECT _id, _action_id, _creator_id, _receiver_id, _drawing_id, _order, _data, _type, " +
                    " CASE WHEN _created_time IS NULL THEN 0 ELSE _created_time END, _page_number " +
                    "FROM action_backup WHERE _drawing_id is not null AND _order is not null AND _page_number is not null");
            database.execSQL("DROP TABLE action_backup");
            // The unique index moved with the renamed action_backup table and was dropped along
            // with it, so it is created again on the new table.
            database.execSQL("CREATE UNIQUE INDEX `unique_action__action_id__drawing_id` ON `action` (`_action_id`, `_drawing_id`)");
            // Same sequence update as for drawing, here for the action table.
            Cursor cursor1 = database.query("SELECT MAX(_id) FROM `action`");
            if (cursor1.moveToNext()) {
                database.execSQL("INSERT INTO sqlite_sequence (name, seq) VALUES ('action', " + cursor1.getLong(0) + ")");
            }
        }
    };

    private static Migration MIGRATION_24_25 = new Migration(24, 25) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            // Adds the column only if it is missing, so the copy below, which reads _group_id, can
            // run in either case.
            if (!columnExist(database, "recording", "_group_id")) {
                database.execSQL("ALTER TABLE recording ADD COLUMN _group_id TEXT");
            }

            database.execSQL("ALTER TABLE recording RENAME TO recording_backup");
            database.execSQL("CREATE TABLE recording (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    " _video_file_name TEXT," +
                    " _name TEXT," +
                    " _created_date INTEGER," +
                    " _group_id TEXT)");
            // _id is not copied, so AUTOINCREMENT gives the copied recordings new IDs in insert
            // order.
            database.execSQL("INSERT INTO recording (_video_file_name, _name, _created_date, _group_id) " +
                    "SELECT _video_file_name, _name, _created_date, _group_id FROM recording_backup");
            database.execSQL("DROP TABLE recording_backup");
        }
    };

    private static Migration MIGRATION_25_26 = new Migration(25, 26) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            // Deletes action rows whose _data equals this quoted literal exactly.
            database.execSQL("DELETE FROM `action` WHERE _data = ''''''");
        }
    };

    private static Migration MIGRATION_26_27 = new Migration(26, 27) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            // SQLite accepts a NOT NULL column in ALTER TABLE ADD only with a non-null default;
            // existing groups get these fixed values.
            database.execSQL("ALTER TABLE `group` ADD _primary_color INTEGER NOT NULL DEFAULT -16746133");
            database.execSQL("ALTER TABLE `group` ADD _primary_color_dark INTEGER NOT NULL DEFAULT -16757696");
        }
    };

    private static Migration MIGRATION_27_28 = new Migration(27, 28) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            // Existing groups get NULL.
            database.execSQL("ALTER TABLE `group` ADD _invited_emails TEXT");
        }
    };

    private static Migration MIGRATION_28_29 = new Migration(28, 29) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE `invited_participant` (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "_drawing_id INTEGER NOT NULL," +
                    "_participant_info TEXT NOT NULL," +
                    "_contact_id TEXT," +
                    "_email TEXT) ");
            // One invited participant row per drawing and participant info; a second insert with
            // the same pair fails.
            database.execSQL("CREATE UNIQUE INDEX `unique_invited_participant__drawing_id__participant_info` ON `invited_participant` (`_drawing_id`, `_participant_info`)");
        }
    };

    private static Migration MIGRATION_29_30 = new Migration(29, 30) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            // Existing drawings start with chat enabled (1).
            database.execSQL("ALTER TABLE drawing ADD _chat_enabled INTEGER NOT NULL DEFAULT 1;");
        }
    };

    /**
     * Rebuilds recording with new column names without the leading underscore and with status and
     * type columns.
     */
    private static Migration MIGRATION_30_31 = new Migration(30, 31) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE recording RENAME TO recording_backup");
            database.execSQL("CREATE TABLE recording (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "server_id TEXT," +
                    "group_id TEXT," +
                    "session_id TEXT," +
                    "name TEXT," +
                    "local_file_name TEXT," +
                    "file_size INTEGER NOT NULL DEFAULT 0," +
                    "file_extension TEXT," +
                    "mime_type TEXT," +
                    "created_date INTEGER NOT NULL DEFAULT 0," +
                    "updated_date INTEGER NOT NULL DEFAULT 0," +
                    "status INTEGER NOT NULL DEFAULT 0," +
                    "type INTEGER NOT NULL DEFAULT 0)");
            // Mapping: _name to name, _group_id to group_id, _video_file_name to local_file_name,
            // _created_date to created_date; the remaining columns take their defaults and IDs are
            // newly assigned.
            database.execSQL("INSERT INTO recording (name, group_id, local_file_name, created_date) SELECT _name, _group_id, _video_file_name, _created_date FROM recording_backup");
            database.execSQL("DROP TABLE recording_backup");
            // Every migrated recording gets the same status and type values.
            database.execSQL("UPDATE recording SET status = 2, type = 1");
            // SQLite unique indexes allow several NULLs, so the copied rows, which all have a NULL
            // server_id, do not clash.
            database.execSQL("CREATE UNIQUE INDEX `unique_recording__server_id` ON `recording` (`server_id`)");
        }
    };

    private static Migration MIGRATION_31_32 = new Migration(31, 32) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            // Both columns are nullable, so existing pages get NULL.
            database.execSQL("ALTER TABLE page ADD _width INTEGER");
            database.execSQL("ALTER TABLE page ADD _height INTEGER");
        }
    };

    private static Migration MIGRATION_32_33 = new Migration(32, 33) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE recording ADD owner_id TEXT");
            // Existing recordings get a NULL owner and shared 0.
            database.execSQL("ALTER TABLE recording ADD shared INTEGER NOT NULL DEFAULT 0");
        }
    };

    /**
     * Rebuilds page with a unique (drawing_id, number) pair, first deleting repeated page numbers
     * from the backup.
     */
    private static Migration MIGRATION_33_34 = new Migration(33, 34) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE page RENAME TO page_backup");
            database.execSQL("CREATE TABLE page (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "drawing_id INTEGER NOT NULL," +
                    "number INTEGER NOT NULL," +
                    "`order` INTEGER," +
                    "width INTEGER," +
                    "height INTEGER," +
                    "background_color INTEGER," +
                    "background_type TEXT," +
                    "deleted INTEGER NOT NULL DEFAULT 0)");
            // The index exists before the copy, so the INSERT OR REPLACE below can use it to
            // collapse repeated pairs.
            database.execSQL("CREATE UNIQUE INDEX unique_page__drawing_id__number ON page (drawing_id, number)");

            Cursor cursor = null;
            try {
                // Sorting by drawing and number puts rows of the same drawing, and repeats of a
                // number, next to each other.
                cursor = database.query("SELECT _id, _drawing_id, _number FROM page_backup WHERE _drawing_id NOT NULL AND _number NOT NULL ORDER BY _drawing_id, _number");
                // Moves to the first row; on an empty result the position ends equal to the count
                // of 0, so the loop below never runs.
                cursor.moveToNext();
                // Example: rows drawing 5 page 1, drawing 5 page 1, drawing 5 page 2, drawing 6
                // page 1. The outer pass reads 5/1; the inner loop deletes the second 5/1, steps
                // over 5/2 and stops on 6/1; the next pass reads 6/1, the inner moveToNext fails,
                // the position equals the count and the loop ends. Only repeats of each drawing's
                // first page number are deleted here.
                while (cursor.getPosition() < cursor.getCount()) {
                    long drawingId = cursor.getLong(1);
                    int pageNumber = cursor.getInt(2);
                    while (cursor.moveToNext() && cursor.getLong(1) == drawingId) {
                        // Handle on the cursor can be modified by this query, !! The execution of this query MUST NOT override data that is being read on the cursor !!
                        if (cursor.getInt(2) == pageNumber) database.execSQL("DELETE FROM page_backup WHERE _id = " + cursor.getLong(0));
                    }
                }
            } finally {
                IOUtils.close(cursor);
            }

            // Any repeated pair still left in the backup is collapsed here by OR REPLACE against
            // the unique index, so one row per drawing and page number survives.
            database.execSQL("INSERT OR REPLACE INTO page (drawing_id, number, `order`, width, height, background_color, background_type, deleted)" +
                    "SELECT _drawing_id, _number, _order, _width, _height, _background_color, _background_type, _deleted FROM page_backup " +
                    "WHERE _drawing_id NOT NULL AND _number NOT NULL");
            database.execSQL("DROP TABLE page_backup");
        }
    };

    private static Migration MIGRATION_34_35 = new Migration(34, 35) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            // Existing drawings get 0.
            database.execSQL("ALTER TABLE drawing ADD _removed INTEGER NOT NULL DEFAULT 0");
        }
    };

    /**
     * Rebuilds participant with a composite key of user ID and drawing in place of the integer ID.
     */
    private static Migration MIGRATION_35_36 = new Migration(35, 36) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE participant RENAME TO participant_backup");
            database.execSQL("CREATE TABLE participant (" +
                    "id TEXT NOT NULL, " +
                    "drawing_id INTEGER NOT NULL, " +
                    "name TEXT, " +
                    "drawing_enabled INTEGER NOT NULL, " +
                    "online INTEGER NOT NULL, " +
                    "status INTEGER NOT NULL, " +
                    "status_change_date INTEGER NOT NULL, " +
                    "image_url TEXT, " +
                    "device_id TEXT, " +
                    "PRIMARY KEY (id, drawing_id))");
            // INSERT OR REPLACE keeps one row per (user, drawing) pair. Online and status are set
            // to 1, the status change date to 0, and a NULL drawing_enabled becomes 1; rows
            // missing a user or drawing are left out, and the owner, selected and profile flags
            // are not carried over.
            database.execSQL("INSERT OR REPLACE INTO participant (id, drawing_id, name, drawing_enabled, image_url, device_id, online, status, status_change_date)" +
                    "SELECT _user_id, _drawing_id, _name, ifnull(_drawing_enabled, 1), _profile_image_url, _device_id, 1, 1, 0 FROM participant_backup " +
                    "WHERE _user_id IS NOT NULL AND _drawing_id IS NOT NULL");
            database.execSQL("DROP TABLE participant_backup");
        }
    };

    private static Migration MIGRATION_36_37 = new Migration(36, 37) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            // server_id is unique through the index below, so each server question is stored once.
            database.execSQL("CREATE TABLE question (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "server_id TEXT NOT NULL, " +
                    "drawing_id INTEGER NOT NULL, " +
                    "type INTEGER NOT NULL, " +
                    "content TEXT NOT NULL, " +
                    "options TEXT NOT NULL, " +
                    "duration INTEGER NOT NULL, " +
                    "creation_date INTEGER NOT NULL)");
            database.execSQL("CREATE UNIQUE INDEX unique_question__server_id ON question (server_id)");

            database.execSQL("CREATE TABLE answer (" +
                    "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    "question_id TEXT NOT NULL, " +
                    "user_id TEXT NOT NULL, " +
                    "option_id TEXT, " +
                    "created_date INTEGER NOT NULL)");
            // One answer per user per question; a second insert with the same pair fails.
            database.execSQL("CREATE UNIQUE INDEX unique_answer__question_id__user_id ON answer (question_id, user_id)");
        }
    };

    private static Migration MIGRATION_37_38 = new Migration(37, 38) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE recording ADD thumbnail_url TEXT");
            database.execSQL("ALTER TABLE recording ADD upload_state INTEGER NOT NULL DEFAULT 0");
            // Recordings whose type is 2 get upload_state 2; all other rows keep the default 0.
            database.execSQL("UPDATE recording SET upload_state = 2 WHERE type == 2");
        }
    };

    private static final Migration MIGRATION_38_39 = new Migration(38, 39) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            // Create an index on action table
            database.execSQL("CREATE INDEX action__drawing_id__order__page_number ON `action` (_drawing_id, _order, _page_number)");
        }
    };

    private static Migration MIGRATION_39_40 = new Migration(39, 40) {
        @Override
        void execute(@NonNull SupportSQLiteDatabase database) {
            // Nullable with no default, so existing actions get NULL.
            database.execSQL("ALTER TABLE `action` ADD _uploaded INTEGER");
        }
    };

    private static boolean columnExist(SupportSQLiteDatabase db, String table, String column) {
        Cursor c = db.query("PRAGMA table_info(" + table + ")");
        c.moveToFirst();
        do {
            if (c.getString(1).equals(column)) {
                return true;
            }
        } while (c.moveToNext());
        return false;
    }

    /**
     * Returns a new array on each call, listing every step from 1 to 2 through 39 to 40 in order.
     */
    static Migration[] getMigrationsArray() {
        return new Migration[]{MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6,
                MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12,
                MIGRATION_12_13, MIGRATION_13_14, MIGRATION_14_15, MIGRATION_15_16, MIGRATION_16_17,
                MIGRATION_17_18, MIGRATION_18_19, MIGRATION_19_20, MIGRATION_20_21, MIGRATION_21_22,
                MIGRATION_22_23, MIGRATION_23_24, MIGRATION_24_25, MIGRATION_25_26, MIGRATION_26_27,
                MIGRATION_27_28, MIGRATION_28_29, MIGRATION_29_30, MIGRATION_30_31, MIGRATION_31_32,
                MIGRATION_32_33, MIGRATION_33_34, MIGRATION_34_35, MIGRATION_35_36, MIGRATION_36_37,
                MIGRATION_37_38, MIGRATION_38_39, MIGRATION_39_40};
    }

    /**
     * Base for every step: subclasses supply only execute, while the version numbers go to Room's
     * own Migration.
     */
    abstract static class Migration extends androidx.room.migration.Migration {

        Migration(int startVersion, int endVersion) {
            super(startVersion, endVersion);
        }

        /**
         * Final so no step can skip the logging; if execute throws, the success line is not logged
         * and the exception reaches Room.
         */
        @Override
        public final void migrate(@NonNull SupportSQLiteDatabase database) {
            LogUtils.log(String.format(Locale.ENGLISH, "Trying to upgrade db oldVersion = %d newVersion = %d", startVersion, endVersion), RoomMigration.class);
            execute(database);
            LogUtils.log("Upgrade successful", RoomMigration.class);
        }

        /**
         * Holds a step's SQL; it receives the same database handle that Room passes to migrate.
         */
        abstract void execute(@NonNull SupportSQLiteDatabase database);
    }

}
