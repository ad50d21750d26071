/*
 * Builds dynamic app shortcuts that open LaunchActivity for joining a session or creating a board,
 * then adds and removes them through the system ShortcutManager. Callers pass the ids to add and
 * the ids to remove. Ids in the add list other than the two constants are ignored. The function
 * needs API 25 (N_MR1), where ShortcutManager exists.
 */
package com.zalrorex.liveboard.domain.manager

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build
import androidx.annotation.RequiresApi
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.pages.activities.LaunchActivity

const val CREATE_BOARD_SHORTCUT_ID = "create_board"
/**
 * Ids are matched case-sensitively, so callers must pass this exact constant for the join shortcut
 * to be added or removed.
 */
const val JOIN_SESSION_SHORTCUT_ID = "join_Session"

@RequiresApi(Build.VERSION_CODES.N_MR1)
fun updateShortcuts(context: Context, addShortcutsId: List<String>, removeShortcutsId: List<String>) {
    val shortcutManager = context.getSystemService(ShortcutManager::class.java)
    val shortcutInfoList = mutableListOf<ShortcutInfo>()
    if (addShortcutsId.contains(JOIN_SESSION_SHORTCUT_ID)) {
        val shortCutIntent = Intent(context, LaunchActivity::class.java).apply {
            // Both shortcuts target LaunchActivity, so this action string is the only difference
            // between their intents.
            action = "com.zalrorex.liveboard.joinSession"
        }
        val joinShortcut = ShortcutInfo.Builder(context, JOIN_SESSION_SHORTCUT_ID)
            .setShortLabel(context.getString(R.string.shortcut_join))
            .setIcon(Icon.createWithResource(context, R.drawable.ic_join_green))
            .setIntent(shortCutIntent)
            .build()
        shortcutInfoList.add(joinShortcut)
    }
    if (addShortcutsId.contains(CREATE_BOARD_SHORTCUT_ID)) {
        val shortCutIntent = Intent(context, LaunchActivity::class.java).apply {
            action = "com.zalrorex.liveboard.createNewBoard"
        }
        val createBoardShortcut = ShortcutInfo.Builder(context, CREATE_BOARD_SHORTCUT_ID)
            .setShortLabel(context.getString(R.string.shortcut_open_new_board))
            .setIcon(Icon.createWithResource(context, R.drawable.ic_board))
            .setIntent(shortCutIntent)
            .build()
        shortcutInfoList.add(createBoardShortcut)
    }
    // Adding runs before removing, so an id present in both lists ends up removed. Empty lists
    // skip the system calls.
    if (shortcutInfoList.isNotEmpty()) shortcutManager.addDynamicShortcuts(shortcutInfoList)
    if (removeShortcutsId.isNotEmpty()) shortcutManager.removeDynamicShortcuts(removeShortcutsId)
}
