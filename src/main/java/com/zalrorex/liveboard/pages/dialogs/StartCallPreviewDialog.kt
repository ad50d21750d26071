/*
 * Shows a front-camera preview with camera and microphone toggles before a call is started, joined
 * or rejoined. onCreate copies the LiveKitOptions passed in the arguments into the view model.
 * onViewCreated sets the title and button text from the call action, binds the toggles to the view
 * model's camera and microphone flows, wires the click handlers and requests the needed
 * permissions. The Start button writes the chosen mute and camera state into the options object
 * and passes it to the Listener, which is the parent fragment or the host activity.
 */
package com.zalrorex.liveboard.pages.dialogs

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import com.google.common.util.concurrent.ListenableFuture
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.DialogStartCallPreviewBinding
import com.zalrorex.liveboard.domain.data.LiveKitOptions
import com.zalrorex.liveboard.pages.base.BaseDialogFragment
import com.zalrorex.liveboard.pages.extensions.collectInLifecycle
import com.zalrorex.liveboard.pages.extensions.showNeverAskAgainDialog
import com.zalrorex.liveboard.pages.viewModels.StartCallPreviewViewModel
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.services.conference.CallAction
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.getDimenValue
import com.zalrorex.liveboard.util.setBackgroundByAttr
import com.zalrorex.liveboard.util.setViewBackground
import com.zalrorex.liveboard.util.permission.hasPermission
import com.zalrorex.liveboard.util.permission.requestNeededPermissions
import com.zalrorex.liveboard.viewmodel.BoardViewModel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StartCallPreviewDialog : BaseDialogFragment() {

    /**
     * Obtained in onCreate; startCamera adds a listener that binds the preview once the provider
     * is ready.
     */
    private lateinit var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
    private var cameraProvider: ProcessCameraProvider? = null
    private lateinit var imgCaptureExecutor: ExecutorService
    private val viewModel: StartCallPreviewViewModel by viewModels()
    private val activityViewModel: BoardViewModel by activityViewModels()

    /**
     * The delegate clears the binding when the view is destroyed, so the helpers built on
     * binding?.apply do nothing after that.
     */
    private var binding: DialogStartCallPreviewBinding? by setNullOnDestroyView()
    private var listener: Listener? = null

    /**
     * Registered as a property initializer because result launchers must be registered before the
     * fragment is created. A grant turns the microphone on. A refusal shows the never-ask-again
     * dialog, passing whether the user owns the board.
     */
    private val micPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            LogUtils.log(this, "Microphone permission grant result, isGranted = $isGranted")
            if (isGranted) {
                viewModel.changeMicrophoneState(true)
            } else {
                showNeverAskAgainDialog(
                    Manifest.permission.RECORD_AUDIO,
                    activityViewModel.isOwner()
                )
            }
        }

    /**
     * On a grant this sets the camera state and also starts the preview. Without the startCamera
     * call the toggle would show on with no frames.
     */
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            LogUtils.log(this, "Camera permission grant result, isGranted = $isGranted")
            if (isGranted) {
                viewModel.changeCameraState(true)
                startCamera()
            } else {
                showNeverAskAgainDialog(
                    Manifest.permission.CAMERA,
                    activityViewModel.isOwner()
                )
            }
        }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        ((parentFragment ?: context) as Listener).apply {
            this@StartCallPreviewDialog.listener = this
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        imgCaptureExecutor = Executors.newSingleThreadExecutor()

        // Arguments exist only when newInstance got non-null options. Otherwise the view model
        // keeps its own options value.
        arguments?.run {
            val options: LiveKitOptions? = getParcelable(EXTRA_CALL_OPTIONS)
            if (options != null) {
                LogUtils.log(this@StartCallPreviewDialog, "options = $options")
                viewModel.options = options
            }
        }
    }

    /**
     * The transparent window background lets the rounded, stroked background drawn on the root
     * view show at its corners.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireActivity(), theme).apply {
            window!!.setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = DialogStartCallPreviewBinding.inflate(inflater, container, false)
        // The styling runs only when the fragment is shown as a dialog. requestFeature must come
        // before the dialog's content is set, which is why it is called here in onCreateView.
        if (dialog?.window != null) {
            dialog?.apply {
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                window?.requestFeature(Window.FEATURE_NO_TITLE)
            }

            binding.root.apply {
                setViewBackground(
                    this,
                    R.attr.colorBG2,
                    R.attr.colorBG5,
                    R.dimen.thin_stroke_width
                )
                setBackgroundByAttr(this, R.attr.colorBG2, R.dimen.DIALOG_corner_radius)
            }
        }
        this.binding = binding

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        LogUtils.log(this, "hasCameraPermission ${hasPermission(Manifest.permission.CAMERA)} ")

        // Order matters. initUiData may set the microphone state or launch the microphone request
        // before the collectors attach. The collectors then pick up the current value, and the
        // click handlers are wired last.
        initUiData()
        collectData()
        initListeners()

        LogUtils.logVideoCallNeededPermissions(this)
        // The camera always starts on. The microphone starts on only for the board owner, so a
        // guest starts muted. The preview starts inside this block, once permissions are settled.
        requestNeededPermissions(activityViewModel.isOwner()) {
            viewModel.changeCameraState(true)
            if (activityViewModel.isOwner()) {
                viewModel.changeMicrophoneState(true)
            } else {
                viewModel.changeMicrophoneState(false)
            }
            startCamera()
        }

    }

    override fun onStart() {
        super.onStart()
        context?.run {
            // The width comes from a dimension resource and the height wraps the content. This is
            // applied in onStart, when the dialog window is in place.
            dialog?.window?.setLayout(getDimenValue(R.dimen.DIALOG_width), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraProvider?.unbindAll()
    }

    private fun collectData() = binding?.apply {
        // Collection follows the view lifecycle from CREATED, so the toggles track the view
        // model's state for as long as the view exists.
        viewModel.micEnabled.collectInLifecycle(viewLifecycleOwner, Lifecycle.State.CREATED) { micEnabled ->
            LogUtils.log(this, "Microphone changed state to 'isEnabled = $micEnabled'")
            micToggle.isDefaultState = micEnabled
        }

        viewModel.cameraEnabled.collectInLifecycle(viewLifecycleOwner, Lifecycle.State.CREATED) { cameraEnabled ->
            LogUtils.log(this, "Camera changed state to 'isEnabled = $cameraEnabled'")
            cameraToggle.isDefaultState = cameraEnabled
            // INVISIBLE rather than GONE keeps the preview's space, so the dialog does not change
            // size when the camera is toggled.
            cameraPreview.visibility = if (!cameraEnabled) View.INVISIBLE else View.VISIBLE
        }
    }

    private fun initUiData() = binding?.apply {
        LogUtils.log(this, "Join type is ${viewModel.options.callAction}")

        // A null action leaves the layout's default texts. JOIN forces the microphone off. REJOIN
        // asks for the microphone at once, and a grant turns it on. Every other action, including
        // create, shows the start texts.
        when (viewModel.options.callAction) {
            null -> Unit
            CallAction.ACTION_JOIN_CALL -> {
                viewModel.changeMicrophoneState(false) // try to join call with default microphone state is off
                title.text = resources.getText(R.string.join_call)
                start.text = resources.getString(R.string.button_join)
            }
            CallAction.ACTION_REJOIN_CALL -> {
                micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                title.text = resources.getText(R.string.rejoin_call)
                start.text = resources.getString(R.string.button_rejoin)
            }
            else -> {
                title.text = resources.getText(R.string.dialog_new_start_call_title)
                start.text = resources.getString(R.string.start)
            }
        }
    }

    fun initListeners() = binding?.apply {
        cameraToggle.setOnClickListener {
            LogUtils.log(this, "Camera toggle button clicked")
            LogUtils.logVideoCallNeededPermissions(this@StartCallPreviewDialog)
            // With the permission held, a click flips the current state. Without it, the click
            // launches the request, and a grant sets the state to true rather than flipping it.
            if (hasPermission(Manifest.permission.CAMERA)) {
                viewModel.changeCameraState(!viewModel.cameraEnabled.value)
            } else {
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }

        micToggle.setOnClickListener {
            LogUtils.log(this, "Microphone toggle button clicked")
            LogUtils.logVideoCallNeededPermissions(this@StartCallPreviewDialog)
            if (hasPermission(Manifest.permission.RECORD_AUDIO)) {
                viewModel.changeMicrophoneState(!viewModel.micEnabled.value)
            } else {
                micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        }

        cancel.setOnClickListener {
            LogUtils.log(this, "Cancel button clicked")
            dismiss()
        }

        start.setOnClickListener {
            // The analytics event is logged only when creating a new call, not when joining or
            // rejoining.
            if (viewModel.options.callAction == CallAction.ACTION_CREATE_CALL) {
                MixpanelService.logEvent("Start LiveKit Call")
            }
            LogUtils.log(this, "Start button clicked. options = ${viewModel.options}, ")
            LogUtils.logVideoCallNeededPermissions(this@StartCallPreviewDialog)
            // The shared options object is changed in place. For example, microphone off and
            // camera on gives muted = true and isCameraEnabled = true. The listener is called
            // before dismiss.
            viewModel.options.let {
                it.muted = !viewModel.micEnabled.value
                it.mutedOnJoin = false
                it.isCameraEnabled = viewModel.cameraEnabled.value
                listener?.onStartVideoCall(viewModel.options)
            }
            dismiss()
        }
    }


    private fun startCamera() = binding?.apply {
        LogUtils.log(this, "Try to start camera")
        // The grey background shows until the first camera frame arrives.
        cameraPreview.setBackgroundColor(Color.GRAY)
        // The listener runs on the main thread once the future has completed, so get() returns
        // without waiting. Binding to viewLifecycleOwner lets CameraX stop the preview when the
        // view is destroyed.
        cameraProviderFuture.addListener({
            // Used to bind the lifecycle of cameras to the lifecycle owner
            val cameraProvider = cameraProviderFuture.get()

            // Preview
            val preview = Preview.Builder()
                .build().also {
                    it.setSurfaceProvider(cameraPreview.surfaceProvider)
                }

            // Select front camera as a default
            val cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA

            // Bind use cases to camera
            cameraProvider.bindToLifecycle(
                viewLifecycleOwner, cameraSelector, preview)
        }, ContextCompat.getMainExecutor(requireContext())
        )
    }


    /**
     * Implemented by the parent fragment or the activity, and receives the final options when
     * Start is clicked.
     */
    interface Listener {
        fun onStartVideoCall(options: LiveKitOptions?)
    }

    companion object {
        /**
         * With null options no arguments are set, and the dialog falls back to the view model's
         * default options.
         */
        fun newInstance(options: LiveKitOptions?): StartCallPreviewDialog {
            val fragment = StartCallPreviewDialog()
            options?.let {
                val bnd = Bundle()
                bnd.putParcelable(EXTRA_CALL_OPTIONS, it)
                fragment.arguments = bnd
            }
            return fragment
        }

        /**
         * These hold the same strings as Manifest.permission.CAMERA and
         * Manifest.permission.RECORD_AUDIO.
         */
        const val CAMERA_PERMISSION = "android.permission.CAMERA"
        const val MICROPHONE_PERMISSION = "android.permission.RECORD_AUDIO"
        /**
         * The bundle key under which newInstance stores the options and onCreate reads them back.
         */
        const val EXTRA_CALL_OPTIONS = "arg.call_options"
    }
}
