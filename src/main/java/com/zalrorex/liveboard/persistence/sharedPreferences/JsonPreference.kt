/*
 * Stores a nullable value as a JSON string under one key, encoding and decoding through the given
 * kotlinx serializer with the project's encodeToJson and decodeToObject helpers. Setting null puts
 * a null string, which SharedPreferences treats as removing the key, so a later get returns null.
 */
package com.zalrorex.liveboard.persistence.sharedPreferences

import android.content.SharedPreferences
import androidx.core.content.edit
import com.zalrorex.liveboard.util.decodeToObject
import com.zalrorex.liveboard.util.encodeToJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer

open class JsonPreference<T : Any>(val key: String, private val serializer: KSerializer<T>): Preference<T?>() {

    override fun set(sharedPreferences: SharedPreferences, value: T?) {
        val valueJson = value?.encodeToJson(serializer = serializer)
        sharedPreferences.edit { putString(key, valueJson) }
    }

    override fun get(sharedPreferences: SharedPreferences): T? {
        // A missing key yields null before any decoding is attempted.
        val valueString = sharedPreferences.getString(key, null) ?: return null
        return valueString.decodeToObject(serializer = serializer)
    }

    companion object {
        /**
         * Lets callers write JsonPreference<Foo>("key") and get the serializer from the reified
         * type.
         */
        inline operator fun <reified T : Any> invoke(key: String) = JsonPreference(
            key = key,
            serializer = serializer<T>()
        )
    }

}
