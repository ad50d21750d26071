/*
 * Lets Firebase read a snapshot as ArrayList<Int> despite type erasure.
 */
package com.zalrorex.liveboard.network.rest.client

import com.google.firebase.database.GenericTypeIndicator

internal class FirebaseClientWrapPagesOrderType : GenericTypeIndicator<ArrayList<Int>>()
