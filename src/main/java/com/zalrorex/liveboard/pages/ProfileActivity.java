/*
 * Edits the user's first and last name and profile picture. The names are stored in Preferences
 * and the picture is stored as a PNG in the profile directory. With the fill-profile extra, the
 * action bar is hidden, a start button saves and opens GalleryActivity, and back closes the task.
 * Otherwise the menu save item sets a result with the full name and an image-changed flag and then
 * finishes, and back asks before discarding edits. A new picture from the camera (request 1) or
 * the gallery (request 0) is only previewed in the ImageView at first. When the user saves,
 * SaveProfileImageAsyncTask writes the bitmap shown there, and two flags decide whether that write
 * happens and what is reported.
 */
package com.zalrorex.liveboard.pages;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.media.ExifInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.util.FileUtility;
import com.zalrorex.liveboard.util.IOUtils;
import com.zalrorex.liveboard.util.IntentUtils;
import com.zalrorex.liveboard.util.Preferences;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Boolean intent extra that selects the first-fill mode; it is false when absent.
     */
    public static final String EXTRA_FILL_PROFILE_PAGE = "fillProfilePage";
    public static final String RESULT_USERNAME = "username";
    public static final String RESULT_PROFILE_IMAGE_CHANGED = "profileImageChanged";
    /**
     * The file name this class reads and deletes in the profile directory; storeImage receives
     * PROFILE_IMAGE_FILE_NAME instead, and the two must end up naming the same file.
     */
    public static final String PROFILE_IMAGE_FILE_PATH = "profile.png";
    public static final String PROFILE_IMAGE_FILE_NAME = "profile";

    private EditText mFirstNameEditText;
    private EditText mLastNameEditText;
    private TextInputLayout mFirstNameInputLayout;
    private TextInputLayout mLastNameInputLayout;
    private ImageView mProfileImage;
    /**
     * Pixel size used for both width and height of every image load, so pictures are
     * center-cropped to a square.
     */
    private int mProfileImageSize;
    private boolean mFillProfilePage;
    /**
     * Set by any picture pick or removal; it drives the discard prompt and the
     * RESULT_PROFILE_IMAGE_CHANGED extra.
     */
    private boolean mProfileImageChanged;
    /**
     * True only while the previewed picture still has to be written to disk; removal resets it so
     * an earlier pick is not saved.
     */
    private boolean mProfileImageSaveNeeded;
    /**
     * Shared by both async tasks and not cancelable, so the screen is blocked while files are
     * written or deleted.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView so the layout is inflated into a fullscreen window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_profile);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        mFillProfilePage = getIntent().getBooleanExtra(EXTRA_FILL_PROFILE_PAGE, false);

        mFirstNameEditText = (EditText) findViewById(R.id.profile_first_name);
        mLastNameEditText = (EditText) findViewById(R.id.profile_last_name);

        mFirstNameInputLayout =
                (TextInputLayout) findViewById(R.id.profile_first_name_input_layout);
        mLastNameInputLayout = (TextInputLayout) findViewById(R.id.profile_last_name_input_layout);


        // In first-fill mode there is no up navigation; the start button is the only way forward.
        if (mFillProfilePage) {
            actionBar.hide();
            View startButton = findViewById(R.id.profile_start_button);
            startButton.setVisibility(View.VISIBLE);
            startButton.setOnClickListener(this);
        }

        // Prefills the fields with the stored names, defaulting to an empty string, and puts the
        // cursor at the end of each.
        String firstName = Preferences.USER_NAME.get(this, "");
        String lastName = Preferences.USER_LAST_NAME.get(this, "");

        mFirstNameEditText.setText(firstName);
        mFirstNameEditText.setSelection(firstName.length());
        mLastNameEditText.setText(lastName);
        mLastNameEditText.setSelection(lastName.length());

        mFirstNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The check runs only on the Next action. Returning true consumes the action, so
                // focus stays on an empty first name field and an error is shown.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    String inputText = mFirstNameEditText.getText().toString();

                    if (TextUtils.isEmpty(inputText)) {
                        mFirstNameInputLayout.setError(getString(R.string.error_invalid_first_name));
                        return true;
                    }
                }
                return false;
            }
        });

        mFirstNameEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears a shown error, so it does not linger once the user starts
                // typing.
                if (mFirstNameInputLayout.isErrorEnabled())
                    mFirstNameInputLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mLastNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same check for the last name on the Go action; an empty last name is still
                // accepted by the save methods.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    String inputText = mLastNameEditText.getText().toString();

                    if (TextUtils.isEmpty(inputText)) {
                        mLastNameInputLayout.setError(getString(R.string.error_invalid_last_name));
                        return true;
                    }
                }
                return false;
            }
        });

        mLastNameEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mLastNameInputLayout.isErrorEnabled())
                    mLastNameInputLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mProfileImageSize = getResources().getDimensionPixelOffset(R.dimen.profile_image_size);
        mProfileImage = (ImageView) findViewById(R.id.profile_image);


        ImageView openCameraButton = (ImageView) findViewById(R.id.profile_image_camera);
        ImageView openGalleryButton = (ImageView) findViewById(R.id.profile_image_gallery);
        ImageView deleteImageButton = (ImageView) findViewById(R.id.profile_image_remove);


        openCameraButton.setOnClickListener(this);
        openGalleryButton.setOnClickListener(this);
        deleteImageButton.setOnClickListener(this);

        // Shows the saved picture if the file exists, or the bundled default picture otherwise.
        File file = new File(FileUtility.getInstance().getRootDir(FileUtility.FilePathType
                .PROFILE), PROFILE_IMAGE_FILE_PATH);

        if (file.exists()) {
            Uri uri = Uri.fromFile(file);
            loadImage(uri);
        } else {
            loadImage(R.drawable.default_profile_image);
        }

        mProgressDialog = new ProgressDialog(this, R.style.TransparentDialog);
        mProgressDialog.setCancelable(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation goes through the same discard check as the back key.
                onBackPressed();
                break;
            case R.id.save_profile_changes:
                saveChangesAndFinish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // finishAffinity closes this activity and the ones below it with the same affinity, so a
        // first-time user cannot leave without filling the profile.
        if (mFillProfilePage) {
            ActivityCompat.finishAffinity(this);
        } else {
            String firstName = Preferences.USER_NAME.get(this, "");
            String lastName = Preferences.USER_LAST_NAME.get(this, "");

            // Compares the untrimmed field text with the stored, trimmed names. For example,
            // stored "Ann" and a field holding "Ann " count as a change and show the prompt.
            if (mProfileImageChanged
                    || !TextUtils.equals(firstName, mFirstNameEditText.getText().toString())
                    || !TextUtils.equals(lastName, mLastNameEditText.getText().toString()))
                new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_title_discard_changes)
                        .setNegativeButton(R.string.dialog_button_cancel, null)
                        .setPositiveButton(R.string.dialog_button_discard, new
                                DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Calls the superclass directly so confirming does not run
                                        // this override and prompt again.
                                        ProfileActivity.super.onBackPressed();
                                    }
                                })
                        .show();
            else
                super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Gallery result: the returned content Uri is previewed directly and marked for
            // saving.
            case 0:
                if (resultCode == RESULT_OK) {
                    loadImage(data.getData());
                    mProfileImageChanged = true;
                    mProfileImageSaveNeeded = true;
                }
                break;
            case 1:
                // Camera result: the camera wrote to the profile file URI passed in onClick, so
                // the same file is reloaded through FileProvider with its EXIF rotation applied.
                if (resultCode == RESULT_OK) {
                    FileUtility.FilePathType filePathType = FileUtility.FilePathType.PROFILE;
                    File rootDir = FileUtility.getInstance().getRootDir(filePathType);

                    if (rootDir.isDirectory()) {
                        String fileName = "profile";
                        File file = new File(rootDir, fileName + ".png");
                        Uri uri = FileProvider.getUriForFile(ProfileActivity.this, "com.zalrorex.liveboard.fileProvider", file);
                        loadProfileImageInCorrectOrientation(uri);
                        mProfileImageChanged = true;
                        mProfileImageSaveNeeded = true;
                    }
                }
            default:
                break;
        }
    }

    /**
     * NO_CACHE makes Picasso skip its memory cache, so a file rewritten under the same Uri is read
     * again and not served stale.
     */
    private void loadImage(Uri uri) {
        Picasso.with(this)
                .load(uri)
                .resize(mProfileImageSize, mProfileImageSize)
                .centerCrop()
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(mProfileImage);
    }

    private void loadImage(int resourceId) {
        Picasso.with(this)
                .load(resourceId)
                .resize(mProfileImageSize, mProfileImageSize)
                .centerCrop()
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(mProfileImage);
    }

    /**
     * Opens the image once only to read its EXIF orientation, then lets Picasso load the Uri again
     * with that rotation. An IOException falls back to the default picture, and the stream is
     * closed in every case.
     */
    private void loadProfileImageInCorrectOrientation(Uri profileImageUri) {

        InputStream profileImageInputStream = null;
        try {
            profileImageInputStream = getContentResolver().openInputStream(profileImageUri);
            if (profileImageInputStream != null) {
                ExifInterface ei = new ExifInterface(profileImageInputStream);
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);

                float rotateToAngle;

                // Only the plain 90, 180 and 270 degree tags rotate. Normal, missing and mirrored
                // values all map to 0, so for example ORIENTATION_ROTATE_90 gives a 90 degree
                // rotation.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotateToAngle = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotateToAngle = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotateToAngle = 270;
                        break;
                    default:
                        rotateToAngle = 0;
                        break;
                }

                Picasso.with(this)
                        .load(profileImageUri)
                        .resize(mProfileImageSize, mProfileImageSize)
                        .rotate(rotateToAngle)
                        .centerCrop()
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(mProfileImage);
            }
        } catch (IOException ex) {
            loadImage(R.drawable.default_profile_image);
        } finally {
            IOUtils.close(profileImageInputStream);
        }

    }

    /**
     * Only the first name is required. Both names are trimmed before storing, and a random UUID
     * user id is created the first time any profile is saved.
     */
    private void saveChangesAndFinish() {
        if (TextUtils.isEmpty(mFirstNameEditText.getText())) {
            mFirstNameInputLayout.setError(getString(R.string.error_invalid_first_name));
        } else {
            Preferences.USER_NAME.set(this, mFirstNameEditText.getText().toString().trim());
            Preferences.USER_LAST_NAME.set(this, mLastNameEditText.getText().toString().trim());

            String userId = Preferences.USER_ID.get(ProfileActivity.this, null);

            if (userId == null) {
                userId = UUID.randomUUID().toString();
                Preferences.USER_ID.set(ProfileActivity.this, userId);
            }

            // The result carries the full name built from Preferences and whether the picture
            // changed, for the activity that started this one.
            final Intent resultIntent = new Intent();
            String username = Preferences.getUserFullName(this, "");
            resultIntent.putExtra(RESULT_USERNAME, username);
            resultIntent.putExtra(RESULT_PROFILE_IMAGE_CHANGED, mProfileImageChanged);
            setResult(RESULT_OK, resultIntent);

            // finish waits for the image task to complete so the file exists before the caller
            // reacts to the result. The overridden onPostExecute calls super, which dismisses the
            // dialog.
            if (mProfileImageSaveNeeded) {
                new SaveProfileImageAsyncTask() {
                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        finish();
                    }
                }.execute();
            } else {
                finish();
            }

        }
    }

    /**
     * First-fill path: it applies the same name validation and storage but sets no result and
     * creates no user id, then opens GalleryActivity once any pending picture is written.
     */
    private void saveChangesAndContinue() {
        if (TextUtils.isEmpty(mFirstNameEditText.getText())) {
            mFirstNameInputLayout.setError(getString(R.string.error_invalid_first_name));
        } else {
            Preferences.USER_NAME.set(this, mFirstNameEditText.getText().toString().trim());
            Preferences.USER_LAST_NAME.set(this, mLastNameEditText.getText().toString().trim());

            final Intent intent = new Intent(this, GalleryActivity.class);

            if (mProfileImageSaveNeeded) {
                new SaveProfileImageAsyncTask() {
                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        startActivity(intent);
                    }
                }.execute();
            } else {
                startActivity(intent);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The camera is given a FileProvider URI for profile.png in the profile directory, so
            // it writes straight to the file that the request-1 result reloads.
            case R.id.profile_image_camera:
                FileUtility.FilePathType filePathType = FileUtility.FilePathType.PROFILE;
                File rootDir = FileUtility.getInstance().getRootDir(filePathType);

                String fileName = "profile";
                File file = new File(rootDir, fileName + ".png");
                Uri uri = FileProvider.getUriForFile(ProfileActivity.this, "com.zalrorex.liveboard.fileProvider", file);

                Intent chooserCameraIntent = IntentUtils.createCameraIntent(this, uri);
                startActivityForResult(chooserCameraIntent, 1);
                break;
            case R.id.profile_image_gallery:
                Intent chooserImageIntent = IntentUtils.createGalleryIntent();
                startActivityForResult(chooserImageIntent, 0);
                break;
            // Removal previews the default picture, cancels any pending save and deletes the
            // stored file right away, not when changes are saved.
            case R.id.profile_image_remove:
                loadImage(R.drawable.default_profile_image);
                mProfileImageChanged = true;
                mProfileImageSaveNeeded = false;
                new DeleteProfileImageAsyncTask().execute();
                break;
            // The start button is only visible and wired in first-fill mode.
            case R.id.profile_start_button:
                saveChangesAndContinue();
                break;
        }

    }

    /**
     * Deletes the stored profile file off the main thread while the blocking dialog is shown.
     */
    private class DeleteProfileImageAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void[] voids) {
            File file = new File(FileUtility.getInstance().getRootDir(FileUtility.FilePathType
                    .PROFILE), PROFILE_IMAGE_FILE_PATH);
            if (file.exists()) {
                file.delete();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Writes the bitmap currently shown in the ImageView as the profile picture, so whatever
     * preview Picasso last set is what gets saved.
     */
    private class SaveProfileImageAsyncTask extends AsyncTask<Void, Void, Void> {

        Bitmap bitmap;

        @Override
        protected void onPreExecute() {
            mProgressDialog.show();
            // The bitmap is captured on the main thread before the background step. If the
            // drawable is not a BitmapDrawable, bitmap stays null and nothing is written.
            if (mProfileImage.getDrawable() instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) mProfileImage
                        .getDrawable()).getBitmap();
            }
        }

        @Override
        protected Void doInBackground(Void[] voids) {
            if (bitmap != null) {
                FileUtility.getInstance().storeImage(bitmap,
                        PROFILE_IMAGE_FILE_NAME,
                        FileUtility.FilePathType.PROFILE);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            mProgressDialog.dismiss();
        }
    }
}
