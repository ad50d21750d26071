/*
 * Shows the current account's name, email and circular profile image in a collapsing header, and
 * lets the user replace the image from the camera or a file picker. On start it subscribes
 * accountObs to AccountTaskExecutor, and completed tasks refresh the image, the name or the whole
 * view. The pick-image button opens PickImageDialog, which calls back into onTakePhoto or
 * onPickImage. Those go through a permission check or an activity-result launcher, and the chosen
 * image Uri is handed to accountTaskExecutor.changeProfilePicture. An AppBarLayout offset listener
 * fades the title, slides the header and toggles the button as the header collapses, with two
 * flags tracking the button's state.
 */
package com.zalrorex.liveboard.pages.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import coil.load
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.size.Scale
import com.google.android.material.appbar.AppBarLayout
import com.zalrorex.liveboard.LiveBoardApplication
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.FragmentSettingsBinding
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.pages.PickImageDialog
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.util.image.CoilCircleTransformation
import com.zalrorex.liveboard.util.permission.PermissionDelegator
import com.zalrorex.liveboard.util.permission.getCameraPermission
import com.zalrorex.liveboard.util.isUriValid
import com.zalrorex.liveboard.util.launchActivity
import com.zalrorex.liveboard.util.makePickImageFromFilesIntent
import com.zalrorex.liveboard.util.showSnackbar

class SettingsFragment : Fragment(), PickImageDialog.Listener {

    companion object {
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }

    /**
     * Assigned in onStart, and the result launchers call it, so a photo or file result must arrive
     * after onStart has run or the lateinit access throws.
     */
    private lateinit var accountTaskExecutor : AccountTaskExecutor
    private lateinit var cameraPermissionDelegator: PermissionDelegator

    /**
     * True while the button is shown or growing toward shown, so the offset listener starts a hide
     * or show animation only when the state changes, not on every scroll event.
     */
    private var pickAccountImageVisible = true
    /**
     * False when there is no current account; then the offset listener leaves the button alone and
     * it stays gone.
     */
    private var shouldShowPickImageButton = true

    private var binding: FragmentSettingsBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // openCameraToTakePhoto is the block handed to the camera permission helper; onTakePhoto
        // asks the helper instead of opening the camera itself.
        cameraPermissionDelegator = getCameraPermission {
            openCameraToTakePhoto()
        }
    }

    override fun onStart() {
        super.onStart()
        // Obtained from the application context, which must be a LiveBoardApplication or the cast
        // throws.
        accountTaskExecutor = AccountTaskExecutor.getInstance(
            this.requireContext().applicationContext as LiveBoardApplication)
        accountTaskExecutor.addObserver(this, accountObs, 16)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = FragmentSettingsBinding.inflate(inflater, container, false)
        // Kept so later helpers can reach the views; the local val lets the return skip a null
        // check.
        this.binding = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Fills the header from the stored account before the offset listener is attached, so
        // shouldShowPickImageButton is already set when offset events arrive.
        updateAccountView()

        initAppBarOffsetListener()

        binding?.pickAccountImageButton?.setOnClickListener {
            PickImageDialog.newInstance().show(childFragmentManager, PickImageDialog::class.java.simpleName)
        }

        binding?.toolbar?.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

    }

    /**
     * This handles the header animation, the displacement of the header and of the pickAccount
     * button.
     * */
    private fun initAppBarOffsetListener() {
        // maxOffset is the collapse distance in pixels, app bar height minus toolbar height;
        // verticalOffset runs from 0 when expanded to -maxOffset when fully collapsed.
        binding?.also { binding ->
            val maxOffset = resources.getDimension(R.dimen.settings_app_bar_height) -
                    resources.getDimension(R.dimen.settings_toolbar_height)
            // How far, in pixels, the header slides right at full collapse.
            val maxHeadOffset = resources.getDimensionPixelOffset(R.dimen.settings_header_left_margin).toFloat()
            // With maxOffset 200, an offset of -50 gives title alpha 1 + 2*(-50)/200 = 0.5, and
            // the title reaches alpha 0 at half collapse, offset -100; the float maxOffset keeps
            // the division fractional.
            binding.appbarLayout
                .addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
                    binding.settingsTitle.alpha = (1 + 2*verticalOffset/maxOffset)
                    // With maxHeadOffset 40 and offset -100 of 200, the header moves 40*(100/200)
                    // = 20 pixels right; at full collapse it moves the whole 40.
                    binding.headerLayout.translationX = maxHeadOffset*(-verticalOffset/maxOffset)

                    if (shouldShowPickImageButton) {
                        // Past half collapse, an offset below -100 when maxOffset is 200, the
                        // button hides; at or above that point it shows again.
                        if (verticalOffset < -maxOffset/2) {

                            if (pickAccountImageVisible) {
                                hidePickAccountImageButton()
                            }
                        } else {
                            if (!pickAccountImageVisible) {
                                showPickAccountImageButton()
                            }
                        }
                    }
                })
        }
    }

    /**
     * Hides the pick new account button with a scale animation and sets its visibility to gone
     * on AnimationEnd.
     * */
    private fun hidePickAccountImageButton() {
        binding?.also { binding ->
            pickAccountImageVisible = false
            // Cancels any running scale animation on the button before the shrink starts.
            binding.pickAccountImageButton.animate().cancel()
            binding.pickAccountImageButton.animate()
                .scaleX(0f)
                .scaleY(0f)
                .setListener(object: AnimatorListenerAdapter() {
                    // Visibility becomes GONE only once the scale reaches zero, so the shrink
                    // stays visible while it plays.
                    override fun onAnimationEnd(animation: Animator) {
                        binding.pickAccountImageButton.visibility = View.GONE
                    }
                })
                .start()
        }
    }

    /**
     * Shows the pick new account button with a scale animation, setting the visibility to
     * visible right before starting the animation.
     * */
    private fun showPickAccountImageButton() {
        binding?.also { binding ->
            pickAccountImageVisible = true
            binding.pickAccountImageButton.animate().cancel()
            // Set after cancel(), so an end callback from an interrupted hide, which sets GONE,
            // cannot leave the button hidden.
            binding.pickAccountImageButton.visibility = View.VISIBLE
            // The listener is cleared because the animator keeps the one set by the last hide,
            // which would otherwise set GONE when this grow animation ends.
            binding.pickAccountImageButton.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setListener(null)
                .start()
        }
    }

    private fun updateAccountView() {
        binding?.also { binding ->
            val account = AccountPreferencesFactory.accountsPreferences.getCurrentAccount()
            // With no current account the button is gone and the offset listener stops toggling
            // it.
            shouldShowPickImageButton = account != null
            binding.pickAccountImageButton.visibility = if (!shouldShowPickImageButton) View.GONE else View.VISIBLE
            loadProfileImage()

            // Joins first and last name with a space; the email comes from the same account read.
            binding.accountName.text = "${account?.firstName} ${account?.lastName}"
            binding.accountEmail.text = account?.email
        }
    }

    private fun loadProfileImage() {
        binding?.also { binding ->
            context?.also { context ->
                val account = AccountPreferencesFactory.accountsPreferences.getCurrentAccount()
                // Null when there is no account or it has no stored image name; both cases fall
                // through to the default image below.
                val accountImageName = account?.localImageName
                if (accountImageName != null) {
                    val imageFile =
                        FileManager.getInstance(context).getProfileImage(accountImageName)
                    // A name with no file on disk also falls through to the default image.
                    if (imageFile.exists()) {
                        binding.accountImage.load(imageFile) {
                            transformations(CoilCircleTransformation())
                            scale(Scale.FILL)
                            listener(object: ImageRequest.Listener {
                                override fun onStart(request: ImageRequest) {
                                }

                                override fun onCancel(request: ImageRequest) {
                                }

                                // On a failed load the default drawable is shown, made circular
                                // with RoundedBitmapDrawable rather than through a new Coil
                                // request.
                                override fun onError(request: ImageRequest, result: ErrorResult) {
                                    val bitmap = BitmapFactory.decodeResource(resources, R.drawable.default_profile_image)
                                    val drawable = RoundedBitmapDrawableFactory.create(resources, bitmap)
                                    drawable.isCircular = true
                                    binding.accountImage.setImageDrawable(drawable)
                                }

                                override fun onSuccess(
                                    request: ImageRequest,
                                    result: SuccessResult
                                ) {
                                }
                            })
                        }
                        // Leaves the context lambda so the default-image load below is skipped.
                        return@also
                    }
                }
                // No stored profile image: show the circular default image
                binding.accountImage.load(R.drawable.default_profile_image) {
                    transformations(CoilCircleTransformation())
                    scale(Scale.FILL)
                }
            }
        }
    }

    /**
     * Observes the account gateway [AccountTaskExecutor] and refreshes the profile image, the
     * account name or the whole account view when the matching task completes (result 1).
     * */
    private val accountObs = Observer<AccountTaskExecutor.Task> { task ->
        when (task.task) {
            // Each branch acts only on result 1; any other result for these task codes is ignored.
            6 -> {
                when(task.result) {
                    1 -> {
                        // Rereads the current account's image name and file instead of taking
                        // anything from the task.
                        loadProfileImage()
                    }
                }
            }
            7 -> {
                when (task.result) {
                    1 -> {
                        // Only the name is refreshed here; the email, image and button stay as
                        // they are.
                        val account = AccountPreferencesFactory.accountsPreferences.getCurrentAccount()
                        binding?.also { binding ->
                            binding.accountName.text = "${account?.firstName} ${account?.lastName}"
                        }
                    }
                }
            }
            20 -> {
                when (task.result) {
                    1 -> {
                        updateAccountView()
                    }
                }
            }
            11 -> {
                when (task.result) {
                    1 -> {
                        // A connected session is stopped before the view is refreshed from
                        // whichever account is now current.
                        val sessionTaskExecutor = SessionTaskExecutor.getInstance(
                            requireContext().applicationContext as LiveBoardApplication
                        )
                        if(sessionTaskExecutor.isSessionConnected()) {
                            sessionTaskExecutor.stopSession()
                        }
                        updateAccountView()
                    }
                }
            }
            9 -> {
                when (task.result) {
                    1 -> {
                        updateAccountView()
                    }
                }
            }
        }
    }

    /**
     * Registered as a property initializer, since activity-result launchers must be registered
     * before the fragment is started.
     */
    private val takePhotoLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()) { saved ->
        if (saved) {
            val image = FileManager.getTempProfileImage(requireActivity())
            accountTaskExecutor.changeProfilePicture(Uri.fromFile(image))
        }
    }

    /**
     * A result with no Intent or no data Uri, as when the picker is cancelled, is ignored; a Uri
     * that fails isUriValid shows a file-not-found snackbar.
     */
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.data?.let { uri ->
            if (uri.isUriValid(requireActivity())) {
                accountTaskExecutor.changeProfilePicture(uri)
            } else {
                showSnackbar(R.string.error_file_not_found)
            }
        }
    }

    override fun onTakePhoto() {
        cameraPermissionDelegator.checkAndRequestPermission()
    }

    private fun openCameraToTakePhoto() {
        val tempImage = FileManager.getTempProfileImage(requireContext())
        // The camera app receives a content Uri from FileProvider; the authority string must match
        // the provider declared in the manifest, or getUriForFile throws.
        val uri: Uri = FileProvider.getUriForFile(
            requireContext(),
            "com.zalrorex.liveboard.fileProvider",
            tempImage
        )
        // A false return from launchActivity shows the warning snackbar instead of opening
        // anything.
        if (!takePhotoLauncher.launchActivity(uri)) {
            showSnackbar(R.string.warning_gallery_app_not_found)
        }
    }

    override fun onPickImage() {

        if (!pickImageLauncher.launchActivity(makePickImageFromFilesIntent())) {
            showSnackbar(R.string.warning_gallery_app_not_found)
        }
    }
}
