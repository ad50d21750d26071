/*
 * Runs the sign-in screen around SignInFragment, offering Google sign-in, a password reset page
 * and sign-in by code from a deep link. Requests go to the shared AccountTaskExecutor, and its
 * task updates come back through mAccountObs. That observer toggles a non-cancelable progress
 * dialog and, on success, either returns to the caller, opens MainActivity or joins a session.
 * When launched through makeReturnIntent, success ends with RESULT_OK and the launching intent
 * instead of opening MainActivity. Pending terms are shown after a type 2 success, and dismissing
 * that dialog continues the flow.
 */
package com.zalrorex.liveboard.pages;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.domain.AccountTaskExecutor;
import com.zalrorex.liveboard.pages.activities.MainActivity;
import com.zalrorex.liveboard.pages.dialogs.TermsAndConditionsDialog;
import com.zalrorex.liveboard.persistence.AccountPreferences;
import com.zalrorex.liveboard.util.IntentUtils;
import com.zalrorex.liveboard.util.LogUtils;
import com.zalrorex.liveboard.util.NetworkUtil;

import java.io.Serializable;
import java.util.Objects;

public class SignInActivity extends AppCompatActivity implements SignInFragment.Listener, WhatsNewDialog.Listener,
        TermsAndConditionsDialog.Listener {

    /**
     * Matched in onActivityResult to pick out the Google sign-in result.
     */
    public static final int REQUEST_GOOGLE_SIGN_IN = 200;

    public static final String EXTRA_OPEN_SIGN_UP = "extra.open_sign_up";
    public static final String EXTRA_RETURN = "extra.return";
    public static final String EXTRA_RETURN_DATA = "extra.return_data";

    private AccountTaskExecutor mAccountTaskExecutor;
    private GoogleSignInClient mGoogleSignInClient;

    private Dialog mProgressDialog;

    public static Intent makeIntent(Context context) {
        return new Intent(context, SignInActivity.class);
    }

    /**
     * The data rides in EXTRA_RETURN_DATA; retrieveResult hands back the whole launching intent,
     * so the caller reads the data from the result.
     */
    public static Intent makeReturnIntent(Context context, Serializable data) {
        Intent intent = SignInActivity.makeIntent(context);
        intent.putExtra(EXTRA_RETURN, true);
        intent.putExtra(EXTRA_RETURN_DATA, data);
        return intent;
    }

    public static Intent makeSignUpIntent(Context context) {
        Intent intent = SignInActivity.makeIntent(context);
        intent.putExtra(SignInActivity.EXTRA_OPEN_SIGN_UP, true);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtils.log("activity onCreate", SignInActivity.class);

        // The screen is locked to portrait only on configurations where this resource is true.
        if (getResources().getBoolean(R.bool.portrait_only))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_sign_in);

        mAccountTaskExecutor = AccountTaskExecutor.getInstance(getApplication());
        mAccountTaskExecutor.addObserver(this, mAccountObs, 16);

        // Not cancelable, so the user cannot close it mid-task; only hideProgress dismisses it.
        mProgressDialog = new ProgressDialog(this, R.style.TransparentDialog);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);

        // The server auth code is requested with forceCodeForRefreshToken true, and
        // handleSignInResult forwards it to the executor.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(getString(R.string.server_client_id), true)
                .requestScopes(new Scope("openid"), new Scope("profile"), new Scope("email"))
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, and replacing it would reset it.
        if (savedInstanceState == null) {
            boolean openSignUp = getIntent().getBooleanExtra(EXTRA_OPEN_SIGN_UP, false);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, SignInFragment.newInstance(openSignUp))
                    .commit();
        }

        if (WhatsNewDialog.hasMessageToShow(this))
            WhatsNewDialog.newInstance().show(getSupportFragmentManager(), WhatsNewDialog.class.getSimpleName());

        // Runs on every creation and checks the launching intent for a sign-in deep link.
        handleIntent();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.log("activity onStart", SignInActivity.class);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.log("activity onStop", SignInActivity.class);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker is ignored; any other result, including a failure, is parsed so
        // errors reach the toast in handleSignInResult.
        if (requestCode == REQUEST_GOOGLE_SIGN_IN && resultCode != RESULT_CANCELED) {
            LogUtils.log("trying to handle google sign in result", SignInActivity.class);
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    @Override
    public void onSignInWithGoogle() {
        if (hasConnectionOrShowMsg())
            signInWithGoogle();
    }

    @Override
    public void onForgotPassword() {
        // Added to the back stack so Back returns to the sign-in fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, ResetPasswordFragment.newInstance())
                .addToBackStack(ResetPasswordFragment.class.getSimpleName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .commit();
    }

    @Override
    public void onTermsAndConditionsDialogDismissed() {
        // Sign-in already succeeded when this dialog was shown, so the flow continues to the
        // return or main screen.
        retrieveResult();
    }

    @Override
    public void onWhatsNewDialogDismissed() {

    }

    private boolean checkAndShowTermsAndConditionsDialog() {
        AccountPreferences preferences = AccountPreferences.Companion.current(this);
        // The terms dialog is shown only when there is a current account with documents to accept
        // for this context.
        if (preferences != null && preferences.getDocsToAccept().get(this) != null) {
            TermsAndConditionsDialog termsAndConditionsDialog = TermsAndConditionsDialog.Companion.newInstance();
            termsAndConditionsDialog.show(getSupportFragmentManager(), TermsAndConditionsDialog.class.getSimpleName());
            return true;
        }
        return false;
    }

    private void handleIntent() {
        Intent intent = getIntent();
        if (intent != null) {

            String action = intent.getAction();
            Uri data = intent.getData();

            // The link needs exactly three path segments; for /x/y/z, "y" is the value checked and
            // "z" is the code passed to signInByCode.
            if (Objects.equals(action, Intent.ACTION_VIEW) && data != null && data.getPathSegments().size() == 3) {
                final String pathToCheckOne = data.getPathSegments().get(1);
                mAccountTaskExecutor.signInByCode(data.getLastPathSegment(), pathToCheckOne);
            }
        }
    }

    private void retrieveResult() {
        // Return mode from makeReturnIntent: the caller gets the launching intent back with
        // RESULT_OK instead of MainActivity opening.
        if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_RETURN, false)) {
            setResult(RESULT_OK, getIntent());
            finish();
        } else
            startMainActivity();
    }

    private void startMainActivity() {
        // When a launching intent exists, MainActivity gets an intent built from it through
        // IntentUtils.copyIntentData.
        Intent intent = getIntent() != null
                ? IntentUtils.copyIntentData(getIntent(), this, MainActivity.class)
                : new Intent(this, MainActivity.class);

        startActivity(intent);
        finish();
    }

    private void signInWithGoogle() {
        // Signing out of the Google client first makes the account picker appear instead of
        // reusing the last account; the picker starts only once sign-out completes.
        mGoogleSignInClient.signOut().addOnCompleteListener(this, task -> {
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, REQUEST_GOOGLE_SIGN_IN);
        });
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException for a failed task, which is caught below.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String serverAuthCode = account.getServerAuthCode();

            // Without a server auth code there is nothing to send to the executor, so this is
            // reported as a failed sign-in.
            if (serverAuthCode == null) {
                LogUtils.logException(new IllegalArgumentException("ServerAuthCode not found"));
                Toast.makeText(this, "Google sign in failed", Toast.LENGTH_SHORT).show();
                return;
            }

            mAccountTaskExecutor.signInWithGoogle(serverAuthCode);
        } catch (ApiException e) {
            LogUtils.logException(e);
            Toast.makeText(this, "Google sign in failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The isShowing guards let repeated loading or finished updates arrive without showing or
     * dismissing twice.
     */
    private void showProgress() {
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    private void hideProgress() {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private boolean hasConnectionOrShowMsg() {
        boolean hasConnection = NetworkUtil.hasConnection(this);

        if (!hasConnection) {
            Snackbar.make(findViewById(android.R.id.content), R.string.error_no_connection, Snackbar.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }


    // Task results: 0 = loading, 1 = success, 2 = error
    private final Observer<AccountTaskExecutor.Task> mAccountObs = new Observer<AccountTaskExecutor.Task>() {
        @Override
        public void onChanged(AccountTaskExecutor.Task task) {
            // Task types: 3 on success opens a join-session intent, 2 checks for pending terms, 1
            // and 4 finish directly, and 5 shows a message. Within each type, result 0 shows
            // progress and results 1 and 2 hide it; any other task type is ignored.
            if (task.getTask() == 3) {
                if (task.getResult() == 1) {
                    hideProgress();
                    // returnData is cast to String and passed to makeJoinSessionIntent, and this
                    // activity finishes so Back does not return to sign-in.
                    Intent intent = MainActivity.Companion.makeJoinSessionIntent(SignInActivity.this, (String) task.getReturnData(), true);
                    startActivity(intent);
                    finish();
                } else if (task.getResult() == 2) {
                    hideProgress();
                    if (task.getErrorMsgRes() != null)
                        Toast.makeText(SignInActivity.this, task.getErrorMsgRes(), Toast.LENGTH_SHORT).show();
                } else if (task.getResult() == 0) {
                    showProgress();
                }
                return;
            } else if (task.getTask() == 2) {
                if (task.getResult() == 1) {
                    hideProgress();
                    // If the terms dialog was shown, the flow resumes from
                    // onTermsAndConditionsDialogDismissed instead.
                    if (checkAndShowTermsAndConditionsDialog())
                        return;
                    retrieveResult();
                } else if (task.getResult() == 2) {
                    hideProgress();
                    if (task.getErrorMsgRes() != null)
                        Toast.makeText(SignInActivity.this, task.getErrorMsgRes(), Toast.LENGTH_SHORT).show();
                } else if (task.getResult() == 0) {
                    showProgress();
                }
                return;
            }

            if (task.getTask() == 1 || task.getTask() == 4) {
                if (task.getResult() == 1) {
                    hideProgress();
                    retrieveResult();
                } else if (task.getResult() == 2) {
                    // For task types 1 and 4, an error only hides progress and shows no message.
                    hideProgress();
                } else if (task.getResult() == 0) {
                    showProgress();
                }
                return;
            }

            if (task.getTask() == 5) {
                if (task.getResult() == 1) {
                    hideProgress();
                    // A type 5 success uses getData, cast to String, as the toast text.
                    Toast.makeText(SignInActivity.this, (String) task.getData(), Toast.LENGTH_SHORT).show();
                } else if (task.getResult() == 2) {
                    hideProgress();
                    if (task.getErrorMsgRes() != null)
                        Toast.makeText(SignInActivity.this, task.getErrorMsgRes(), Toast.LENGTH_SHORT).show();
                } else if (task.getResult() == 0) {
                    showProgress();
                }
                return;
            }
        }
    };
}
