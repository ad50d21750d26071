/*
 * Builds the general settings screen from a preference XML resource and connects its account,
 * recording, board and about entries to handlers. onAttach resolves the Listener and the
 * ProgressHandler. onCreatePreferences then binds the preference fields, attaches click and change
 * listeners, and shows or hides the account entries depending on whether a user email is stored.
 * Account actions are forwarded to the Listener, while toggles and quality choices log analytics
 * events and update summaries. Restore purchase runs through a BillingViewModel, and its task
 * updates drive the progress indicator and the result dialogs.
 */
package com.zalrorex.liveboard.pages;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.domain.manager.DrawingManager;
import com.zalrorex.liveboard.util.AnalyticsUtils;
import com.zalrorex.liveboard.util.NetworkUtil;
import com.zalrorex.liveboard.util.Preferences;
import com.zalrorex.liveboard.util.ScreenRecorder;
import com.zalrorex.liveboard.viewmodel.BillingViewModel;

/**
 * Implements SignOutDialog.Listener, whose onSignOutClick is the callback for the sign-out dialog
 * this fragment shows as a child fragment.
 */
public class GeneralSettingsFragment extends PreferenceFragmentCompat implements SignOutDialog.Listener {

    private EditTextPreference mAccountNamePreference;
    private Preference mEmailPreference;
    private Preference mChangePasswordButton;
    private Preference mSignInButton;
    private Preference mRestorePurchaseButton;
    private Preference mSignOutButton;
    private Preference mDeleteAccountButton;
    private Preference mRecordingCategory;
    private ListPreference mRecordingQualityPreference;
    private SwitchPreference mRecordAudioPreference;
    private ListPreference mAudioQualityPreference;
    private SwitchPreference mBoardRotationPreference;
    private SwitchPreference mPalmRejectionPreference;
    private SwitchPreference mPenSmoothingPreference;
    private Preference mSubscriptionPlan;
    private Preference mAboutButton;

    private ProgressHandler mProgressHandler;
    private Listener mListener;
    private BillingViewModel mBillingViewModel;
    private DrawingManager mDrawingManager;

    /**
     * Derived once in onCreatePreferences from whether a user email is stored, and cleared in
     * onSignOutClick.
     */
    private boolean mIsSignedIn;

    public static GeneralSettingsFragment newInstance() {
        return new GeneralSettingsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment fragment = getParentFragment();
        if (fragment != null) {
            mListener = (Listener)fragment;
        }else{
            mListener = (Listener)context;
        }
        mProgressHandler = (ProgressHandler)context;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_general);

        mDrawingManager = new DrawingManager(requireContext());
        // A missing key yields the null default and an empty value yields "", and
        // TextUtils.isEmpty treats both as signed out.
        mIsSignedIn = !TextUtils.isEmpty(Preferences.USER_EMAIL.get(getContext(),null));
        // Binding has to come first, because the listener setup, the recording setup and the
        // visibility calls below all dereference the bound fields.
        bindPreferences();
        initButtonsListener();
        initRecordingCategory();

        mAccountNamePreference.setVisible(mIsSignedIn);
        mEmailPreference.setVisible(mIsSignedIn);
        mChangePasswordButton.setVisible(mIsSignedIn);
        mSignInButton.setVisible(!mIsSignedIn);
        // Restore purchase needs both a signed-in user and IS_SUBSCRIPTION_FREE being true, which
        // is the default when that flag has never been stored.
        mRestorePurchaseButton.setVisible(mIsSignedIn && Preferences.IS_SUBSCRIPTION_FREE.get(requireContext(),true));
        mSubscriptionPlan.setVisible(mIsSignedIn);
        mSignOutButton.setVisible(mIsSignedIn);
        mDeleteAccountButton.setVisible(mIsSignedIn);

        // The observer is tied to this fragment's lifecycle, so the account name summary follows
        // the stored USER_NAME value for as long as the fragment is active.
        Preferences.USER_NAME.getLiveData(requireContext(),"")
                .observe(this, new Observer<String>() {
                    @Override
                    public void onChanged(String s) {
                        mAccountNamePreference.setSummary(s);
                    }
                });
        // Because the preference is not persistent, editing the name does not write the key
        // itself. The new value is handed to the Listener, and the summary changes only when the
        // observed USER_NAME value changes.
        mAccountNamePreference.setPersistent(false);
        mAccountNamePreference.setOnPreferenceChangeListener(mAccountNameChangeListener);
        mEmailPreference.setSummary(Preferences.USER_EMAIL.get(requireContext(),""));
        mSubscriptionPlan.setSummary(Preferences.SUBSCRIPTION_NAME.get(requireContext(),"Free"));

        // Wraps the whole existing title, from 0 to its length, in a dark red foreground span to
        // mark the delete action.
        Spannable dangerousTextStr = new SpannableString(mDeleteAccountButton.getTitle().toString());
        dangerousTextStr.setSpan(new ForegroundColorSpan(getResources().getColor(android.R.color.holo_red_dark)),0, dangerousTextStr.length(),0);
        mDeleteAccountButton.setTitle(dangerousTextStr);

        // The initial checked states come from stored values with per-key defaults. Summaries are
        // not set here; they are set only by the change listeners.
        mBoardRotationPreference.setChecked(Preferences.BOARD_ROTATION_ENABLED.get(getContext(),true));
        mBoardRotationPreference.setOnPreferenceChangeListener(mBoardRotationChangeListener);
        mPalmRejectionPreference.setChecked(Preferences.PALM_REJECTION_ENABLED.get(getContext(),false));
        mPalmRejectionPreference.setOnPreferenceChangeListener(mPalmRejectionChangeListener);
        mPenSmoothingPreference.setChecked(Preferences.SIMPLIFY_ACTIONS_ENABLED.get(getContext(),true));
        mPenSmoothingPreference.setOnPreferenceChangeListener(mPenSmoothingChangeListener);

    }

    private void bindPreferences() {
        mAccountNamePreference = findPreference(Preferences.USER_NAME.getKey());
        mEmailPreference = findPreference(Preferences.USER_EMAIL.getKey());
        mChangePasswordButton = findPreference(getString(R.string.pref_change_password));
        mSignInButton = findPreference(getString(R.string.pref_sign_in));
        mSubscriptionPlan = findPreference(getString(R.string.pref_subscription_plan));
        mRestorePurchaseButton = findPreference(getString(R.string.pref_restore_purchase));

        mRecordingCategory = findPreference(getString(R.string.pref_recording_options_title));
        mRecordingQualityPreference = findPreference(Preferences.RECORDING_QUALITY.getKey());
        mRecordAudioPreference = findPreference(Preferences.AUDIO_RECORD_ENABLED.getKey());
        mAudioQualityPreference = findPreference(Preferences.AUDIO_QUALITY.getKey());

        mBoardRotationPreference = findPreference(Preferences.BOARD_ROTATION_ENABLED.getKey());
        mPalmRejectionPreference = findPreference(Preferences.PALM_REJECTION_ENABLED.getKey());
        mPenSmoothingPreference = findPreference(Preferences.SIMPLIFY_ACTIONS_ENABLED.getKey());

        mAboutButton = findPreference(getString(R.string.pref_about));
        mSignOutButton = findPreference(getString(R.string.pref_sign_out));
        mDeleteAccountButton = findPreference(getString(R.string.pref_delete_account));
    }

    /**
     * Returning true accepts the edit. The name goes to the Listener as text through
     * newValue.toString().
     */
    private Preference.OnPreferenceChangeListener mAccountNameChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            AnalyticsUtils.logEvent("change_account_name_ok");
            mListener.onChangeName(newValue.toString());
            return true;
        }
    };

    /**
     * SwitchPreference reports its new state as a Boolean. This listener and the palm rejection,
     * pen smoothing and record audio listeners below follow the same pattern: log yes or no, set
     * the summary to the enabled or disabled string, and accept the change.
     */
    private Preference.OnPreferenceChangeListener mBoardRotationChangeListener = (preference, newValue) -> {
        Boolean isEnabled = (Boolean) newValue;
        AnalyticsUtils.logEvent("board_rotation_changed","enabled",isEnabled?"yes":"no");
        preference.setSummary(isEnabled ? R.string.pref_enabled :R.string.pref_disabled);
        return true;
    };

    private Preference.OnPreferenceChangeListener mPalmRejectionChangeListener = (preference, newValue) -> {
        Boolean isEnabled = (Boolean) newValue;
        AnalyticsUtils.logEvent("palm_rejection_changed","enabled",isEnabled?"yes":"no");
        preference.setSummary(isEnabled ? R.string.pref_enabled :R.string.pref_disabled);
        return true;
    };

    private Preference.OnPreferenceChangeListener mPenSmoothingChangeListener = (preference, newValue) -> {
        Boolean isEnabled = (Boolean) newValue;
        AnalyticsUtils.logEvent("pen_smoothing_changed","enabled",isEnabled?"yes":"no");
        preference.setSummary(isEnabled ? R.string.pref_enabled :R.string.pref_disabled);
        return true;
    };

    private Preference.OnPreferenceChangeListener mRecordAudioChangeListener = (preference, newValue) -> {
        Boolean isEnabled = (Boolean) newValue;
        AnalyticsUtils.logEvent("record_audio_changed","enabled",isEnabled?"yes":"no");
        preference.setSummary(isEnabled ? R.string.pref_enabled :R.string.pref_disabled);
        return true;
    };

    /**
     * Returns the result of setRecordingQualityValue. A false result rejects the choice, so the
     * list preference keeps its previous value.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private Preference.OnPreferenceChangeListener mRecordingResolutionPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            AnalyticsUtils.logEvent("change_video_quality_ok", "quality", newValue.toString());
            String value = newValue.toString();
            return setRecordingQualityValue(value);
        }
    };


    /**
     * As with the recording listener, an unsupported encoding returns false and the previously
     * stored audio quality is kept.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private Preference.OnPreferenceChangeListener mAudioQualityPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            AnalyticsUtils.logEvent("change_audio_quality_ok", "quality", newValue.toString());
            String value = newValue.toString();
            return setAudioQualityValue(value);
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        mProgressHandler = null;
        mListener = null;
    }


    private void initButtonsListener() {
        mChangePasswordButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                mListener.onChangePassword();
                return true;
            }
        });
        mDeleteAccountButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                mListener.onDeleteAccount();
                return true;
            }
        });

        mSignInButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AnalyticsUtils.logEvent("settings_sign_in_open");
                mListener.onSignIn();
                return true;
            }
        });
        mSignOutButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // The number of locally stored drawings selects the dialog argument. For example,
                // 3 local drawings give 1 and 0 drawings give 2.
                int unsyncedBoardCount = mDrawingManager.getLocalDrawings().size();
                SignOutDialog dialog = SignOutDialog.newInstance(unsyncedBoardCount>0? 1:2);
                dialog.show(getChildFragmentManager(),SignOutDialog.class.getSimpleName());
                return true;
            }
        });
        mRestorePurchaseButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // If the fragment has no context, the click is consumed without doing anything.
                Context ctx = getContext();
                if(ctx == null)
                    return true;
                AnalyticsUtils.logEvent("restore_purchase");
                if(NetworkUtil.hasConnection(ctx)) {
                    // The ViewModel is scoped to this fragment, and purchaseObs is registered
                    // against this fragment's lifecycle before the restore starts, so that the
                    // observer sees the task updates.
                    mBillingViewModel = ViewModelProviders.of(GeneralSettingsFragment.this).get(BillingViewModel.class);
                    mBillingViewModel.addObserver(GeneralSettingsFragment.this, purchaseObs);
                    mBillingViewModel.restorePurchases();
                }
                else
                    Toast.makeText(ctx,R.string.no_connection, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        mAboutButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AnalyticsUtils.logEvent("about_screen_open");
                mListener.onAboutShow();
                return true;
            }
        });


    }

    private void initRecordingCategory() {
        // The recording options are set up only on Lollipop and later, matching the @RequiresApi
        // methods they call. On older versions the whole category is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            String[] values = getResources().getStringArray(R.array.recording_quality_values);
            // The stored recording quality, or the first array value if none is stored, is run
            // through the same validation as a user choice. This sets the summary or shows the
            // unsupported warning.
            setRecordingQualityValue(Preferences.RECORDING_QUALITY.get(getContext(),values[0]));
            mRecordingQualityPreference.setOnPreferenceChangeListener(mRecordingResolutionPreferenceChangeListener);

            values = getResources().getStringArray(R.array.audio_quality_values);
            // The default audio quality is the third entry of audio_quality_values.
            setAudioQualityValue(Preferences.AUDIO_QUALITY.get(getContext(),values[2]));
            mAudioQualityPreference.setOnPreferenceChangeListener(mAudioQualityPreferenceChangeListener);

            mRecordAudioPreference.setChecked(Preferences.AUDIO_RECORD_ENABLED.get(requireContext(),true));
            mRecordAudioPreference.setOnPreferenceChangeListener(mRecordAudioChangeListener);
        } else{
            mRecordingCategory.setVisible(false);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private boolean setRecordingQualityValue(String newValue) {
        // findIndexOfValue maps the stored value to the index shared by the entries and
        // entryValues arrays, and both the resolution and the summary are read at that index.
        int index = mRecordingQualityPreference.findIndexOfValue(newValue);
        // the part after "_" in the entry value is the resolution
        String resolution = mRecordingQualityPreference.getEntryValues()[index].toString().split("_")[1];
        // For example, an entry value of q_720 splits into 720, which is parsed with
        // Integer.parseInt and checked against the display metrics. A non-numeric part would throw
        // NumberFormatException.
        if (ScreenRecorder.isResolutionSupported(getResources().getDisplayMetrics(), Integer.parseInt(resolution))) {
            mRecordingQualityPreference.setSummary(mRecordingQualityPreference.getEntries()[index]);
            return true;
        } else {
            Toast.makeText(requireContext(), R.string.warning_recording_resolution_not_supported, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private boolean setAudioQualityValue(String encoding) {
        // The encoding is checked before its index is looked up, so an unsupported value only
        // shows the warning and returns false.
        if (ScreenRecorder.isAudioQualitySupported(encoding)) {
            int index = mAudioQualityPreference.findIndexOfValue(encoding);
            mAudioQualityPreference.setSummary(mAudioQualityPreference.getEntries()[index]);
            return true;
        } else {
            Toast.makeText(requireContext(), R.string.warning_audio_quality_not_supported, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Only updates whose task code is 2 are handled, and all other tasks are ignored. Within
     * these, result 1 and result 2 both dismiss the progress indicator and show an outcome, and
     * any other result shows the progress indicator.
     */
    private Observer<BillingViewModel.Task> purchaseObs = new Observer<BillingViewModel.Task>() {
        @Override
        public void onChanged(BillingViewModel.Task task) {
            if(task.getTask() == 2) {
                if (task.getResult() == 1) {
                    mProgressHandler.dismissProgress();
                    new AlertDialog.Builder(requireContext())
                            .setTitle(R.string.restore_purchase_title)
                            .setMessage(R.string.restore_purchase_succeeded_message)
                            .setPositiveButton(R.string.ok,null)
                            .create().show();
                    // After a successful restore the stored subscription flag is checked again.
                    // The restore entry is hidden once the flag is false, and the plan summary is
                    // refreshed from the stored subscription name.
                    if(!Preferences.IS_SUBSCRIPTION_FREE.get(requireContext(),true))
                        mRestorePurchaseButton.setVisible(false);
                    mSubscriptionPlan.setSummary(Preferences.SUBSCRIPTION_NAME.get(requireContext(),"Free"));
                } else if (task.getResult() == 2) {
                    mProgressHandler.dismissProgress();

                    // getErrorMsgRes returns a boxed Integer, so it is checked for null before
                    // being compared, because unboxing null would throw. A matching resource id
                    // gets the explanatory dialog, and any other error gets a generic toast.
                    if(task.getErrorMsgRes() != null && task.getErrorMsgRes() == R.string.error_no_item_purchased)
                        new AlertDialog.Builder(requireContext())
                                .setTitle(R.string.error_no_item_purchased)
                                .setMessage(R.string.message_restore_error)
                                .setPositiveButton(R.string.ok,null)
                                .create().show();

                    else
                        Toast.makeText(requireContext(),R.string.error_unknown, Toast.LENGTH_LONG).show();
                } else {
                    mProgressHandler.showProgress();
                }
            }
        }
    };

    @Override
    public void onSignOutClick() {
        // Marks the user as signed out locally before delegating the actual sign-out to the
        // Listener.
        mIsSignedIn = false;
        mListener.onSignOut();
    }

    /**
     * Implemented by the parent fragment or the host activity, as resolved in onAttach. It
     * receives every account action and the about request.
     */
    public interface Listener{
        void onChangePassword();
        void onDeleteAccount();
        void onChangeName(String newName);
        void onSignOut();
        void onSignIn();
        void onAboutShow();
    }
}
