package com.zalrorex.liveboard.persistence

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.preference.PreferenceManager

/**
 * Base for typed preferences; subclasses supply get, set and loadPreference. A null fileName keeps
 * the key in the app's default preferences file, otherwise in a private file of that name.
 */
abstract class Preference<T> protected constructor(val key: String, private val fileName: String? = null) {

    /**
     * Get live data object which corresponds to this preference.
     *
     * @param context non-null Android context
     *
     * @return non-null observable live data object. This can be used to observe changes to preference value.
     */
    fun getLiveData(context: Context): LiveData<T> {
        // Each call builds a new, independent LiveData that registers its own change listener.
        return PreferenceLiveData(context)
    }

    /**
     * Get the preference value.
     *
     * @param context non-null Android context
     *
     * @return preference value
     */
    abstract operator fun get(context: Context): T

    /**
     * Set the preference value
     *
     * @param context non-null Android context
     * @param value preference value to set
     */
    abstract operator fun set(context: Context, value: T)

    /**
     * Check if this preference exists in system or not.
     *
     * @param context non-null Android context
     *
     * @return true if this preference exists in system.
     */
    fun exists(context: Context): Boolean {
        // Checks only that the key is present, so a stored value equal to the default still counts
        // as existing.
        return getPreferences(context).contains(key)
    }

    /**
     * Remove the preference from the system.
     */
    fun remove(context: Context) {
        val editor = getPreferences(context).edit()
        editor.remove(key)
        // apply() updates the in-memory copy at once and writes to disk in the background.
        // Registered change listeners are told of the removal.
        editor.apply()
    }

    /**
     * Get the shared preferences this preference is stored in
     *
     * @param context non-null Android context
     *
     * @return non-null shared preferences object
     */
    protected fun getPreferences(context: Context): SharedPreferences {
        if (fileName == null) {
            return PreferenceManager.getDefaultSharedPreferences(context)
        }
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
    }

    /**
     * The change listener passes in the preferences object that changed, rather than resolving it
     * again from a context.
     */
    protected abstract fun loadPreference(prefs: SharedPreferences): T

    /**
     * Listens for changes only while at least one observer is attached. It keeps the
     * SharedPreferences, not the context.
     */
    private inner class PreferenceLiveData(context: Context) : LiveData<T>(), SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Prevents registering the listener twice, or unregistering one that was never registered.
         */
        private var isRegistered: Boolean = false

        private val preferences: SharedPreferences

        init {
            // Seeded here so the first observer gets the current value without waiting for a
            // change.
            value = get(context)
            preferences = getPreferences(context)
        }

        /**
         * super.observe runs first so hasObservers() counts the new observer. An owner that is
         * already destroyed is ignored by LiveData, leaving nothing registered.
         */
        override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
            if (!isRegistered) {
                value = loadPreference(preferences)
            }
            super.observe(owner, observer)
            if (hasObservers() && !isRegistered) {
                preferences.registerOnSharedPreferenceChangeListener(this)
                isRegistered = true
            }
        }

        override fun observeForever(observer: Observer<in T>) {
            if (!isRegistered) {
                value = loadPreference(preferences)
            }
            super.observeForever(observer)
            if (hasObservers() && !isRegistered) {
                preferences.registerOnSharedPreferenceChangeListener(this)
                isRegistered = true
            }
        }

        /**
         * Runs after super so the last removal is seen. Observers dropped when their owner is
         * destroyed also pass through here.
         */
        override fun removeObserver(observer: Observer<in T>) {
            super.removeObserver(observer)
            if (!hasObservers() && isRegistered) {
                preferences.unregisterOnSharedPreferenceChangeListener(this)
                isRegistered = false
            }
        }

        override fun removeObservers(owner: LifecycleOwner) {
            super.removeObservers(owner)
            if (!hasObservers() && isRegistered) {
                preferences.unregisterOnSharedPreferenceChangeListener(this)
                isRegistered = false
            }
        }

        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
            // The parameter shadows the outer key, hence the qualified this. Changes to other keys
            // in the same file are ignored.
            if (key == this@Preference.key) {
                // SharedPreferences calls listeners on the main thread, which setValue requires.
                value = loadPreference(sharedPreferences)
            }
        }
    }
}
