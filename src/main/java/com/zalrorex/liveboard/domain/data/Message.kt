/*
 * Pairs a text with a participant id; as a data class, equality compares both fields.
 */
package com.zalrorex.liveboard.domain.data

data class Message(val text: String, val participantId: String)
