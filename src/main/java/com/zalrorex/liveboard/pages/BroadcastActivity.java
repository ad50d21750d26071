/*
 * Abstract base for activities that share Google sign-in setup, a blocking progress dialog and
 * analytics session tracking. onCreate builds a GoogleApiClient managed by this activity that
 * requests a server auth code plus the openid, profile and email scopes, and it also builds the
 * non-cancelable dialog behind showProgress and dismissProgress. onStart and onStop open and close
 * an analytics session, and helper methods show an update prompt that links to the store and start
 * SignInActivity for a result under REQUEST_SIGN_IN.
 */
package com.zalrorex.liveboard.pages;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.material.snackbar.Snackbar;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.persistence.GeneralPreferences;
import com.zalrorex.liveboard.util.AnalyticsUtils;

import java.io.Serializable;

/**
 * OnConnectionFailedListener receives failures from the auto-managed client, and ProgressHandler
 * exposes the shared progress dialog.
 */
public abstract class BroadcastActivity extends AppCompatActivity
        implements GoogleApiClient.OnConnectionFailedListener, ProgressHandler {

    protected static final int REQUEST_SIGN_IN = 40;
    protected static final int REQUEST_START_BOARD = 100;

    /**
     * enableAutoManage ties this client's connect and disconnect to the activity lifecycle and
     * sends unresolved failures to onConnectionFailed.
     */
    protected GoogleApiClient mGoogleApiClient;

    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(getString(R.string.server_client_id), true)
                .requestScopes(new Scope("openid"), new Scope("profile"), new Scope("email"))
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // Non-cancelable, so Back does not close it; only dismissProgress does.
        mProgressDialog = new ProgressDialog(this, R.style.TransparentDialog);
        mProgressDialog.setCancelable(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A session opens on every start and closes in onStop, so each visible period is tracked
        // separately.
        AnalyticsUtils.onStartSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsUtils.onEndSession(this);
    }

    @Override
    public void showProgress() {
        mProgressDialog.show();
    }

    @Override
    public void dismissProgress() {
        // Skips the dismiss once the activity is finishing or destroyed, when the dialog's window
        // may already be gone and dismissing could throw.
        if (!isFinishing() && !isDestroyed()) {
            mProgressDialog.dismiss();
        }
    }

    public void showApiVersionMessageDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.update_api_dialog_title)
                .setMessage(R.string.update_api_dialog_msg_new_api)
                .setPositiveButton(R.string.button_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the store URL from resources with ACTION_VIEW; the "not now"
                        // button just closes the dialog.
                        String url = BroadcastActivity.this.getString(R.string.play_store_url);
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        BroadcastActivity.this.startActivity(i);
                    }
                })
                .setNegativeButton(R.string.not_now, null)
                .setIcon(R.drawable.ic_warning)
                .show();
    }

    public void makeCreateAccountRequest(Serializable returnTo) {
        // The returnTo value is handed to SignInActivity, and the result comes back through
        // onActivityResult with REQUEST_SIGN_IN.
        Intent intent = SignInActivity.makeReturnIntent(this, returnTo);
        startActivityForResult(intent, REQUEST_SIGN_IN);
    }

    protected boolean isSignedIn() {
        // A user counts as signed in when a current account is stored in general preferences.
        return GeneralPreferences.INSTANCE.getCURRENT_ACCOUNT().get(this) != null;
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only network errors produce a visible message; other connection failures are ignored
        // here.
        if (connectionResult.getErrorCode() == ConnectionResult.NETWORK_ERROR) {
            // Could not connect to Google Play Services
            Snackbar.make(findViewById(android.R.id.content),
                    R.string.error_connection_failed, Snackbar.LENGTH_SHORT).show();
        }
    }
}
