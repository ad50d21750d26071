/*
 * On each value snapshot, builds an integer list with toPagesOrder and passes the whole list to
 * the listener's onDataChange.
 */
package com.zalrorex.liveboard.network.firebase

import dev.gitlive.firebase.database.DataSnapshot

class PagesOrderHandler constructor(private val valueListener: FirebaseClient.ValueListener<List<Int>>) :
    (DataSnapshot) -> Unit {

    override fun invoke(snapshot: DataSnapshot) {
        val list = snapshot.toPagesOrder()
        valueListener.onDataChange(list)
    }
}
