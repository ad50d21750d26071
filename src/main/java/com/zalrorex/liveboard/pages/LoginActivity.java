/*
 * Signs the user in with a username and license key checked against a Firebase Realtime Database.
 * Editor actions and the login button first make sure both fields are filled. login() then reads
 * license/<username> once and rejects an expired license, one already in use, or a key that does
 * not match. Otherwise it marks the license as in use, reads users/<username>, stores the account
 * details in Preferences and opens MainActivity. mLoginErrorShown keeps the error label visible
 * across recreation through the saved instance state.
 */
package com.zalrorex.liveboard.pages;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.network.data.ArmboardUserData;
import com.zalrorex.liveboard.util.NetworkUtil;
import com.zalrorex.liveboard.util.Preferences;

public class LoginActivity extends AppCompatActivity  {
    private TextInputEditText mUsernameEditText;
    private TextInputEditText mLicenseKeyEditText;
    private TextInputLayout mUsernameInputLayout;
    private TextInputLayout mLicenseKeyInputLayout;
    private TextView mLoginErrorTextView;
    /**
     * Becomes true once any login error is shown; it is saved in onSaveInstanceState and restored
     * in onCreate.
     */
    private boolean mLoginErrorShown;

    /**
     * A no-op TextWatcher, so the anonymous listeners below only need to override onTextChanged.
     */
    private class TextWatcherAdapter implements TextWatcher
    {

        public void afterTextChanged(Editable editable) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_by_license);
        mUsernameEditText = findViewById(R.id.username_edit_text);
        mLicenseKeyEditText = findViewById(R.id.license_key_edit_text);
        mUsernameInputLayout = findViewById(R.id.username_input_layout);
        mLicenseKeyInputLayout = findViewById(R.id.license_key_input_layout);
        mLoginErrorTextView = findViewById(R.id.login_failed_error_text_view);
        // Only the label's visibility is restored, not which error message was set on it.
        if (savedInstanceState != null) {
            mLoginErrorShown = savedInstanceState.getBoolean("loginErrorShown");
        }
        if (mLoginErrorShown) {
            mLoginErrorTextView.setVisibility(View.VISIBLE);
        }
        mUsernameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On Next with an empty username, the error is set and returning true consumes the
                // action, so focus stays in this field.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (TextUtils.isEmpty(mUsernameEditText.getText())) {
                        mUsernameInputLayout.setError(getString(R.string.username_empty_error));
                        return true;
                    }
                }
                return false;
            }
        });
        mUsernameEditText.addTextChangedListener(new LoginActivity.TextWatcherAdapter() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the username error as soon as the user types.
                if (mUsernameInputLayout.isErrorEnabled()) {
                    mUsernameInputLayout.setError(null);
                }
            }
        });
        mLicenseKeyEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On Done, the key is checked before the username; when both are filled, login()
                // runs and false is returned so the default Done handling still happens.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (TextUtils.isEmpty(mLicenseKeyEditText.getText())) {
                        mLicenseKeyInputLayout.setError(getString(R.string.license_key_error));
                        return true;
                    } else if (TextUtils.isEmpty(mUsernameEditText.getText())) {
                        mUsernameInputLayout.setError(getString(R.string.username_empty_error));
                        mUsernameEditText.requestFocus();
                        return  true;
                    }
                    login();
                }
                return false;
            }
        });
        mLicenseKeyEditText.addTextChangedListener(new LoginActivity.TextWatcherAdapter() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mLicenseKeyInputLayout.isErrorEnabled()) {
                    mLicenseKeyInputLayout.setError(null);
                }
            }
        });
        ((Button) findViewById(R.id.license_login_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button checks in the opposite order to the Done handler, username before
                // key, and moves focus to the first empty field.
                if (TextUtils.isEmpty(mUsernameEditText.getText())) {
                    mUsernameInputLayout.setError(getString(R.string.username_empty_error));
                    mUsernameEditText.requestFocus();
                    return;
                } else if (TextUtils.isEmpty(mLicenseKeyEditText.getText())) {
                    mLicenseKeyInputLayout.setError(getString(R.string.license_key_error));
                    mLicenseKeyEditText.requestFocus();
                    return;
                }
                login();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("loginErrorShown", mLoginErrorShown);
    }

    private void login() {
        // The offline check comes before the progress dialog is created, so going offline never
        // opens that dialog.
        NetworkUtil.NetworkType networkType = NetworkUtil.getConnectivityStatus(this);
        if (networkType == NetworkUtil.NetworkType.NOT_CONNECTED) {
            Snackbar.make(findViewById(android.R.id.content),
                    R.string.no_internet_connection_message, Snackbar.LENGTH_SHORT)
                    .show();
            return;
        }

        final Dialog progressDialog = new ProgressDialog(this, R.style.MaterialLoadingDialog);
        progressDialog.show();
        // Kept as finals for the asynchronous callbacks; the username is the child key under both
        // the license node and the users node.
        final String username = mUsernameEditText.getText().toString();
        final String inputtedLicenseKey = mLicenseKeyEditText.getText().toString();
        // A one-time read of license/<username>; Firebase delivers the callback on the main
        // thread, so views are updated directly.
        FirebaseDatabase.getInstance().getReference("license")
                .child(username)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
                        progressDialog.hide();
                        if (dataSnapshot.exists()) {
                            // expirationDate is compared as epoch milliseconds against the device
                            // clock; e.g. a current time 1000 ms past that value shows
                            // license_expired.
                            final long expirationTimeMillis = dataSnapshot.child("expirationDate").getValue(Long.class);
                            if (System.currentTimeMillis() > expirationTimeMillis) {
                                mLoginErrorTextView.setText(R.string.license_expired);
                                mLoginErrorTextView.setVisibility(View.VISIBLE);
                                mLoginErrorShown = true;
                                return;
                            }
                            // A license already flagged inUse is refused before the key is
                            // compared.
                            if (dataSnapshot.child("inUse").getValue(Boolean.class)) {
                                mLoginErrorTextView.setText(R.string.license_in_use);
                                mLoginErrorTextView.setVisibility(View.VISIBLE);
                                mLoginErrorShown = true;
                                return;
                            }
                            String licenseKey = dataSnapshot.child("licenseKey").getValue(String.class);
                            // TextUtils.equals treats two nulls as equal and a null against a
                            // non-null as different.
                            if (TextUtils.equals(licenseKey, inputtedLicenseKey)) {
                                // Marks the license as in use before the profile is read, so any
                                // later attempt with the same username stops at the inUse check
                                // above.
                                dataSnapshot.getRef().child("inUse").setValue(true);
                                FirebaseDatabase.getInstance().getReference("users")
                                        .child(username).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot userInfoDataSnapshot) {
                                        // If the users node has no profile, nothing is stored and
                                        // the login screen stays open, with the progress dialog
                                        // already hidden.
                                        if (userInfoDataSnapshot.exists()) {
                                            ArmboardUserData userData = userInfoDataSnapshot.getValue(ArmboardUserData.class);
                                            Preferences.ACCOUNT_EXPIRATION_TIME_MILLIS.set(LoginActivity.this, expirationTimeMillis);
                                            Preferences.ACCOUNT_ACTIVATED.set(LoginActivity.this, true);
                                            Preferences.USER_ID.set(LoginActivity.this, username);
                                            // The display name is the first and last names joined
                                            // by one space.
                                            Preferences.USER_NAME.set(LoginActivity.this, userData.getFirstName() + " " + userData.getLastName());
                                            // Stores the enum constant's name, TEACHER or STUDENT,
                                            // chosen by isTeacher.
                                            Preferences.USER_STATUS.set(LoginActivity.this, (userData.isTeacher() ? MainActivity.UserStatus.TEACHER : MainActivity.UserStatus.STUDENT).name());
                                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                            startActivity(intent);
                                            // Finishing removes the login screen, so Back from
                                            // MainActivity does not return here.
                                            finish();
                                        }
                                    }
                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                    }
                                });
                                // Skips the mismatch message below; the result now depends on the
                                // users read.
                                return;
                            }
                        }
                        // Reached when no license exists for the username or when the key does not
                        // match; both cases show the same message.
                        mLoginErrorTextView.setText(R.string.username_or_activation_key_doesnt_match);
                        mLoginErrorTextView.setVisibility(View.VISIBLE);
                        mLoginErrorShown = true;
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        // On a cancelled read, the label is shown with whatever text it last had.
                        progressDialog.hide();
                        mLoginErrorTextView.setVisibility(View.VISIBLE);
                        mLoginErrorShown = true;
                    }
                });
    }
}
