/*
 * Lets Firebase read a snapshot as HashMap<String, Any> despite type erasure.
 */
package com.zalrorex.liveboard.network.rest.client

import com.google.firebase.database.GenericTypeIndicator

internal class FirebaseClientMakeActionTypeIndicator : GenericTypeIndicator<HashMap<String, Any>>()
