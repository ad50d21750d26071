/*
 * Offers a trial or a paid upgrade from one button. A click first checks the stored verification
 * flag: unverified users get a VerificationDialog, whose onVerify callback asks AccountManager to
 * send a verification code. Verified users trigger an account sync, and after it succeeds the
 * stored flags choose between a toast for existing premium users, the purchase web page when the
 * trial has expired, and a trial request otherwise. mProgressBar is made visible before each
 * network call and hidden again in that call's callbacks, or in getTrial's callbacks on the trial
 * path.
 */
package com.zalrorex.liveboard.pages;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.domain.ErrorWrapper;
import com.zalrorex.liveboard.domain.manager.AccountManager;
import com.zalrorex.liveboard.util.AnalyticsUtils;
import com.zalrorex.liveboard.util.Preferences;

public class PremiumActivity extends AppCompatActivity implements VerificationDialog.Listener {
    /**
     * Shown while account calls run; hidden in each callback, on success or failure.
     */
    private ProgressBar mProgressBar;

    /**
     * Intent for starting this screen; getTrial reports RESULT_OK to the caller once a trial is
     * active.
     */
    public static Intent makeIntent(Context context) {
        return new Intent(context, PremiumActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);

        mProgressBar = findViewById(R.id.activity_premium_seek_bar);
        Button trialButton = findViewById(R.id.activity_premium_start_trial);
        // Read once here only to choose the button label; the click path reads the flag again
        // after syncing.
        final boolean isTrialExpired = Preferences.TRIAL_EXPIRED.get(this, false);
        if (isTrialExpired) {
            trialButton.setText(R.string.premium_activity_start_button_text_2);
        }
        trialButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsUtils.logEvent("Get premium account", "Location", "Premium Activity");

                        // Verification comes from stored preferences, with false when nothing is
                        // stored.
                        boolean isVerified = Preferences.ACCOUNT_VERIFIED.get(PremiumActivity.this, false);
                        if (isVerified) {
                            mProgressBar.setVisibility(View.VISIBLE);
                            AccountManager accountManager = new AccountManager(PremiumActivity.this);
                            // The flags below are read inside onSuccess, after the sync finishes,
                            // not from values captured earlier.
                            accountManager.syncAccountData(new AccountManager.Callback() {
                                @Override
                                public void onSuccess() {
                                    boolean canStartConference = Preferences.CAN_START_CONFERENCE.get(PremiumActivity.this, false);
                                    // A user who can already start a conference needs no upgrade,
                                    // so only a toast is shown.
                                    if (canStartConference) {
                                        mProgressBar.setVisibility(View.GONE);
                                        Toast.makeText(PremiumActivity.this, R.string.already_premium_user, Toast.LENGTH_SHORT).show();
                                    } else {
                                        boolean isTrialExpired = Preferences.TRIAL_EXPIRED.get(PremiumActivity.this, false);
                                        if (isTrialExpired) {
                                            mProgressBar.setVisibility(View.GONE);
                                            getPremium();
                                        } else {
                                            // The progress bar stays visible here; getTrial hides
                                            // it when its own request ends.
                                            getTrial();
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(ErrorWrapper error) {
                                    mProgressBar.setVisibility(View.GONE);
                                    Toast.makeText(PremiumActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            // Unverified users must verify first; the dialog reports back through
                            // onVerify.
                            VerificationDialog.newInstance().show(getSupportFragmentManager(), PremiumActivity.class.getSimpleName());
                        }

                    }
                }
        );
    }

    /**
     * Requests a trial account; on success it shows a confirmation whose OK button and any other
     * dismissal both return RESULT_OK and close the activity.
     */
    private void getTrial() {
        AccountManager accountManager = new AccountManager(PremiumActivity.this);
        accountManager.getTrialAccount(new AccountManager.Callback() {
            @Override
            public void onSuccess() {
                mProgressBar.setVisibility(View.GONE);
                // No dialog is shown once the activity is finishing, since it would have no window
                // to attach to.
                if (!isFinishing()) {
                    new AlertDialog.Builder(PremiumActivity.this)
                            .setMessage(R.string.trial_activated)
                            .setPositiveButton(R.string.dialog_positive_button_okay,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    })
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                // Covers closing the dialog without the button, such as with the
                                // back key, so the caller still gets RESULT_OK.
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            })
                            .create()
                            .show();
                }
            }

            @Override
            public void onFailure(ErrorWrapper error) {
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(PremiumActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void getPremium() {
        // The URL is https plus a host and a path from two string resources joined with no
        // separator, so any slash between them must come from the resources.
        String openUrl = "https://" + getString(R.string.base_server_url) + getString(R.string.website_purchasing_path);
        // Opens the page in whatever app handles ACTION_VIEW for that URL; this activity stays
        // open.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl)));
    }

    @Override
    public void onVerify() {
        // Called from VerificationDialog; sends a verification code and reports the result with a
        // snackbar on success or a toast on failure.
        mProgressBar.setVisibility(View.VISIBLE);
        AccountManager accountManager = new AccountManager(PremiumActivity.this);
        accountManager.sendVerificationCode(new AccountManager.Callback() {
            @Override
            public void onSuccess() {
                Snackbar.make(getWindow().getDecorView(),
                        getString(R.string.text_verification_code_sent),
                        Snackbar.LENGTH_SHORT)
                        .show();
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(ErrorWrapper error) {
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(PremiumActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
