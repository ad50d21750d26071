/*
 * Fragment extensions for screen navigation, dialogs, parent-scoped ViewModels,
 * permission-settings prompts, window and orientation changes, clipboard copies and drawable
 * lookups. The navigation functions default to the host activity's support FragmentManager, write
 * any given arguments onto the destination, then pass it to FragmentManager helpers such as
 * openFragment. Helpers that need a context return early or return null when the fragment is
 * detached. The navigation defaults call requireActivity and throw instead.
 */
package com.zalrorex.liveboard.pages.extensions

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.ClipboardUtil
import com.zalrorex.liveboard.util.makeApplicationSettingsIntent
import kotlin.reflect.KClass

/**
 * Both flags come from boolean resources, so their values follow whichever resource qualifiers
 * match the current configuration.
 */
val Fragment.isTablet: Boolean
    get() = resources.getBoolean(R.bool.isTablet)

val Fragment.isLandscape: Boolean
    get() = resources.getBoolean(R.bool.is_landscape)

/**
 * requireActivity throws when the fragment is not attached, so every navigation call that uses
 * this default needs an attached fragment.
 */
fun Fragment.getActivityFragmentManager(): FragmentManager = requireActivity().supportFragmentManager

/**
 * Navigate to Destination that are not added before
 */
fun Fragment.navigateIfNotExist(
    @IdRes containerViewId: Int,
    destinationFragment: Fragment,
    fragmentManager: FragmentManager = this.getActivityFragmentManager(),
    args: Bundle? = null
) {
    // The check is by class, not by instance. Any fragment of the same class already present stops
    // navigation, and args are then never applied.
    if (fragmentManager.contains(destinationFragment::class)) return
    navigate(containerViewId, destinationFragment, fragmentManager, args)
}

/**
 * A null args keeps the destination's existing arguments. A non-null bundle replaces them whole.
 */
fun Fragment.navigate(
    @IdRes containerViewId: Int,
    destinationFragment: Fragment,
    fragmentManager: FragmentManager = this.getActivityFragmentManager(),
    args: Bundle? = null
) {
    // set arguments to the destination fragment
    destinationFragment.arguments = args ?: destinationFragment.arguments

    // open fragment in back stack
    fragmentManager.openFragment(containerViewId, destinationFragment)
}

/**
 * Unlike navigateIfNotExist, the arguments are written onto destinationFragment before the
 * existence check, which happens inside the FragmentManager helper.
 */
fun Fragment.navigateWithoutAddStackIfNotExist(
    @IdRes containerViewId: Int,
    destinationFragment: Fragment,
    fragmentManager: FragmentManager = this.getActivityFragmentManager(),
    args: Bundle? = null
) {
    // set arguments to the destination fragment
    destinationFragment.arguments = args ?: destinationFragment.arguments

    // open fragment without adding it to back stack
    fragmentManager.openFragmentWithoutAddInStackIfNotExist(containerViewId, destinationFragment)
}

fun Fragment.navigateWithoutAddStack(
    @IdRes containerViewId: Int,
    destinationFragment: Fragment,
    fragmentManager: FragmentManager = this.getActivityFragmentManager(),
    args: Bundle? = null
) {
    // set arguments to the destination fragment
    destinationFragment.arguments = args ?: destinationFragment.arguments

    // open fragment without adding it to back stack
    fragmentManager.openWithoutAddInStack(containerViewId, destinationFragment)
}

/**
 * showAsDialog defaults to isTablet. On tablets the fragment floats as a dialog, and elsewhere it
 * is placed in containerViewId like any other fragment.
 */
fun Fragment.navigate(
    @IdRes containerViewId: Int,
    destinationFragment: DialogFragment,
    fragmentManager: FragmentManager = this.getActivityFragmentManager(),
    showAsDialog: Boolean = isTablet
) {
    if (showAsDialog) {
        showDialog(destinationFragment, fragmentManager)
    } else {
        fragmentManager.openFragment(containerViewId, destinationFragment)
    }
}

fun Fragment.showDialog(
    destinationFragment: DialogFragment,
    fragmentManager: FragmentManager = this.getActivityFragmentManager()
) {
    // The tag is the class's simple name, the same key removeIfExist looks up. So a dialog shown
    // here can later be removed by its class.
    destinationFragment.show(fragmentManager, destinationFragment::class.simpleName)
}

fun Fragment.navigateUp(fragmentManager: FragmentManager = this.getActivityFragmentManager()) {
    // A DialogFragment that currently holds a dialog is dismissed. In every other case the back
    // stack is popped once.
    if (this is DialogFragment) {
        this.dialog?.let {
            dismiss()
            return
        }
    }
    fragmentManager.popBackStack()
}

/**
 * This only finds fragments tagged with their class simple name, as showDialog does. The removal
 * is committed, not executed immediately.
 */
fun FragmentManager.removeIfExist(fragment: KClass<out Fragment>) {
    this.findFragmentByTag(fragment.simpleName)?.also {
        this.beginTransaction().remove(it).commit()
    }
}

/**
 * Works like viewModels(), but the store belongs to the parent fragment, so child fragments of one
 * parent get the same ViewModel instance.
 */
inline fun <reified VM : ViewModel> Fragment.parentViewModels(
    noinline extrasProducer: (() -> CreationExtras)? = null,
    noinline factoryProducer: (() -> ViewModelProvider.Factory)? = null
): Lazy<VM> {
    // The lazy delegate defers requireParentFragment until the ViewModel is first read. Reading it
    // before the fragment has a parent throws.
    val owner by lazy(LazyThreadSafetyMode.NONE) { requireParentFragment() }
    // Caller-given producers win. Otherwise the factory and extras come from the parent, falling
    // back to this fragment's factory or CreationExtras.Empty.
    return createViewModelLazy(
        VM::class,
        storeProducer = { owner.viewModelStore },
        factoryProducer = factoryProducer ?: {
            (owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory
                ?: defaultViewModelProviderFactory
        },
        extrasProducer = extrasProducer ?: {
            (owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras
                ?: CreationExtras.Empty
        }
    )
}

/**
 * Show user dialog that has
 * - Title and message
 * - Settings button
 * - Not now button
 * */
fun Fragment.showNeverAskAgainDialog(@StringRes titleRes: Int, @StringRes messageRes: Int) {
    // When detached, no dialog is shown. The negative button has no listener, so it only closes
    // the dialog.
    val context = context ?: return
    AlertDialog.Builder(context)
        .setTitle(titleRes)
        .setMessage(messageRes)
        .setPositiveButton(R.string.settings) { _, _ ->
            startActivity(context.makeApplicationSettingsIntent())
        }
        .setNegativeButton(R.string.not_now, null)
        .show()
}

fun Fragment.showNeverAskAgainDialog(permissionType: String, isOwner: Boolean) {
    this.context ?: return
    // The title and message pair is picked by permission and role. For example, RECORD_AUDIO with
    // isOwner false gives need_mic_dialog_title and need_mic_dialog_msg_for_call.
    val (title, msg) = when (permissionType) {
        Manifest.permission.CAMERA -> {
            if (isOwner) {
                R.string.need_camera_dialog_title to R.string.need_camera_dialog_msg_for_host_call
            } else {
                R.string.need_camera_dialog_title to R.string.need_camera_dialog_msg_for_participant_call
            }
        }

        Manifest.permission.BLUETOOTH -> {
            if (isOwner) {
                R.string.need_bluetooth_dialog_title to R.string.need_bluetooth_dialog_msg_for_call
            } else {
                R.string.need_bluetooth_dialog_title to R.string.need_bluetooth_dialog_msg_for_participant_call
            }
        }

        Manifest.permission.RECORD_AUDIO -> {
            if (isOwner) {
                R.string.need_mic_dialog_title to R.string.need_mic_dialog_msg_for_call_as_host
            } else {
                R.string.need_mic_dialog_title to R.string.need_mic_dialog_msg_for_call
            }
        }

        else -> return
    }
    showNeverAskAgainDialog(title, msg)
}

fun Fragment.setTransparentStatusBar(): Window? {
    val activity = this.activity ?: return null
    val window = activity.window ?: return null
    // Both flags are cleared first so the fullscreen and translucent modes do not override the
    // layout flags and colour set next.
    window.clearFlags(
        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                or WindowManager.LayoutParams.FLAG_FULLSCREEN
    )
    // The content is laid out behind the status bar, and LIGHT_STATUS_BAR draws dark status icons
    // over it.
    @Suppress("DEPRECATION")
    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
    // The activity was found above, so requireContext has a context to return here.
    window.statusBarColor = ContextCompat.getColor(requireContext(), android.R.color.transparent)
    // The window is returned so the caller can adjust it further. The result is null when there is
    // no activity or window.
    return window
}

@SuppressLint("SourceLockedOrientationActivity")
fun Fragment.lockOnPortraitOrientation(): FragmentActivity? {
    val activity = this.activity ?: return null
    // The request stays on the activity after this fragment leaves, unless someone resets
    // requestedOrientation.
    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    return activity
}

fun Fragment.copyToClipboard(title: String, content: String) {
    // When detached, nothing is copied and no error is raised.
    context?.let {
        ClipboardUtil.copyToClipboard(it, title, content)
    }
}

fun Fragment.getDrawable(@DrawableRes resId: Int): Drawable? {
    val context = this.context ?: return null
    // Returns null when the fragment is detached.
    return AppCompatResources.getDrawable(context, resId)
}
