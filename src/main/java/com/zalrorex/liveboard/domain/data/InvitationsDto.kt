/*
 * Holds a session's invited contacts and emails, both starting empty.
 */
package com.zalrorex.liveboard.domain.data

class InvitationsDto (
    var contacts: MutableList<String> = ArrayList(),
    var emails: MutableList<String> = ArrayList()
)
