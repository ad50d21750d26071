/*
 * Lets Firebase deserialize a snapshot into ArrayList<PageDto>, keeping the element type erasure
 * would drop.
 */
package com.zalrorex.liveboard.network.rest.client

import com.google.firebase.database.GenericTypeIndicator
import com.zalrorex.liveboard.domain.data.PageDto

internal class FirebaseClientWrapPagesPageListType : GenericTypeIndicator<ArrayList<PageDto>>()
