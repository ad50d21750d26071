/*
 * Gives each way of opening a board a parcelable label whose value is a readable string. Singleton
 * objects pass fixed text to the base constructor, and the two nested open classes add their own
 * prefix to it.
 */
package com.zalrorex.liveboard.persistence.models.analytic

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
open class BoardOpenType(
    open val value: String
) : Parcelable {

    /**
     * Builds value as the prefix plus createValue, so Landscape yields "Create dialog: landscape".
     */
    @Parcelize
    open class CreateBoardType(
        val createValue: String
    ) : BoardOpenType("Create dialog: $createValue") {

        @Parcelize
        object Portrait : CreateBoardType("portrait")

        @Parcelize
        object Landscape : CreateBoardType("landscape")

        @Parcelize
        object FromPDF : CreateBoardType("from PDF")
    }

    /**
     * Builds value the same way with the join prefix, so Code yields "Join: code".
     */
    @Parcelize
    open class JoinBoardTypes(
        val joinValue: String
    ) : BoardOpenType("Join: $joinValue") {

        @Parcelize
        object Code : JoinBoardTypes("code")

        @Parcelize
        object AppNotification : JoinBoardTypes("app notification")

        @Parcelize
        object SystemNotification : JoinBoardTypes("system notification")

    }

    /**
     * The objects from here on pass their text to value directly, with no prefix.
     */
    @Parcelize
    object SessionLink : BoardOpenType("Session link")

    @Parcelize
    object CopyBoard : BoardOpenType("Copy board")

    @Parcelize
    object SystemShortCut : BoardOpenType("System shortcut")

    @Parcelize
    object ProductTour : BoardOpenType("List")

    @Parcelize
    object List : BoardOpenType("List")

    @Parcelize
    object Unknown : BoardOpenType("")

}
