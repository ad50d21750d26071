/*
 * Parses an ISO-8601 period string with threetenbp and renders its year, month and day parts as
 * localized plural strings joined by spaces.
 */
package com.zalrorex.liveboard.util

import android.content.res.Resources
import com.zalrorex.liveboard.R
import org.threeten.bp.format.DateTimeParseException

class Period private constructor(val years: Int, val months: Int, val days: Int) {

    companion object {
        @Throws(DateTimeParseException::class)
        fun parse(period: String): Period {
            // Invalid text throws DateTimeParseException, and the library folds any weeks in the
            // text into days.
            val d = org.threeten.bp.Period.parse(period)
            return Period(d.years, d.months, d.days)
        }
    }

    private fun toYears(resources: Resources) =
        resources.getQuantityString(R.plurals.year, years, years)

    private fun toMonths(resources: Resources) =
        resources.getQuantityString(R.plurals.month, months, months)

    private fun toDays(resources: Resources) =
        resources.getQuantityString(R.plurals.day, days, days)

    /**
     * Zero parts are skipped, so P1Y0M3D gives only the year and day strings, and P0D adds no part
     * at all.
     */
    fun toString(resources: Resources): String {
        val s =  mutableListOf<String>()
        if (years != 0) {
            s.add(toYears(resources))
        }
        if (months != 0) {
            s.add(toMonths(resources))
        }
        if (days != 0) {
            s.add(toDays(resources))
        }
        return s.joinToString(" ")
    }



}
