/*
 * Gives typed, named access to the app's default SharedPreferences. Each public constant pairs a
 * storage key with a value class, and its set, get and remove calls go through static helpers that
 * pick the matching SharedPreferences putter or getter for that class. Writes use apply, so a
 * value can be read right away, before it reaches disk. getLiveData wraps one key in an observable
 * that listens for changes while it has observers and reloads the key whenever it changes. Two
 * helpers build derived values: a display name from the name keys, and a device identifier that is
 * created on first request and then reused.
 */
package com.zalrorex.liveboard.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.zalrorex.liveboard.data.ColorGroup;

import java.util.UUID;

/**
 * Only the private constructor makes instances, so the static constants are the set of keys. All
 * of them share one preferences file, so two constants with the same key string read and write the
 * same entry.
 */
public class Preferences<T> {
    public static final Preferences<Boolean> FIRST_LAUNCH = new Preferences<>("FIRST_LAUNCH", Boolean.class);
    public static final Preferences<Boolean> SHOW_ON_BOARDING_ENABLED = new Preferences<>("SHOW_ON_BOARDING_ENABLED", Boolean.class);
    public static final Preferences<Boolean> DEFAULT_CONTENT_DOWNLOAD_FINISHED = new Preferences<>("DEFAULT_CONTENT_DOWNLOAD_FINISHED", Boolean.class);
    public static final Preferences<Boolean> SHOW_NEW_FEATURE_DIALOG = new Preferences<>("SHOW_NEW_FEATURE_DIALOG", Boolean.class);
    public static final Preferences<Boolean> RECORD_AUDIO_PERMISSION_ASKED = new Preferences<>("RECORD_AUDIO_PERMISSION_ASKED", Boolean.class);

    public static final Preferences<String> USER_ID = new Preferences<>("USER_ID", String.class);
    public static final Preferences<String> USER_EMAIL = new Preferences<>("USER_EMAIL", String.class);
    public static final Preferences<Boolean> ACCOUNT_VERIFIED = new Preferences<>("ACCOUNT_VERIFIED", Boolean.class);
    public static final Preferences<String> USER_ORGANIZATION_ID = new Preferences<>("USER_ORGANIZATION_ID", String.class);
    public static final Preferences<Long> ACCOUNT_CREATED_AT = new Preferences<>("ACCOUNT_CREATED_AT", Long.class);
    public static final Preferences<String> USER_IMAGE_URL = new Preferences<>("USER_IMAGE_URL", String.class);
    public static final Preferences<String> USER_NAME = new Preferences<>("USER_NAME", String.class);
    @Deprecated
    public static final Preferences<String> USER_LAST_NAME = new Preferences<>("USER_LAST_NAME", String.class);
    @Deprecated
    public static final Preferences<String> USER_STATUS = new Preferences<>("USER_STATUS", String.class);
    @Deprecated
    public static final Preferences<Boolean> ACCOUNT_ACTIVATED = new Preferences<>("ACCOUNT_ACTIVATED", Boolean.class);
    public static final Preferences<String> AUTH_TOKEN = new Preferences<>("AUTH_TOKEN", String.class);
    // Stored under the same key as SENDER_ID
    private static final Preferences<String> DEVICE_ID = new Preferences<>("SENDER_ID", String.class);
    public static final Preferences<Boolean> TRIAL_EXPIRED = new Preferences<>("TRIAL_EXPIRED", Boolean.class);
    public static final Preferences<Long> TRIAL_END = new Preferences<>("TRIAL_END", Long.class);
    public static final Preferences<String> SUBSCRIPTION_NAME = new Preferences<>("SUBSCRIPTION_NAME", String.class);
    public static final Preferences<Boolean> CAN_IMPORT_PDF_UNLIMITED = new Preferences<>("CAN_IMPORT_PDF_UNLIMITED", Boolean.class);
    public static final Preferences<Boolean> CAN_EXPORT_PDF = new Preferences<>("CAN_EXPORT_PDF", Boolean.class);
    public static final Preferences<Boolean> CAN_START_CONFERENCE = new Preferences<>("CAN_START_CONFERENCE", Boolean.class);
    public static final Preferences<Boolean> CAN_START_SERVER_RECORDING = new Preferences<>("CAN_START_SERVER_RECORDING", Boolean.class);
    public static final Preferences<Boolean> CAN_START_SCREEN_RECORDING = new Preferences<>("CAN_START_SCREEN_RECORDING", Boolean.class);
    public static final Preferences<Integer> MAX_SESSION_PARTICIPANTS = new Preferences<>("MAX_SESSION_PARTICIPANTS", Integer.class);
    public static final Preferences<Boolean> IS_ENTERPRISE = new Preferences<>("IS_ENTERPRISE", Boolean.class);
    public static final Preferences<Boolean> IS_SUBSCRIPTION_UPGRADABLE = new Preferences<>("IS_SUBSCRIPTION_UPGRADABLE", Boolean.class);
    public static final Preferences<Boolean> IS_SUBSCRIPTION_FREE = new Preferences<>("IS_SUBSCRIPTION_FREE", Boolean.class);
    /**
     * The stored key is "GUEST_SHARE", not the constant's name. Lookups go by the key string, so
     * changing it would leave values already saved on devices unreachable.
     */
    public static final Preferences<Boolean> CAN_GUEST_SHARE = new Preferences<>("GUEST_SHARE", Boolean.class);

    public static final Preferences<Integer> MARKER_ALPHA = new Preferences<>("MARKER_ALPHA", Integer.class);
    public static final Preferences<Integer> MARKER_COLOR = new Preferences<>("MARKER_COLOR", Integer.class);
    public static final Preferences<Integer> HIGHLIGHTER_COLOR = new Preferences<>("HIGHLIGHTER_COLOR", Integer.class);
    public static final Preferences<Integer> SHAPE_COLOR = new Preferences<>("SHAPE_COLOR", Integer.class);
    public static final Preferences<Integer> TEXT_COLOR = new Preferences<>("TEXT_COLOR", Integer.class);
    @Deprecated
    public static final Preferences<Integer> BACKGROUND_COLOR = new Preferences<>("BACKGROUND_COLOR", Integer.class);

    public static final Preferences<Integer> TEXT_SIZE = new Preferences<>("TEXT_SIZE", Integer.class);
    public static final Preferences<Integer> MARKER_WIDTH = new Preferences<>("MARKER_WIDTH", Integer.class);
    public static final Preferences<Integer> HIGHLIGHTER_WIDTH = new Preferences<>("HIGHLIGHTER_WIDTH", Integer.class);
    public static final Preferences<Integer> SHAPE_WIDTH = new Preferences<>("SHAPE_WIDTH", Integer.class);
    public static final Preferences<Integer> SHAPE_STROKE_STYLE_INDEX = new Preferences<>("SHAPE_STROKE_STYLE_INDEX", Integer.class);
    public static final Preferences<Boolean> SHAPE_AUTO_APPLY_ENABLED = new Preferences<>("SHAPE_AUTO_APPLY_ENABLED", Boolean.class);
    public static final Preferences<Integer> ERASER_WIDTH = new Preferences<>("ERASER_WIDTH", Integer.class);
    /**
     * The key string differs from the constant name; the key string is what must stay stable for
     * saved values to be found.
     */
    public static final Preferences<Boolean> BOARD_ROTATION_ENABLED = new Preferences<>("BOARD_LANDSCAPE_ROTATE_ENABLED", Boolean.class);
    public static final Preferences<Boolean> SIMPLIFY_ACTIONS_ENABLED = new Preferences<>("SIMPLIFY_ACTIONS_ENABLED", Boolean.class);
    public static final Preferences<Boolean> PALM_REJECTION_ENABLED = new Preferences<>("PALM_REJECTION_ENABLED", Boolean.class);
    public static final Preferences<String> RECORDING_QUALITY = new Preferences<>("RECORDING_QUALITY", String.class);

    public static final Preferences<Boolean> AUDIO_RECORD_ENABLED = new Preferences<>("AUDIO_RECORD_ENABLED", Boolean.class);
    public static final Preferences<String> AUDIO_QUALITY = new Preferences<>("AUDIO_QUALITY", String.class);

    public static final Preferences<Integer> VERSION_CODE = new Preferences<>("VERSION_CODE", Integer.class);
    public static final Preferences<Integer> WHATS_NEW_VERSION_CODE = new Preferences<>("WHATS_NEW_VERSION_CODE", Integer.class);
    public static final Preferences<String> SUPPORTED_VERSION_DATA = new Preferences<>("SUPPORTED_VERSION_DATA", String.class);
    public static final Preferences<Long> UPDATE_RECOMMENDED_NOT_NOW_DATE = new Preferences<>("UPDATE_RECOMMENDED_NOT_NOW_DATE", Long.class);
    public static final Preferences<Long> FEEDBACK_NOT_NOW_DATE = new Preferences<>("FEEDBACK_NOT_NOW_DATE", Long.class);
    public static final Preferences<String> FEEDBACK = new Preferences<>("FEEDBACK", String.class);
    public static final Preferences<Boolean> NEED_TO_RESEND_FEEDBACK = new Preferences<>("NEED_TO_RESEND_FEEDBACK", Boolean.class);
    public static final Preferences<Long> LAST_SYNC = new Preferences<>("LAST_SYNC", Long.class);
    public static final Preferences<Boolean> SHOULD_SHOW_SIGN_IN_SUGGESTION = new Preferences<>("SHOULD_SHOW_SIGN_IN_SUGGESTION", Boolean.class);
    public static final Preferences<Boolean> ACCOUNT_REQUIRED = new Preferences<>("ACCOUNT_REQUIRED", Boolean.class);
    public static final Preferences<String> ANALYTIC_RECORDING_INFO = new Preferences<>("ANALYTIC_RECORDING_INFO", String.class);
    public static final Preferences<Long> LAST_SHARED_FILES_CLEANUP_CHECK = new Preferences<>("LAST_SHARED_FILES_CLEANUP_CHECK", Long.class);
    public static final Preferences<Long> LAST_UPDATE_CHECK = new Preferences<>("LAST_UPDATE_CHECK", Long.class);

    public static final Preferences<Boolean> SHOW_PALM_REJECTION_DIALOG = new Preferences<>("SHOW_PALM_REJECTION_DIALOG", Boolean.class);
    public static final Preferences<String> BROADCAST_NETWORK_TYPE = new Preferences<>("BROADCAST_NETWORK_TYPE", String.class);
    public static final Preferences<String> SORT_TYPE = new Preferences<>("SORT_TYPE", String.class);
    public static final Preferences<Integer> SHARE_FILE_CHECKBOX_INDEX = new Preferences<>("SHARE_FILE_CHECKBOX_INDEX", Integer.class);
    public static final Preferences<Integer> EXPORT_FILE_CHECKBOX_INDEX = new Preferences<>("EXPORT_FILE_CHECKBOX_INDEX", Integer.class);
    /**
     * Shares its key with the private DEVICE_ID, so reading it returns the identifier getDeviceId
     * generated, and setting it changes what getDeviceId returns.
     */
    public static final Preferences<String> SENDER_ID = new Preferences<>("SENDER_ID", String.class);

    /**
     * The key comes from the enum constant's name, so renaming MARKER or BACKGROUND in ColorGroup
     * changes the key, and values saved under the old name are no longer found.
     */
    public static final Preferences<String> MARKER_COLOR_GROUP = new Preferences<>(ColorGroup.MARKER.name(), String.class);
    public static final Preferences<String> BACKGROUND_COLOR_GROUP = new Preferences<>(ColorGroup.BACKGROUND.name(), String.class);
    public static final Preferences<String> USER_CLOUD_ID = new Preferences<>("USER_CLOUD_ID", String.class);
    public static final Preferences<Long> ACCOUNT_EXPIRATION_TIME_MILLIS = new Preferences<>("ACCOUNT_EXPIRATION_TIME_MILLIS", Long.class);

    /**
     * Fixed at construction; the value class decides which typed getter loadPreference uses.
     */
    private String mKey;
    private Class<T> mValueType;

    /**
     * Every read and write goes to the default preferences file of the context's package, so any
     * context of the app yields the same data.
     */
    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Chooses the putter from the runtime class of value, not from the constant's declared type.
     * Enums and other objects fall through to the last branch and are written as strings.
     */
    private static void storePreference(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();

        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // For an enum without an overridden toString, String.valueOf gives its name, which is
            // the form the enum branch of loadPreference reads back. A null value also lands here
            // and is stored as the text "null" rather than being removed; remove is the way to
            // clear a key.
            editor.putString(key, String.valueOf(value));
        }

        // apply updates the in-memory map at once, writes to disk in the background and notifies
        // registered change listeners, which is how PreferenceLiveData sees writes made through
        // set.
        editor.apply();
    }

    /**
     * Resolves the preferences file from a context. PreferenceLiveData calls the other overload
     * directly with its cached SharedPreferences.
     */
    private static <T> T loadPreference(Context context, String key, T defaultValue, Class<T> valueType) {
        return loadPreference(getPreferences(context), key, defaultValue, valueType);
    }

    /**
     * Branches on the requested class and returns defaultValue when the key is missing. The typed
     * getters throw ClassCastException if the key was written with a different type, so a key must
     * be read with the class it was stored with.
     */
    @SuppressWarnings("unchecked")
    private static <T> T loadPreference(SharedPreferences preferences, String key, T defaultValue, Class<T> valueType) {
        T value;

        if (valueType == String.class) {
            value = (T) preferences.getString(key, (String) defaultValue);
        } else if (valueType == Boolean.class) {
            value = (T) (Boolean) preferences.getBoolean(key, (Boolean) defaultValue);
        } else if (valueType == Integer.class) {
            value = (T) (Integer) preferences.getInt(key, (Integer) defaultValue);
        } else if (valueType == Long.class) {
            value = (T) (Long) preferences.getLong(key, (Long) defaultValue);
        } else if (valueType == Float.class) {
            value = (T) (Float) preferences.getFloat(key, (Float) defaultValue);
        } else if (valueType.isEnum()) {
            String storedName = preferences.getString(key, null);
            if (storedName == null) {
                return defaultValue;
            }
            try {
                Object enumValue = Enum.valueOf((Class<Enum>) valueType, storedName);
                return (T) enumValue;
            } catch (IllegalArgumentException e) {
                return defaultValue;
            }
        } else {
            // Any other class gets the raw stored string back, or defaultValue if nothing is
            // stored.
            String storedValue = preferences.getString(key, null);
            if (storedValue == null) {
                return defaultValue;
            }
            return (T) storedValue;
        }

        return value;
    }

    /**
     * Deletes the entry so later reads return the caller's default; it is persisted
     * asynchronously, like storePreference.
     */
    private static void removePreference(Context context, String key) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Missing and empty names are treated alike because of the "" defaults. Examples: name "Ana"
     * and last name "" give "Ana"; both empty give the empty argument; name "" and last name "Lee"
     * give " Lee", with a leading space.
     */
    public static String getUserFullName(Context context, String empty) {
        if (USER_NAME.get(context, "").isEmpty() && USER_LAST_NAME.get(context, "").isEmpty()) {
            return empty;
        } else if (USER_LAST_NAME.get(context, "").isEmpty()) {
            return USER_NAME.get(context, "");
        } else {
            return USER_NAME.get(context, "") + " " + USER_LAST_NAME.get(context, "");
        }
    }

    /**
     * Creates a random UUID string on first call and saves it under the shared SENDER_ID key.
     * Later calls, and SENDER_ID.get, return the same value until the key is removed or
     * overwritten.
     */
    public static String getDeviceId(Context context) {
        String deviceId = DEVICE_ID.get(context, null);

        // TextUtils.isEmpty covers both a missing key (the null default) and a stored empty
        // string.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            DEVICE_ID.set(context, deviceId);
        }

        return deviceId;
    }

    private Preferences(String key, Class<T> valueType) {
        this.mKey = key;
        this.mValueType = valueType;
    }

    /**
     * Stores under this constant's key. The T bound keeps callers to the declared type, but
     * storePreference dispatches on the value's runtime class.
     */
    public void set(Context context, T value) {
        storePreference(context, mKey, value);
    }

    /**
     * defaultValue is returned when the key is absent. For Boolean, Integer, Long and Float it is
     * unboxed by the typed getter, so for those types it must be non-null.
     */
    public T get(Context context, T defaultValue) {
        return loadPreference(context, mKey, defaultValue, mValueType);
    }

    public void remove(Context context) {
        removePreference(context, mKey);
    }

    public String getKey() {
        return mKey;
    }

    /**
     * Each call builds a new, independent LiveData with its own listener. Its constructor calls
     * setValue, which LiveData allows only on the main thread.
     */
    public LiveData<T> getLiveData(Context context, T defaultValue) {
        return new PreferenceLiveData(context, defaultValue);
    }

    /**
     * Inner, non-static class, so it reads the enclosing constant's key and value class. The
     * change listener is registered when the first observer attaches and unregistered when the
     * last one is removed.
     */
    private class PreferenceLiveData extends LiveData<T>
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Cached in the constructor so observe and the listener need no context later.
         */
        SharedPreferences preferences;
        private boolean isRegistered;
        private T defaultValue;

        /**
         * Loads the initial value right away, so getValue has a value before anyone observes.
         */
        private PreferenceLiveData(Context context, T defaultValue) {
            this.defaultValue = defaultValue;
            this.setValue(Preferences.this.get(context, defaultValue));
            this.preferences = getPreferences(context);
        }

        @Override
        public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super T> observer) {
            // Changes made while no listener was registered are picked up before observing again.
            if (!this.isRegistered) {
                this.setValue(loadPreference(preferences, Preferences.this.mKey, defaultValue, Preferences.this.mValueType));
            }
            super.observe(owner, observer);
            // The flag keeps the listener from being added twice when several observers attach,
            // and it limits the reload above to the first observer.
            if (!this.isRegistered) {
                this.preferences.registerOnSharedPreferenceChangeListener(this);
                this.isRegistered = true;
            }
        }

        /**
         * Follows the same sequence as observe, for observers that have no lifecycle. These stay
         * attached until removeObserver is called, and only then can the listener be unregistered.
         */
        @Override
        public void observeForever(@NonNull Observer<? super T> observer) {
            if (!this.isRegistered) {
                this.setValue(loadPreference(preferences, Preferences.this.mKey, defaultValue, Preferences.this.mValueType));
            }
            super.observeForever(observer);
            if (!this.isRegistered) {
                this.preferences.registerOnSharedPreferenceChangeListener(this);
                this.isRegistered = true;
            }
        }

        /**
         * LiveData also routes lifecycle-driven removal, when an owner is destroyed, through
         * removeObserver. The listener is therefore dropped once the last observer of any kind is
         * gone.
         */
        @Override
        public void removeObserver(@NonNull Observer<? super T> observer) {
            super.removeObserver(observer);
            if (!hasObservers() && this.isRegistered) {
                this.preferences.unregisterOnSharedPreferenceChangeListener(this);
                this.isRegistered = false;
            }
        }

        @Override
        public void removeObservers(@NonNull LifecycleOwner owner) {
            super.removeObservers(owner);
            if (!hasObservers() && this.isRegistered) {
                this.preferences.unregisterOnSharedPreferenceChangeListener(this);
                this.isRegistered = false;
            }
        }

        /**
         * SharedPreferences calls this for every key in the file, so the key check filters to this
         * constant. The value is reloaded from the store, not taken from the callback, and the
         * callback runs on the main thread, which setValue requires.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            if (Preferences.this.mKey.equals(key)) {
                this.setValue(loadPreference(preferences, key, defaultValue, Preferences.this.mValueType));
            }
        }
    }
}
