/*
 * Shows an about dialog: onCreateView inflates the layout, then onViewCreated fills the version
 * label and the content text from string resources and routes the toolbar's navigation click to
 * the host activity's back handling.
 */
package com.zalrorex.liveboard.pages

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.zalrorex.liveboard.R

class AboutDialogFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dialog_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        //no navigation icon for tablet
        if (resources.getBoolean(R.bool.isTablet)) {
            val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
            toolbar.navigationIcon = null
        }

        //configure back button
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        val versionLabel = requireView().findViewById<TextView>(R.id.versionLabel)
        val versionName = "4.21.3"
        // The version name is the single format argument of the label string resource.
        versionLabel.text = getString(R.string.fragment_about_version_label, versionName)

        val text = requireView().findViewById<TextView>(R.id.text)
        // The website goes in as the first format argument and the support email as the second, so
        // this order must match the placeholders in the content string.
        text.text = getString(R.string.fragment_about_content_text,
                getString(R.string.company_website),
                getString(R.string.liveboard_support_email))
    }

    companion object {

        @JvmStatic
        fun newInstance() =
                AboutDialogFragment()
    }
}
