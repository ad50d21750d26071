/*
 * Base for property delegates over SharedPreferences. A class implementing
 * SharedPreferencesProvider declares a property with `by` and one of these preferences, and each
 * read or write calls get or set on that provider's sharedPreferences. Nothing is cached here.
 */
package com.zalrorex.liveboard.persistence.sharedPreferences

import android.content.SharedPreferences
import kotlin.reflect.KProperty

abstract class Preference<T: Any?> {

    protected abstract fun set(sharedPreferences: SharedPreferences, value: T)

    operator fun setValue(provider: SharedPreferencesProvider, property: KProperty<*>, value: T) {
        set(sharedPreferences = provider.sharedPreferences, value = value)
    }

    protected abstract fun get(sharedPreferences: SharedPreferences): T

    operator fun getValue(provider: SharedPreferencesProvider, property: KProperty<*>): T {
        return get(sharedPreferences = provider.sharedPreferences)
    }

}
