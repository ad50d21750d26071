/*
 * Lets Firebase deserialize a snapshot into HashMap<String, PageDto>, keeping the value type
 * erasure would drop.
 */
package com.zalrorex.liveboard.network.rest.client

import com.google.firebase.database.GenericTypeIndicator
import com.zalrorex.liveboard.domain.data.PageDto

internal class FirebaseClientWrapPagesPageMapType : GenericTypeIndicator<HashMap<String, PageDto>>()
