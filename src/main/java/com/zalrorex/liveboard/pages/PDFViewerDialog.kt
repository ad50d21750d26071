/*
 * Shows the pages of a PDF as a selectable thumbnail grid in a full-height bottom sheet and hands
 * the chosen page indexes back to its host. Loading starts in onCreate through a PdfLoader. When
 * it finishes, an adapter is built, the grid's column count and item size are derived from the
 * first page's aspect ratio, and the list is attached. Password errors open a child
 * EnterPasswordDialog whose view model events either dismiss this sheet or reload with the entered
 * password. The fragment is retained, so the loader, adapter and showProgress flag outlive view
 * recreation and are rebound in onViewCreated.
 */
package com.zalrorex.liveboard.pages

import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.adapter.PdfViewerAdapter
import com.zalrorex.liveboard.databinding.DialogPdfViewerBinding
import com.zalrorex.liveboard.domain.PdfConverterService
import com.zalrorex.liveboard.pages.dialogs.EnterPasswordDialog
import com.zalrorex.liveboard.pages.extensions.collect
import com.zalrorex.liveboard.pages.viewModels.EnterPasswordDialogViewModel
import com.zalrorex.liveboard.services.PdfFile
import com.zalrorex.liveboard.services.PdfLoader
import com.zalrorex.liveboard.util.showToast
import com.shockwave.pdfium.util.Size

class PDFViewerDialog : BottomSheetDialogFragment() {

    /**
     * Set in onAttach and cleared in onDetach, so it is null while detached.
     */
    private var listener: Listener? = null

    private var binding: DialogPdfViewerBinding? = null
    private var pdfLoader: PdfLoader? = null
    private var adapter: PdfViewerAdapter? = null
    private lateinit var importConfigs: PdfConverterService.ImportPdfConfigs
    /**
     * Default only; onCreate overwrites it from the arguments.
     */
    private var importCountLimit = 50
    private var spanCount = 2
    /**
     * Width divided by height of the first page; it stays at 0.5 until a document has loaded.
     */
    private var pageRatio = 0.5f
    /**
     * Remembers whether the loading overlay should be visible, so onViewCreated can restore it on
     * a new view.
     */
    private var showProgress = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement Listener, with a parent fragment taking precedence over the
        // activity; otherwise the cast throws.
        listener = if (parentFragment != null) {
            parentFragment as Listener
        } else {
            context as Listener
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        with(requireArguments()) {
            // Throws if the argument is absent, so instances must come from newInstance.
            importConfigs = getParcelable(ARG_IMPORT_CONFIGS)!!
            importCountLimit = getInt(ARG_IMPORT_COUNT_LIMIT)
        }
        // Loading begins before any view exists; the result is bound either in onFinish or later
        // in onViewCreated.
        loadPdf(null)
        // Keeps this instance, its loader and its adapter across configuration changes, so the PDF
        // is not reloaded.
        retainInstance = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = DialogPdfViewerBinding.inflate(inflater, container, false).apply {
        binding = this
    }.root

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        BottomSheetDialog(requireContext(), R.style.RoundedBottomSheetDialogTheme).apply {
            setOnShowListener {
                // The sheet may be shown after the fragment has detached, in which case no layout
                // is adjusted.
                if (this@PDFViewerDialog.context == null) return@setOnShowListener
                val sheet = (it as BottomSheetDialog).findViewById<FrameLayout>(
                    com.zalrorex.liveboard.R.id.design_bottom_sheet)!!
                val bsb = BottomSheetBehavior.from(sheet)
                // Peeking at the full screen height makes the sheet open at its full size instead
                // of half-collapsed.
                bsb.peekHeight = Resources.getSystem().displayMetrics.heightPixels
                sheet.layoutParams.apply {
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    height = ViewGroup.LayoutParams.MATCH_PARENT
                }
                // Needed so the new MATCH_PARENT params take effect on the already laid-out sheet.
                sheet.parent.requestLayout()
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initObservers()
        // The adapter exists here only if loading finished before this view was created, for
        // example after recreation of a retained instance.
        adapter?.let { adapter ->
            val size = calculateListItemSizeAndSpan()
            binding?.pdfViewer?.layoutManager = GridLayoutManager(requireContext(),
                spanCount, RecyclerView.VERTICAL, false)
            adapter.setItemDesiredSize(size)
            binding?.pdfViewer?.adapter = adapter
            updateSelectedPagesCount(adapter.selectedPagesCount, adapter.selectLimit)
        }
        binding?.selectAllCheckBox?.setOnClickListener {
            val adapter = adapter ?: return@setOnClickListener
            if ((it as CheckBox).isChecked) {
                adapter.selectAll()
            } else {
                adapter.deselectAll()
            }
            updateSelectedPagesCount(adapter.selectedPagesCount, adapter.selectLimit)
        }
        binding?.applyButton?.setOnClickListener {
            if (context == null) return@setOnClickListener
            val adapter = adapter ?: return@setOnClickListener
            // Indexes are collected in adapter order, which becomes the import order.
            val selectedIndexes = ArrayList<Int>()
            for (item in adapter.pageItems) {
                if (item.isSelected) {
                    selectedIndexes.add(item.pageIndex)
                }
            }
            if (selectedIndexes.isEmpty()) {
                showToast(R.string.import_pdf_error_no_page_selected)
                return@setOnClickListener
            }
            // Mutates the configs object read from the arguments before passing it to the host.
            importConfigs.pageIndexes = selectedIndexes
            listener?.onImportPdfPages(importConfigs)
            dismiss()
        }
        // Swallows clicks so the list underneath can't be used while loading
        binding?.progressBackground?.setOnClickListener { }
        if (showProgress) {
            showProgress()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a pending load and releases the adapter's resources.
        pdfLoader?.cancel()
        pdfLoader = null
        adapter?.recycle()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    private val itemsListener: PdfViewerAdapter.Listener = object : PdfViewerAdapter.Listener {
        override fun onSelectedPagesCountChanged(count: Int, limit: Int) {
            updateSelectedPagesCount(count, limit)
        }

        override fun onLimitReached() {
            showToast(R.string.error_pages_limit_reached)
        }
    }

    private val enterPasswordViewModel by viewModels<EnterPasswordDialogViewModel>()

    private fun initObservers() {
        // Both collectors are tied to the view lifecycle, so they restart with each new view.
        enterPasswordViewModel.actionCancelledEvent.collect(viewLifecycleOwner) {
            dismiss()
        }
        enterPasswordViewModel.openFileWithPasswordEvent.collect(viewLifecycleOwner) {
            // Stored in the configs as well, so the host receives the password with the selected
            // pages.
            importConfigs.password = it
            loadPdf(it)
        }
    }

    /**
     * Example: a width of 1080px minus 2×16px margin gives 1048. 140dp at density 2.625 is
     * 367.5px. A portrait ratio of 0.707 leaves that unchanged, so the span is 1048/367.5 = 2.85,
     * truncated to 2. With 8px spacing the width is (1048−32)/2 = 508, and the height 508/0.707 ≈
     * 718, both even.
     */
    private fun calculateListItemSizeAndSpan(): Size {
        val displayMetrics = resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels - resources.getDimension(
            R.dimen.dialog_pdf_viewer_list_margin) * 2
        var itemDesiredWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            THUMBNAIL_SIZE_IN_DP, displayMetrics)
        // Square or landscape pages widen the desired cell by the ratio, which gives fewer
        // columns.
        if (!(pageRatio < 1)) {
            itemDesiredWidth *= pageRatio
        }
        spanCount = (screenWidth / itemDesiredWidth).toInt()
        if (spanCount < 1) {
            spanCount = 1
        }
        val screenSpacing = resources.getDimension(R.dimen.dialog_pdf_viewer_list_item_margin)
        val itemWidth = ((screenWidth - spanCount * 2 * screenSpacing) / spanCount).toInt()
            .let { it - it % 2 }
        return Size(itemWidth, itemWidth.let {
            val desiredHeight = (it / pageRatio).toInt()
            desiredHeight - desiredHeight % 2
        })
    }

    private fun updateSelectedPagesCount(count: Int, limit: Int): DialogPdfViewerBinding? =
        binding?.apply {
            selectedLabel.text = getString(R.string.pdf_viewer_dialog_selected, count, limit)
            // The select-all box is shown as checked only when the selection has reached the limit
            // exactly.
            selectAllCheckBox.isChecked = count == limit
        }

    private fun loadPdf(password: String?) {
        // Cancels any earlier load, so a retry with a new password replaces it.
        pdfLoader?.cancel()
        pdfLoader = object : PdfLoader(requireContext().applicationContext as Application,
            importConfigs.pdfUri, password) {
            override fun onFinish(pdfFile: PdfFile) {
                dismissProgress()
                // If the fragment has detached, the result is dropped and onViewCreated has no
                // adapter to bind.
                val ctx = this@PDFViewerDialog.context ?: return
                this@PDFViewerDialog.pdfLoader = null
                adapter = PdfViewerAdapter(ctx.applicationContext, pdfFile, importCountLimit)
                val adapter = adapter!!
                updateSelectedPagesCount(0, adapter.selectLimit)
                // The ratio and item size are computed only if page 0 opens; otherwise the adapter
                // keeps whatever default size it has.
                if (pdfFile.openPage(0)) {
                    pageRatio = pdfFile.getPageSize(0)
                        .let { it.width.toFloat() / it.height.toFloat() }
                    val size = calculateListItemSizeAndSpan()
                    adapter.setItemDesiredSize(size)
                }
                adapter.listener = itemsListener
                binding?.apply {
                    pdfViewer.layoutManager = GridLayoutManager(requireContext(),
                        spanCount, RecyclerView.VERTICAL, false)
                    pdfViewer.adapter = this@PDFViewerDialog.adapter
                }
            }

            override fun onError(error: Int) {
                dismissProgress()
                if (this@PDFViewerDialog.context == null) return
                // Codes 1 and 2 both ask for a password, differing only in the flag passed to the
                // dialog. Codes 3 and 4 show the file-not-found and not-a-PDF messages and close
                // the sheet. Any other code is ignored, leaving the sheet open and empty.
                when (error) {
                    1 -> {
                        EnterPasswordDialog.newInstance(true).show(childFragmentManager,
                            EnterPasswordDialog::class.java.name)
                    }
                    2 -> {
                        EnterPasswordDialog.newInstance(false).show(childFragmentManager,
                            EnterPasswordDialog::class.java.name)
                    }
                    3 -> {
                        showToast(R.string.error_file_not_found, true)
                        dismiss()
                    }
                    4 -> {
                        showToast(R.string.error_file_not_pdf, true)
                        dismiss()
                    }
                }
            }
        }.apply { start() }
        // Shown after the loader has started; onFinish and onError hide it again.
        showProgress()
    }

    private fun showProgress(): DialogPdfViewerBinding? = binding?.apply {
        showProgress = true
        // The flag is still recorded without a view, so onViewCreated can apply it later.
        if (this@PDFViewerDialog.view == null) {
            return@apply
        }
        progressBar.visibility = View.VISIBLE
        progressBackground.visibility = View.VISIBLE
    }

    private fun dismissProgress(): DialogPdfViewerBinding? = binding?.apply {
        showProgress = false
        if (this@PDFViewerDialog.view == null) {
            return@apply
        }
        progressBar.visibility = View.GONE
        progressBackground.visibility = View.GONE
    }

    /**
     * Implemented by the parent fragment or the activity; it receives the configs with pageIndexes
     * filled in.
     */
    interface Listener {

        fun onImportPdfPages(importConfigs: PdfConverterService.ImportPdfConfigs)
    }

    companion object {

        private const val ARG_IMPORT_COUNT_LIMIT = "arg.import_count_limit"
        private const val ARG_IMPORT_CONFIGS = "arg.import_configs"
        private const val THUMBNAIL_SIZE_IN_DP = 140f

        /**
         * The only supported way to create this dialog, because onCreate requires both arguments.
         */
        fun newInstance(
            configs: PdfConverterService.ImportPdfConfigs,
            importCountLimit: Int
        ): PDFViewerDialog {
            val args = Bundle().apply {
                putParcelable(ARG_IMPORT_CONFIGS, configs)
                putInt(ARG_IMPORT_COUNT_LIMIT, importCountLimit)
            }
            return PDFViewerDialog().apply { arguments = args }
        }
    }
}
