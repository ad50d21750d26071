package com.zalrorex.liveboard.util

import android.util.SparseIntArray
import java.io.Serializable

/**
 * Only adds the Serializable marker. It declares no fields of its own.
 */
class SerializableSparseIntArray : SparseIntArray(), Serializable
