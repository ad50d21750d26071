/*
 * Carries a template id paired with a session id for serialization.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

/**
 * Both ids are required and non-null.
 */
@Serializable
data class AttachTemplateDto(val templateId: String, val sessionId: String)
