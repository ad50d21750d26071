/*
 * Answers whether the current account may create boards, groups or recordings, share a board,
 * start a call or add a page. Each check returns null when the action is allowed and a Denied,
 * sometimes carrying a message resource, when it is not. A missing current account is denied each
 * time. For counted items, the account's limit is compared with a count fetched from the matching
 * manager, and any negative account limit means there is no cap. Page checks read the board's own
 * configuration instead, and there only -1 means no cap.
 */
package com.zalrorex.liveboard.domain

import androidx.annotation.MainThread
import androidx.annotation.StringRes

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.domain.manager.GroupContactManager
import com.zalrorex.liveboard.domain.manager.RecordingManager
import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory

@MainThread
object AccountUIConfigs {
    /**
     * msg stays null when there is no specific reason to show, as for a missing account or a
     * disabled feature.
     */
    class Denied(@StringRes val msg: Int? = null)

    /**
     * Page limit meaning no cap; the account checks treat any negative limit as unlimited instead.
     */
    private const val INFINITE = -1

    private val accountPreferences = AccountPreferencesFactory.accountsPreferences

    fun canCreateBoard(): Denied? {
        val account = accountPreferences.getCurrentAccount()
            ?: return Denied()

        // The boards configuration wins when present; canCreateSession is used only when the
        // configuration, its create entry or its flag is null.
        val isEnabled = account.boardsConfiguration?.create?.isEnabled
            ?: account.canCreateSession
        val maxBoardsCount = if (isEnabled) {
            // The limit falls back on its own, so the flag and the limit may come from different
            // sources.
            account.boardsConfiguration?.create?.limit
                ?: account.maxBoardsCount
        } else return Denied()

        // Any negative limit skips the count lookup and allows creation.
        if (maxBoardsCount < 0)
            return null

        val count = DrawingManager.getBoardsCount(
            account.accountId
        )

        // With a limit of 5, 4 boards are allowed and 5 are denied with the max-boards message; a
        // limit of 0 denies every board.
        return if (count < maxBoardsCount)
            null
        else
            Denied(R.string.error_max_boards_count_reached)
    }

    fun canCreateGroup(): Denied? {
        val account = accountPreferences.getCurrentAccount()
            ?: return Denied()

        // Groups use only the flat account fields, with no configuration fallback.
        if (!account.canCreateGroup)
            return Denied()

        val maxGroupsCount = account.maxGroupsCount
        if (maxGroupsCount < 0)
            return null
        val count = GroupContactManager.getOwnerGroupsCount(
            account.accountId
        )
        return if (count < maxGroupsCount)
            null
        else
            Denied(R.string.error_max_groups_count_reached)
    }

    fun canShareBoard(): Denied? {
        val account = accountPreferences.getCurrentAccount()
            ?: return Denied()

        return if (account.canShareSession)
            null
        else
            Denied()
    }

    fun canStartCall(): Denied? {
        val account = accountPreferences.getCurrentAccount()
            ?: return Denied()

        return if (account.canStartConference)
            null
        else
            Denied()
    }

    /**
     * With no account the control is shown with a tag. If the account can change drawing access it
     * is shown plainly, if the subscription is upgradable it is shown with a tag, and otherwise it
     * is hidden.
     */
    fun getControlDrawPermissionVisibilityState(): VisibilityState {
        val account = accountPreferences.getCurrentAccount()
            ?: return VisibilityState.VISIBLE_WITH_TAG

        if (account.canChangeDrawingAccess)
            return VisibilityState.VISIBLE

        return if (account.isSubscriptionUpgradable)
            VisibilityState.VISIBLE_WITH_TAG
        else
            VisibilityState.GONE
    }

    fun canCreateRecording(): Denied? {
        val account = accountPreferences.getCurrentAccount()
            ?: return Denied()

        // Follows the same configuration-first fallback as boards, for the flag and the limit
        // separately.
        val isEnabled = account.recordingsConfiguration?.create?.isEnabled
            ?: account.canStartScreenRecording

        val maxRecordingsCount = if (isEnabled) {
            account.recordingsConfiguration?.create?.limit
                ?: account.maxRecordingsCount
        } else return Denied()

        if (maxRecordingsCount < 0)
            return null

        val count = RecordingManager.getRecordingsCount(
            account.accountId
        )

        return if (count < maxRecordingsCount)
            null
        else
            Denied(R.string.error_max_recordings_count_reached)
    }

    /**
     * The caller passes the current page count, because the limits come from the board and no
     * manager is queried.
     */
    fun canAddSessionPage(
        existingPagesCount: Int,
        board: DrawingEntity
    ): Denied? {
        val isEnabled = board.configuration.page.create.isEnabled
        val maxPagesCount = board.configuration.page.create.limit

        return when {
            !isEnabled -> Denied()

            // With a limit of 10, 10 existing pages are denied; a limit of -1 never denies, and a
            // limit of 0 denies every page.
            maxPagesCount != INFINITE
                    && existingPagesCount >= maxPagesCount -> Denied(R.string.error_pages_limit_reached)

            else -> null
        }
    }

    /**
     * True only when the board asks for the list warning and a capped limit is reached. isEnabled
     * is not read, so the warning can show even when page creation is disabled.
     */
    fun shouldShowPageLimitWarning(
        existingPagesCount: Int,
        board: DrawingEntity
    ): Boolean {
        val shouldShow = board.configuration.page.warning.shouldShowOnList
        val maxPagesCount = board.configuration.page.create.limit
        return shouldShow
                && maxPagesCount != INFINITE
                && existingPagesCount >= maxPagesCount
    }
}
