/*
 * Action that carries only the shared metadata, encoded under the tag activePage.
 */
package com.zalrorex.liveboard.network.data.actions

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("activePage")
class ActivePageActionDto : ActionDto()
