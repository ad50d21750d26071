/*
 * Specialises JsonPreference for lists, so a whole list is stored as one JSON string; for example,
 * ListPreference<Int>("ids") builds ListSerializer over Int's serializer.
 */
package com.zalrorex.liveboard.persistence.sharedPreferences

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.serializer

class ListPreference<T : Any>(
    key: String,
    serializer: KSerializer<List<T>>
) : JsonPreference<List<T>>(
    key = key,
    serializer = serializer
) {
    companion object {
        inline operator fun <reified T: Any> invoke(key: String) = ListPreference<T>(
            key = key,
            serializer = ListSerializer(serializer<T>())
        )
    }
}
