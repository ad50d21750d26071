package com.zalrorex.liveboard.util

import android.util.SparseIntArray
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * SparseIntArray is not Serializable, so its entries are written and read here as the count,
 * then each key and value.
 */
class SerializableSparseIntArray : SparseIntArray(), Serializable {
    private fun writeObject(output: ObjectOutputStream) {
        output.writeInt(size())
        for (i in 0 until size()) {
            output.writeInt(keyAt(i))
            output.writeInt(valueAt(i))
        }
    }

    private fun readObject(input: ObjectInputStream) {
        repeat(input.readInt()) { put(input.readInt(), input.readInt()) }
    }
}
