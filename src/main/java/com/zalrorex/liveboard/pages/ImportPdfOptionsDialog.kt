/*
 * Shows a dialog that previews the first selected PDF page in a portrait and a landscape board and
 * lets the user pick a padding corner and size before returning the import settings. onCreate
 * reads the configs from the arguments and starts a PdfLoader. When the load finishes, a Coil
 * ImageLoader is built around the opened file and renders the page into both previews. The corner
 * and size setters store the choice, mark the matching view as selected and refresh the previews.
 * The create button writes the padding into the configs only when the annotation box is checked,
 * notifies the listener and dismisses. onDestroy releases the loader, the image loader and the
 * file.
 */
package com.zalrorex.liveboard.pages

import android.app.Application
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import coil.ComponentRegistry
import coil.ImageLoader
import coil.ImageLoaderBuilder
import coil.request.LoadRequestBuilder
import coil.size.Scale
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.data.Corner
import com.zalrorex.liveboard.domain.PdfConverterService
import com.zalrorex.liveboard.services.PdfFile
import com.zalrorex.liveboard.services.PdfImageFetcher
import com.zalrorex.liveboard.services.PdfLoader
import com.zalrorex.liveboard.services.PdfPageData
import com.zalrorex.liveboard.widget.BoardPreview
import com.zalrorex.liveboard.widget.LandscapePreviewTarget
import com.zalrorex.liveboard.widget.PortraitPreviewTarget
import com.shockwave.pdfium.util.Size

/**
 * The hosting parent fragment, or the activity when there is no parent, must implement Listener,
 * or the cast in onAttach throws ClassCastException.
 */
class ImportPdfOptionsDialog : DialogFragment() {

    companion object {
        private const val ARG_IMPORT_CONFIGS = "arg.import_configs"

        /**
         * The configs travel as a Parcelable argument because onCreate reads them back with
         * getParcelable, so the dialog should be created through this method.
         */
        fun newInstance(importPdfConfigs: PdfConverterService.ImportPdfConfigs) =
            ImportPdfOptionsDialog().apply {
                arguments = bundleOf(ARG_IMPORT_CONFIGS to importPdfConfigs)
            }
    }

    interface Listener {
        fun onImportPdfPages(importConfigs: PdfConverterService.ImportPdfConfigs)
    }

    /**
     * Set in onCreate from the arguments. It is mutated in place by the create button before being
     * handed to the listener.
     */
    private lateinit var importConfigs: PdfConverterService.ImportPdfConfigs

    private var listener: Listener? = null
    /**
     * Non-null only while a load is running. onFinish clears it.
     */
    private var pdfLoader: PdfLoader? = null
    /**
     * pdfFile and pdfPageLoader are set together in onFinish and, with retainInstance, survive
     * view recreation so onViewCreated can redraw without reloading.
     */
    private var pdfFile: PdfFile? = null
    private var pdfPageLoader: ImageLoader? = null
    private var pageSize: Size? = null

    /**
     * Defaults match the small size option. onViewCreated reapplies them to the views.
     */
    private var paddingCorner = Corner.END
    private var paddingSize = 25

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A parent fragment takes precedence over the activity as the receiver of the result.
        listener = if (parentFragment != null) {
            parentFragment as Listener
        } else {
            context as Listener
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both the arguments and the parcelable must be present, or the !! throws.
        importConfigs = arguments!!.getParcelable(ARG_IMPORT_CONFIGS)!!
        loadPdfFile()
        // Retaining the instance keeps the loaded PDF across configuration changes, so onCreate
        // and its load do not rerun.
        retainInstance = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_import_pdf_options, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // On API 22 and above the device-default light alert theme is used. Older devices fall
        // back to the base Theme.
        val dialog = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Dialog(requireContext(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
        } else {
            Dialog(requireContext(), android.R.style.Theme)
        }
        // A transparent window background leaves only the inflated layout's own drawing visible.
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<CheckBox>(R.id.annotationCheckBox)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    setPaddingOptionEnabled(isChecked)
                }
            })

        requireView().findViewById<ImageView>(R.id.topCorner)
            .setOnClickListener { setPaddingCorner(Corner.TOP) }
        requireView().findViewById<ImageView>(R.id.bottomCorner)
            .setOnClickListener { setPaddingCorner(Corner.BOTTOM) }
        requireView().findViewById<ImageView>(R.id.startCorner)
            .setOnClickListener { setPaddingCorner(Corner.START) }
        requireView().findViewById<ImageView>(R.id.endCorner)
            .setOnClickListener { setPaddingCorner(Corner.END) }

        requireView().findViewById<TextView>(R.id.sizeSmall)
            .setOnClickListener { setPaddingSize(25) }
        requireView().findViewById<TextView>(R.id.sizeMedium)
            .setOnClickListener { setPaddingSize(50) }
        requireView().findViewById<TextView>(R.id.sizeLarge)
            .setOnClickListener { setPaddingSize(100) }

        requireView().findViewById<TextView>(R.id.createButton)
            .setOnClickListener {
                val checkBox = requireView().findViewById<CheckBox>(R.id.annotationCheckBox) ?: return@setOnClickListener
                // When unchecked, the configs keep whatever padding values they arrived with.
                if (checkBox.isChecked) {
                    importConfigs.paddingSize = paddingSize
                    importConfigs.paddingCorner = paddingCorner
                }
                listener?.onImportPdfPages(importConfigs)
                dismiss()
            }
        requireView().findViewById<TextView>(R.id.cancelButton)
            .setOnClickListener { dismiss() }

        // Local copies allow a smart cast of the mutable properties. If the load is still running,
        // onFinish renders the preview instead.
        val pdfPageLoader = this.pdfPageLoader
        val pdfFile = this.pdfFile
        if (pdfPageLoader != null && pdfFile != null) {
            loadPdfPreview(pdfPageLoader, pdfFile)
        }

        // Reapplying the stored choices syncs the selected states and previews after the view is
        // recreated.
        setPaddingCorner(paddingCorner)
        setPaddingSize(paddingSize)

        val checkBox = requireView().findViewById<CheckBox>(R.id.annotationCheckBox)
        setPaddingOptionEnabled(checkBox.isChecked)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Stops a pending load first. The image loader is shut down before the file is recycled,
        // since the fetcher registered in it was built around that file.
        pdfLoader?.cancel()
        pdfLoader = null

        pdfPageLoader?.shutdown()
        pdfPageLoader = null

        pdfFile?.recycle()
        pdfFile = null
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    private fun setPaddingOptionEnabled(isEnabled: Boolean) {
        val group = requireView().findViewById<Group>(R.id.paddingGroup)
        // GONE hides the padding choices entirely while annotation space is off.
        group.visibility = if (isEnabled) View.VISIBLE else View.GONE
        updatePreview()
    }

    /**
     * Exactly one corner view ends up selected, found by comparing each view's corner with the
     * argument.
     */
    private fun setPaddingCorner(corner: Corner) {
        paddingCorner = corner

        val topCornerView = requireView().findViewById<ImageView>(R.id.topCorner)
        topCornerView.isSelected = corner == Corner.TOP

        val bottomCornerView = requireView().findViewById<ImageView>(R.id.bottomCorner)
        bottomCornerView.isSelected = corner == Corner.BOTTOM

        val startCornerView = requireView().findViewById<ImageView>(R.id.startCorner)
        startCornerView.isSelected = corner == Corner.START

        val endCornerView = requireView().findViewById<ImageView>(R.id.endCorner)
        endCornerView.isSelected = corner == Corner.END

        updatePreview()
    }

    private fun setPaddingSize(size: Int) {
        paddingSize = size

        val sizeSmallView = requireView().findViewById<TextView>(R.id.sizeSmall)
        // Selection is derived from the value, so a size other than 25, 50 or 100 leaves no option
        // selected.
        sizeSmallView.isSelected = size == 25

        val sizeMediumView = requireView().findViewById<TextView>(R.id.sizeMedium)
        sizeMediumView.isSelected = size == 50

        val sizeLargeView = requireView().findViewById<TextView>(R.id.sizeLarge)
        sizeLargeView.isSelected = size == 100

        updatePreview()
    }

    private fun loadPdfFile() {
        val context = this.requireContext()
        val app = context.applicationContext as Application
        // The loader receives the Application context rather than the fragment's context.
        pdfLoader = object : PdfLoader(app, importConfigs.pdfUri, importConfigs.password) {
            override fun onFinish(pdfFile: PdfFile) {
                // If the fragment is no longer attached when loading ends, the result is dropped
                // without being stored.
                val context = this@ImportPdfOptionsDialog.context ?: return
                this@ImportPdfOptionsDialog.pdfLoader = null
                this@ImportPdfOptionsDialog.pdfFile = pdfFile
                // The registry maps PdfPageData requests to a PdfImageFetcher over this file, so
                // any request whose data is a PdfPageData is rendered from it.
                ImageLoaderBuilder(context)
                    .componentRegistry(
                        ComponentRegistry.Builder()
                            .add(PdfPageData::class.java, PdfImageFetcher(context.resources, pdfFile))
                            .build()
                    )
                    .build().also {
                        pdfPageLoader = it
                        loadPdfPreview(it, pdfFile)
                    }
            }

            // Any error code closes the dialog without notifying the listener.
            override fun onError(error: Int) {
                dismiss()
            }
        }
        pdfLoader!!.start()
    }

    private fun loadPdfPreview(pdfPageLoader: ImageLoader, pdfFile: PdfFile) {
        // Only the first selected page is previewed. pageIndexes must be non-null and non-empty,
        // or this throws.
        val pageIndex = importConfigs.pageIndexes!![0]
        // If the page fails to open, the previews get no page size, but the bitmap requests below
        // are still executed.
        if (pdfFile.openPage(pageIndex)) {
            val pageSize = pdfFile.getPageSize(pageIndex).also {
                this@ImportPdfOptionsDialog.pageSize = it
            }
            // Pass the page size to both previews
            requireView().findViewById<BoardPreview>(R.id.portraitPreview)
                .setPageSizes(pageSize.width, pageSize.height)
            requireView().findViewById<BoardPreview>(R.id.landscapePreview)
                .setPageSizes(pageSize.width, pageSize.height)
            updatePreview()
        }

        requireView().findViewById<BoardPreview>(R.id.portraitPreview).also {
            // The request size is the view's measured size at call time, which is 0 by 0 before
            // the first layout pass.
            val width = it.measuredWidth
            val height = it.measuredHeight
            // RGB_565 stores two bytes per pixel with no alpha. Scale.FIT keeps the whole page
            // inside the requested bounds.
            pdfPageLoader.execute(LoadRequestBuilder(it.context)
                .data(PdfPageData(pageIndex, width, height))
                .target(PortraitPreviewTarget(it))
                .bitmapConfig(Bitmap.Config.RGB_565)
                .scale(Scale.FIT)
                .build())
        }

        requireView().findViewById<BoardPreview>(R.id.landscapePreview).also {
            val width = it.measuredWidth
            val height = it.measuredHeight
            // Same request as the portrait one, but delivered to the landscape target.
            pdfPageLoader.execute(LoadRequestBuilder(it.context)
                .data(PdfPageData(pageIndex, width, height))
                .target(LandscapePreviewTarget(it))
                .bitmapConfig(Bitmap.Config.RGB_565)
                .scale(Scale.FIT)
                .build())
        }
    }

    /**
     * Both previews get the current corner and the padding, or 0 when the annotation box is
     * unchecked. For example, TOP with 50 checked gives updateSizes(TOP, 50), and unchecked gives
     * updateSizes(TOP, 0).
     */
    private fun updatePreview() {
        val portraitPreview = requireView().findViewById<BoardPreview>(R.id.portraitPreview)
        if (portraitPreview != null) {
            portraitPreview.updateSizes(paddingCorner, if (requireView().findViewById<CheckBox>(R.id.annotationCheckBox).isChecked) paddingSize else 0)
        }

        // Same null-tolerant update as the portrait preview, written with a safe call.
        requireView().findViewById<BoardPreview>(R.id.landscapePreview)?.let {
            it.updateSizes(paddingCorner, if (requireView().findViewById<CheckBox>(R.id.annotationCheckBox).isChecked) paddingSize else 0)
        }
    }
}
