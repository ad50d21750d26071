/*
 * Runs the settings screen: an account header (avatar, name and email), the general settings
 * fragment below it, and the handlers for the dialogs that pick a profile image, change the name
 * or password, delete the account, sign in or out, and show the about screen. Account operations
 * go to AccountTaskExecutor, and their progress and results come back through accountObs, which
 * drives the progress dialog and sets the signedIn, signedOut and accountModified flags. Those
 * flags survive recreation through the saved-state bundle. When the user leaves with up or back,
 * retrieveResult hands them to the caller as result extras.
 */
package com.zalrorex.liveboard.pages

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.Observer

import coil.api.load

import com.zalrorex.liveboard.LiveBoardApplication
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.TaskExecutor
import com.zalrorex.liveboard.util.CoilCircleTransformation
import com.zalrorex.liveboard.util.FileUtility
import com.zalrorex.liveboard.util.IntentUtils
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.NetworkUtil
import com.zalrorex.liveboard.util.Preferences

import kotlinx.android.synthetic.main.activity_settings.*

import java.io.File

class SettingsActivity : AppCompatActivity(), PickImageDialog.Listener,
  GeneralSettingsFragment.Listener, ChangePasswordDialog.Listener,
  DeleteAccountDialog.Listener, ProgressHandler, AboutDialogFragment.CloseListener {

  /**
   * Used only to disconnect or stop the running session around sign-out and account deletion.
   */
  private lateinit var sessionTaskExecutor: SessionTaskExecutor
  private lateinit var accountTaskExecutor: AccountTaskExecutor
  /**
   * Shown while an account task is pending and closed when it finishes.
   */
  private lateinit var progressDialog: ProgressDialog

  /**
   * signedIn, signedOut and accountModified go back to the caller in retrieveResult and are saved
   * in onSaveInstanceState.
   */
  private var signedIn = false
  private var signedOut = false
  private var accountModified = false
  /**
   * True only while the phone-layout about screen covers the activity, so back closes it instead
   * of leaving.
   */
  private var aboutFragmentOpen = false
  /**
   * Tracks which way the button was last animated, so the offset listener starts an animation only
   * when the state changes, not on every scroll frame.
   */
  private var pickAccountImageVisible = true
  /**
   * Set by updateAccountView; when false, the offset listener leaves the pick-image button alone.
   */
  private var shouldShowPickImageButton = true

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    LogUtils.log("Starting SettingsActivity", SettingsActivity::class.java)
    setContentView(R.layout.activity_settings)
    initToolbar()

    accountTaskExecutor = AccountTaskExecutor.getInstance(application as LiveBoardApplication)
    // Task updates arrive through accountObs; the third argument is passed on as given.
    accountTaskExecutor.addObserver(this, accountObs, 16)

    sessionTaskExecutor = SessionTaskExecutor.getInstance(application as LiveBoardApplication)

    // Not cancelable, so the user cannot dismiss it while a task is still running.
    progressDialog = ProgressDialog(this, R.style.TransparentDialog).apply {
      setCancelable(false)
    }

    // Must run before initAppBarOffsetListener's callbacks, which read shouldShowPickImageButton,
    // the field set here.
    updateAccountView()
    initAppBarOffsetListener()

    pickAccountImageButton.setOnClickListener {
      PickImageDialog.newInstance().show(supportFragmentManager, PickImageDialog::class.java.simpleName)
    }

    // The fragment manager restores its own fragments after recreation, so the settings fragment
    // is added only on first creation; replacing it again would discard the restored one.
    if (savedInstanceState != null) {
      signedIn = savedInstanceState.getBoolean(ARG_SIGNED_IN)
      signedOut = savedInstanceState.getBoolean(ARG_SIGNED_OUT)
      accountModified = savedInstanceState.getBoolean(ARG_ACCOUNT_MODIFIED)
      aboutFragmentOpen = savedInstanceState.getBoolean(STATE_ABOUT_FRAGMENT_OPEN)
    } else {
      supportFragmentManager.beginTransaction()
        .replace(R.id.contentContainer, GeneralSettingsFragment.newInstance())
        .commit()
    }

    // After recreation the restored about fragment needs its container visible again.
    if (aboutFragmentOpen) {
      fullScreenContainer.visibility = View.VISIBLE
    }

    // Keeps the header name current when the stored user name changes, for example after a
    // successful rename.
    Preferences.USER_NAME.getLiveData(this, "")
      .observe(this,
        Observer {
          accountName.text = it
        }
      )
  }

  private fun initToolbar() {
    setSupportActionBar(toolbar)
    // Cannot be null here because setSupportActionBar was just called.
    supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    supportActionBar!!.setDisplayShowTitleEnabled(false)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putBoolean(ARG_SIGNED_IN, signedIn)
    outState.putBoolean(ARG_SIGNED_OUT, signedOut)
    outState.putBoolean(ARG_ACCOUNT_MODIFIED, accountModified)
    outState.putBoolean(STATE_ABOUT_FRAGMENT_OPEN, aboutFragmentOpen)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      android.R.id.home -> {
        // The result must be set before finish so the caller receives the flags.
        retrieveResult()
        finish()
        return true
      }
      else              -> false
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Request codes 0, 1 and 40 match those passed to startActivityForResult in
    // onPickImage/onPickImageFromDocs, onTakePhoto and onSignIn.
    when (requestCode) {
      // image picked from the gallery or documents
      0  -> {
        if (resultCode == Activity.RESULT_OK && data != null) {
          data.data?.let {
            changeProfilePicture(it)
          }
        }
      }
      // photo taken with the camera
      1  -> {
        if (resultCode == Activity.RESULT_OK) {
          // The camera writes into the file handed to it in onTakePhoto, so the returned Intent is
          // not read; the same path is rebuilt here.
          val tmpUri =
            Uri.fromFile(File(FileUtility.getRootDir(this, FileUtility.FilePathType.PROFILE), "profile.png"))
          changeProfilePicture(tmpUri)
        }
      }
      // returned from sign in
      40 -> if (resultCode == Activity.RESULT_OK) {
        accountModified = true
        signedIn = true
        updateAccountView()
        // The fragment is replaced so the settings list reflects the new signed-in state.
        supportFragmentManager.beginTransaction()
          .replace(R.id.contentContainer, GeneralSettingsFragment.newInstance())
          .commit()
      }
    }
  }

  override fun onBackPressed() {
    LogUtils.log("Back Pressed", SettingsActivity::class.java)
    // An open about screen takes the back press; the activity is left only when it is closed.
    if (aboutFragmentOpen) {
      onAboutFragmentClose()
    } else {
      retrieveResult()
      super.onBackPressed()
    }
  }

  private fun changeProfilePicture(uri: Uri) {
    // The outcome comes back asynchronously as task 5 in accountObs.
    accountTaskExecutor.changeProfilePicture(uri)
  }

  private fun initAppBarOffsetListener() {
    // The collapse range is the app bar height minus the toolbar height. Offset runs from 0
    // (expanded) to minus that range. With a range of 200px and offset -50, the title alpha is 1 +
    // (-100/200) = 0.5 and the header shifts a quarter of its left margin. At -100 the alpha
    // reaches 0, and that is also the point past which the button hides.
    val appBarMaxTopOffset = resources.getDimension(R.dimen.settings_app_bar_height) -
      resources.getDimension(R.dimen.settings_toolbar_height)
    val headerMaxEndOffset = resources.getDimensionPixelOffset(R.dimen.settings_header_left_margin).toFloat()
    appbarLayout.addOnOffsetChangedListener { appBarLayout, offset ->
      settingsTitle.alpha = 1 + (offset * 2f) / appBarMaxTopOffset
      headerLayout.translationX = headerMaxEndOffset * (-offset / appBarMaxTopOffset)

      if (!shouldShowPickImageButton) {
        return@addOnOffsetChangedListener
      }

      // More than half collapsed hides the button; anything less shows it again.
      if (offset < -appBarMaxTopOffset / 2) {
        if (pickAccountImageVisible) {
          hidePickAccountImageButton()
        }
      } else {
        if (!pickAccountImageVisible) {
          showPickAccountImageButton()
        }
      }
    }
  }

  private fun hidePickAccountImageButton() {
    pickAccountImageVisible = false
    // Cancelling stops a running show animation so the two animations do not fight over the scale.
    pickAccountImageButton.animate().cancel()
    pickAccountImageButton.animate()
      .scaleX(0f)
      .scaleY(0f)
      .setListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
          pickAccountImageButton.visibility = View.GONE
        }
      })
      .start()
  }

  private fun showPickAccountImageButton() {
    pickAccountImageVisible = true
    // The cancel and the null listener come before VISIBLE, so an interrupted hide cannot set the
    // button to GONE after it reappears.
    pickAccountImageButton.animate().cancel()
    pickAccountImageButton.visibility = View.VISIBLE
    pickAccountImageButton.animate()
      .scaleX(1f)
      .scaleY(1f)
      .setListener(null)
      .start()
  }

  private fun updateAccountView() {
    // The button is offered when the user is signed in or the account is marked activated.
    shouldShowPickImageButton = isSignedIn() || Preferences.ACCOUNT_ACTIVATED.get(this, false)
    pickAccountImageButton.visibility = if (shouldShowPickImageButton) {
      View.VISIBLE
    } else {
      View.GONE
    }

    // This is the same profile.png that the camera writes to and accountObs reloads after a
    // picture change.
    val accountPhotoFile =
      File(FileUtility.getRootDir(this, FileUtility.FilePathType.PROFILE), "profile.png")
    if (accountPhotoFile.exists()) {
      loadAccountImage(accountPhotoFile)
    } else {
      loadAccountDefaultImage()
    }

    accountName.text = Preferences.USER_NAME.get(this, "")
    accountEmail.text = Preferences.USER_EMAIL.get(this, "")
  }

  private fun loadAccountImage(image: File) {
    accountAvatar.load(image) {
      transformations(CoilCircleTransformation())
    }
  }

  private fun loadAccountDefaultImage() {
    accountAvatar.load(R.drawable.default_profile_image) {
      transformations(CoilCircleTransformation())
    }
  }

  private fun retrieveResult() {
    // The result code is always RESULT_OK; the extras say what actually changed.
    setResult(Activity.RESULT_OK, Intent().apply {
      putExtra(RESULT_ACCOUNT_MODIFIED, accountModified)
      putExtra(RESULT_SIGNED_OUT, signedOut)
      putExtra(RESULT_SIGNED_IN, signedIn)
    })
  }

  private fun isSignedIn(): Boolean {
    // A stored email that is non-empty counts as signed in.
    return !TextUtils.isEmpty(Preferences.USER_EMAIL.get(this, null))
  }

  override fun onTakePhoto() {
    // The authority string must match the FileProvider declared for the app; the camera then
    // writes straight into profile.png.
    val uriPhotoTaken = FileProvider.getUriForFile(
      this,
      "com.zalrorex.liveboard.fileProvider",
      File(FileUtility.getRootDir(this, FileUtility.FilePathType.PROFILE), "profile.png")
    )
    val intent = IntentUtils.createCameraIntent(this, uriPhotoTaken)
    if (IntentUtils.ensureApplication(this, intent)) {
      startActivityForResult(intent, 1)
    } else {
      Toast.makeText(this, R.string.warning_camera_app_not_found, Toast.LENGTH_SHORT).show()
    }
  }

  override fun onPickImage() {
    val intent = IntentUtils.createGalleryIntent()
    if (IntentUtils.ensureApplication(this, intent)) {
      startActivityForResult(intent, 0)
    } else {
      Toast.makeText(this, R.string.warning_gallery_app_not_found, Toast.LENGTH_SHORT).show()
    }
  }

  override fun onPickImageFromDocs() {
    // This uses the document picker; its result shares request code 0 with the gallery.
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      type = "image/*"
    }
    if (IntentUtils.ensureApplication(this, intent)) {
      startActivityForResult(intent, 0)
    } else {
      Toast.makeText(this, R.string.warning_gallery_app_not_found, Toast.LENGTH_SHORT).show()
    }
  }

  override fun onChangeName(newName: String) {
    // Connectivity is checked before emptiness. A name made only of spaces is not empty and passes
    // to the executor.
    when {
      !NetworkUtil.hasConnection(this)  -> Toast.makeText(
        this,
        R.string.no_connection,
        Toast.LENGTH_SHORT
      ).show()
      TextUtils.isEmpty(newName)        -> Toast.makeText(
        this,
        R.string.empty_display_name_warning,
        Toast.LENGTH_SHORT
      ).show()
      else                              -> accountTaskExecutor.changeUsername(newName)
    }
  }

  override fun onChangePassword() {
    if (NetworkUtil.hasConnection(this)) {
      ChangePasswordDialog.newInstance().show(supportFragmentManager, ChangePasswordDialog::class.java.simpleName)
    } else {
      Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show()
    }
  }

  override fun onDeleteAccount() {
    // Connectivity is checked later, in deleteAccount, once the dialog returns a reason.
    DeleteAccountDialog.newInstance().show(supportFragmentManager, DeleteAccountDialog::class.java.simpleName)
  }

  override fun deleteAccount(reason: String) {
    when {
      !NetworkUtil.hasConnection(this) -> Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show()
      else                             -> accountTaskExecutor.deleteAccount(true, reason)
    }
  }

  override fun onChangePassword(newPassword: String, repeatPassword: String) {
    // No connectivity check here because onChangePassword() already checked before opening the
    // dialog.
    accountTaskExecutor.changePassword(newPassword, repeatPassword)
  }

  override fun onSignIn() {
    startActivityForResult(
      SignInActivity.makeIntent(this, null),
      40
    )
  }

  override fun onSignOut() {
    // The session is disconnected first; sign-out completion arrives as task 8 in accountObs.
    if (sessionTaskExecutor.isSessionConnected()) {
      sessionTaskExecutor.disconnectFromSession()
    }
    accountTaskExecutor.signOut()
  }

  override fun onAboutShow() {
    // Tablets get a dialog. Phones slide a full-screen fragment in from the right, starting one
    // app-bar width off screen and animating to 0 only after the commit has attached it.
    if (resources.getBoolean(R.bool.isTablet)) {
      AboutDialogFragment.newInstance().show(supportFragmentManager, AboutDialogFragment::class.java.simpleName)
    } else {
      aboutFragmentOpen = true
      fullScreenContainer.visibility = View.VISIBLE
      fullScreenContainer.translationX = appbarLayout.width.toFloat()

      supportFragmentManager.beginTransaction()
        .replace(R.id.fullScreenContainer, AboutDialogFragment.newInstance())
        .runOnCommit(object : Runnable {
          override fun run() {
            fullScreenContainer
              .animate()
              .translationX(0f)
              .start()
          }
        })
        .commit()
    }
  }

  /**
   * Slides the container off to the right, then hides it. Clearing the listener afterwards stops
   * later animations on the container from running this end callback again.
   */
  override fun onAboutFragmentClose() {
    aboutFragmentOpen = false
    fullScreenContainer.translationX = 0f
    fullScreenContainer.animate()
      .translationX(fullScreenContainer.width.toFloat())
      .setListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
          fullScreenContainer.visibility = View.GONE

          fullScreenContainer.animate().setListener(null)
          supportFragmentManager.beginTransaction()
            .remove(AboutDialogFragment.newInstance())
            .commit()
        }
      }).start()
  }

  override fun showProgress() {
    // Both progress methods check isShowing, so repeated calls are harmless.
    if (!progressDialog.isShowing) {
      progressDialog.show()
    }
  }

  override fun dismissProgress() {
    if (progressDialog.isShowing) {
      progressDialog.dismiss()
    }
  }

  companion object {
    const val REQUEST_SETTINGS = 50

    /**
     * Extra keys that the caller reads from the result Intent built in retrieveResult.
     */
    const val RESULT_ACCOUNT_MODIFIED = "accountModified"
    const val RESULT_SIGNED_IN = "signedIn"
    const val RESULT_SIGNED_OUT = "signOut"

    private const val ARG_SIGNED_IN = "arg.signedIn"
    private const val ARG_SIGNED_OUT = "arg.signedOut"
    private const val ARG_ACCOUNT_MODIFIED = "arg.accountModified"

    const val STATE_ABOUT_FRAGMENT_OPEN = "state.aboutFragmentOpen"

    const val PROFILE_IMAGE_MAX_SIZE = 256
  }

  /**
   * Task codes: 5 is picture change, 6 name change, 9 account deletion, 7 password change, 8
   * sign-out. A result of 1 means success; any other result goes to notSuccessHandler. Other task
   * codes are ignored.
   */
  private val accountObs: Observer<TaskExecutor.Task> = Observer { task ->
    when (task.task) {
      // profile picture changed
      5    -> {
        when (task.result) {
          1    -> {
            dismissProgress()
            val profilePhotoFile =
              File(FileUtility.getRootDir(this, FileUtility.FilePathType.PROFILE), "profile.png")
            loadAccountImage(profilePhotoFile)
            accountModified = true
          }
          else -> notSuccessHandler(task)
        }
      }
      // username changed
      6    -> {
        when (task.result) {
          1    -> {
            dismissProgress()
            accountModified = true
          }
          else -> notSuccessHandler(task)
        }
      }
      // account deleted
      9    -> {
        when (task.result) {
          1    -> {
            dismissProgress()
            accountModified = true
            // The account is gone, so any running session is stopped before the sign-out flow.
            if (sessionTaskExecutor.isSessionConnected()) {
              sessionTaskExecutor.stopSession()
            }
            signedOut()
          }
          else -> notSuccessHandler(task)
        }
      }
      // password changed
      7    -> {
        when (task.result) {
          1    -> {
            dismissProgress()
            Toast.makeText(this, R.string.dialog_change_password_changed, Toast.LENGTH_SHORT).show()
          }
          else -> notSuccessHandler(task)
        }
      }
      // signed out
      8    -> {
        when (task.result) {
          1    -> {
            dismissProgress()
            signedOut()
          }
          else -> notSuccessHandler(task)
        }
      }
      else -> {

      }
    }
  }

  private fun notSuccessHandler(task: TaskExecutor.Task) {
    // Result 2 is handled as failure: the progress dialog is closed and the error is shown if the
    // task has one. Any other non-success value shows the progress dialog.
    if (task.result == 2) {
      dismissProgress()
      task.errorMsgRes?.let {
        Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
      }
    } else {
      showProgress()
    }
  }

  private fun signedOut() {
    // Refreshes the header and fragment for the signed-out state, then launches the sign-in flow
    // with flags that clear the existing task.
    signedOut = true

    updateAccountView()
    supportFragmentManager.beginTransaction()
      .replace(R.id.contentContainer, GeneralSettingsFragment.newInstance())
      .commit()

    val intent = SignInActivity.makeStartMainIntent(this).apply {
      addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
    startActivity(intent)
  }
}
