/*
 * Shows the stored accounts in a list inside a dialog and switches the app to the one the user
 * taps. onCreateView reads the current account id and all stored account ids once and gives both
 * to AccountsAdapter. Each AccountHolder binds one id to that account's name, email and profile
 * image, and highlights the row of the current account. Tapping a different account logs an event,
 * asks AccountTaskExecutor to switch to it and dismisses the dialog. Tapping the current account
 * does nothing, and cancelling the dialog only logs an event.
 */
package com.zalrorex.liveboard.pages

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.LoadRequest
import coil.request.RequestDisposable
import coil.size.Scale
import com.zalrorex.liveboard.LiveBoardApplication
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.persistence.AccountPreferences
import com.zalrorex.liveboard.persistence.GeneralPreferences
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.CoilCircleTransformation

/**
 * Simple accounts lists used to switch accounts.
 */
class SwitchAccountDialog : DialogFragment() {

    companion object {
        fun newInstance(): SwitchAccountDialog {
            return SwitchAccountDialog()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val context = requireContext()
        val view = inflater.inflate(R.layout.dialog_switch_account, container, false)
        // Both preference reads happen here once, so the adapter's list and highlight reflect the
        // accounts stored when the view was created and are not refreshed later.
        view.findViewById<RecyclerView>(R.id.accountsList).run {
            layoutManager = LinearLayoutManager(context)
            adapter = AccountsAdapter(
                inflater,
                currentAccountId = GeneralPreferences.CURRENT_ACCOUNT.get(context),
                accountIds = AccountPreferences.getAccountIds(context))
        }
        return view
    }

    /**
     * This sets the transparent background to the dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        return dialog
    }

    /**
     * Runs on back press or outside touch but not on the dismiss() that follows a switch, so a
     * single interaction logs either the cancel event or the switch event, not both.
     */
    override fun onCancel(dialog: DialogInterface) {
        AnalyticsUtils.logEvent("switch_account_cancel")
    }

    /**
     * Adapter for [RecyclerView] used to display account items in the list.
     * @param inflater [LayoutInflater] used to inflate views of the list.
     * @param currentAccountId id of the current account being used.
     * @param accountIds ids from all the different stored accounts.
     */
    private inner class AccountsAdapter(private val inflater: LayoutInflater,
                                        val currentAccountId: String?,
                                        val accountIds: List<String>)
        : RecyclerView.Adapter<AccountsAdapter.AccountHolder>() {

        /**
         * Holders are reused across positions, so every bind must reset each view, and any image
         * load still running for a previous account must be dropped.
         */
        inner class AccountHolder(view: View) : RecyclerView.ViewHolder(view) {

            val accountImageView = view.findViewById<ImageView>(R.id.image)
            private val accountNameView = view.findViewById<TextView>(R.id.name)
            private val accountEmailView = view.findViewById<TextView>(R.id.email)
            /**
             * Keeps the running Coil request so the next bind can dispose it before starting
             * another load into the same ImageView.
             */
            private var loadRequest: RequestDisposable? = null

            init {
                view.setOnClickListener {
                    // adapterPosition is NO_POSITION while the item is being removed or its layout
                    // is pending, so indexing accountIds without this check could fail.
                    val position = adapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        val newAccountId = accountIds[position]
                        // If no current account is stored, currentAccountId is null and a tap on
                        // any row switches.
                        if (currentAccountId != newAccountId) {
                            AnalyticsUtils.logEvent("switch_account_switch")
                            AccountTaskExecutor.getInstance(it.context.applicationContext as LiveBoardApplication)
                                .switchAccount(newAccountId)
                            dismiss()
                        }
                    }
                }
            }

            /**
             * Tries sources in order: the stored local file if a name is saved and the file
             * exists, then the stored URL, then the bundled default. Each load is cropped to a
             * circle and scaled to fill the view.
             */
            private fun loadProfileImage(account: AccountPreferences) {
                // Without this, a slow earlier load could finish after rebinding and show another
                // account's picture in this row.
                loadRequest?.dispose()
                val localImagePath = account.localImageName.get(itemView.context)
                if (localImagePath != null) {
                    val localImage = FileManager(itemView.context, account.accountId).getProfileImage(localImagePath)
                    if (localImage.exists()) {
                        // If the local file fails to decode, onError builds a circular drawable
                        // from the default image by hand, because the circle transformation only
                        // applies to images Coil loads itself.
                        loadRequest = Coil.imageLoader(accountImageView.context).execute(LoadRequest.Builder(accountImageView.context)
                            .data(localImage)
                            .target(accountImageView)
                            .transformations(CoilCircleTransformation())
                            .scale(Scale.FILL)
                            .listener(
                                onSuccess = { _, _ ->

                                },
                                onError = { _, _ ->
                                    val bitmap = BitmapFactory.decodeResource(resources, R.drawable.default_profile_image)
                                    val dr = RoundedBitmapDrawableFactory.create(resources, bitmap)
                                    dr.isCircular = true
                                    accountImageView?.setImageDrawable(dr)
                                }
                            )
                            .build())
                        // Skips the URL and default branches once a local file has been handed to
                        // Coil.
                        return
                    }
                }
                // This point is reached when no local name is stored or the named file is missing.
                val imageUrl = account.imageUrl.get(itemView.context)
                if (imageUrl != null) {
                    loadRequest = Coil.imageLoader(accountImageView.context).execute(LoadRequest.Builder(accountImageView.context)
                        .data(imageUrl)
                        .target(accountImageView)
                        .transformations(CoilCircleTransformation())
                        .scale(Scale.FILL)
                        .build())
                } else {
                    loadRequest = Coil.imageLoader(accountImageView.context).execute(LoadRequest.Builder(accountImageView.context)
                        .data(R.drawable.default_profile_image)
                        .target(accountImageView)
                        .transformations(CoilCircleTransformation())
                        .scale(Scale.FILL)
                        .build())
                }
            }

            /**
             * Called from onBindViewHolder for each position. The background is set on every bind
             * so a recycled row does not keep the highlight of a previously bound account.
             */
            fun bind(accountId: String) {
                val account = AccountPreferences(accountId)

                loadProfileImage(account)
                itemView.setBackgroundColor(
                    if (currentAccountId == accountId) {
                        selectedBackgroundColor
                    } else {
                        passiveBackgroundColor
                    }
                )
                accountNameView.text = account.name.get(itemView.context)
                accountEmailView.text = account.email.get(itemView.context)
            }
        }

        /**
         * Both colours are parsed once per adapter instead of on every bind.
         */
        private val passiveBackgroundColor = Color.parseColor("#00000000")
        private val selectedBackgroundColor = Color.parseColor("#191EB270")

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountHolder {
            val view = inflater.inflate(R.layout.item_account, parent, false)
            return AccountHolder(view)
        }

        override fun onBindViewHolder(holder: AccountHolder, position: Int) {
            // Uses the same position-to-id mapping as the click listener, so a tapped row switches
            // to the account it shows.
            holder.bind(accountIds[position])
        }

        override fun getItemCount(): Int {
            return accountIds.size
        }

    }

}
