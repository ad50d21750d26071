/*
 * Shows and manages the participants of one board's live session: the participant list, the
 * session code, invites by email or contact, and the public link switch. The board id comes from
 * the fragment arguments. onCreate derives ownership and the viewOnly flag from the stored drawing
 * and registers observers on three task executors, whose results then drive progress views, toasts
 * and list reloads. The list is fed by the activity-scoped BoardViewModel, while invites, removals
 * and public-link changes go to the executors and return asynchronously through those observers.
 * Pending invitees live in toInviteContacts, matched by chips in the email chip group and by the
 * autocomplete adapter's ignore entries, so all three are changed together.
 */
package com.zalrorex.liveboard.pages

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.zalrorex.liveboard.LiveBoardApplication
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.adapter.ContactsAutocompleteAdapter
import com.zalrorex.liveboard.adapter.ParticipantsAdapter
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.SyncTaskExecutor
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.domain.manager.ParticipantManager
import com.zalrorex.liveboard.network.data.ParticipantsData
import com.zalrorex.liveboard.persistence.AccountPreferences
import com.zalrorex.liveboard.persistence.GeneralPreferences
import com.zalrorex.liveboard.persistence.entity.ContactEntity
import com.zalrorex.liveboard.persistence.entity.ParticipantEntity
import com.zalrorex.liveboard.text.SimpleTextWatcher
import com.zalrorex.liveboard.util.IntentUtils
import com.zalrorex.liveboard.util.KeyboardUtils
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.NetworkUtil
import com.zalrorex.liveboard.viewmodel.BoardViewModel

class ParticipantsFragment : Fragment() {
    /**
     * Set in onAttach and cleared in onDetach, so callbacks reach the host only while attached.
     */
    private var listener: Listener? = null

    /**
     * Read from the arguments in onCreate; every drawing lookup, observer filter and session call
     * uses it.
     */
    private var boardId: Long = 0
    private var sessionCode: String? = null
    /**
     * Starts true, so the invite controls stay hidden until resetBoardData finds a drawing that
     * this account owns and may still edit.
     */
    private var viewOnly: Boolean = true
    private var isOwner: Boolean = false
    /**
     * Owner id of the drawing; reloadParticipantsList moves the participant with this id to the
     * top of the list.
     */
    private var sessionOwnerId: String? = null

    private var participantsAdapter: ParticipantsAdapter? = null
    /**
     * Created only in initInviteMethods, after the drawing is found; the chip and key handlers use
     * it with !!, so they are wired only on that same path.
     */
    private var autocompleteAdapter: ContactsAutocompleteAdapter? = null
    private lateinit var participantManager: ParticipantManager

    private var sessionTaskExecutor: SessionTaskExecutor? = null
    private var syncTaskExecutor: SyncTaskExecutor? = null
    private var accountTaskExecutor: AccountTaskExecutor? = null

    /**
     * Set by the text watcher when the field becomes empty, so the backspace that emptied the
     * field does not also delete a chip; the next backspace key-up clears it.
     */
    private var skipDeletion: Boolean = false

    /**
     * Number of joined participants, including the owner; together with invitesCount it limits how
     * many new invites the invite button accepts.
     */
    private var participantsCount: Int = 0
    private var invitesCount: Int = 0

    /**
     * Contacts chosen but not yet invited, in the same order as their chips. The instance is
     * retained across configuration changes, so this list survives a new view and
     * initParticipantsList re-adds its chips.
     */
    private val toInviteContacts = mutableListOf<ContactEntity>()

    /**
     * The host is the parent fragment when there is one, otherwise the context; whichever it is
     * must implement Listener or the cast throws ClassCastException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        listener = (if (parentFragment != null) {
            parentFragment
        } else {
            context
        }) as Listener
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance, and with it the pending contacts and counters, when the activity is
        // recreated; only the view is rebuilt.
        retainInstance = true

        // Requires the arguments set by newInstance; requireArguments throws if the fragment was
        // built without them.
        resetBoardData(requireArguments().getLong(ARG_BOARD_ID))

        sessionTaskExecutor = SessionTaskExecutor.getInstance(requireContext().applicationContext as LiveBoardApplication)
        // Observers are bound to the fragment's lifecycle rather than the view's, so they can fire
        // while no view exists; the UI helpers they call check view for null first.
        sessionTaskExecutor!!.addObserver(this, sessionTaskObs, 1)

        syncTaskExecutor = SyncTaskExecutor.getInstance(requireContext().applicationContext as LiveBoardApplication)
        syncTaskExecutor!!.addObserver(this, syncTaskObs, 1)

        accountTaskExecutor = AccountTaskExecutor.getInstance(requireContext().applicationContext as LiveBoardApplication)
        accountTaskExecutor!!.addObserver(this, accountTaskObs, 16)
        participantManager = ParticipantManager(requireContext())
    }

    /**
     * Only inflates the layout; all wiring happens in onViewCreated once requireView() can be
     * used.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_participants, container, false)
    }

    /**
     * Order matters: the adapter must exist before the ViewModel observer can submit lists, and
     * the invite views are shown or hidden last, once viewOnly is known.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initToolbar()
        initParticipantsList()

        // Each emission from the activity-scoped view model replaces the displayed list and
        // recomputes the participant and invite counts.
        ViewModelProviders.of(requireActivity()).get(BoardViewModel::class.java).participantsLiveData.observe(this, Observer {
            reloadParticipantsList(it)
        })
        initInviteMethods()
        initPublicLink()

        // sessionCode may still be null here; the session observer fills it in later through
        // resetBoardData.
        requireView().findViewById<TextView>(R.id.sessionCodeView).text = sessionCode

        // Tapping empty space in the page hides the soft keyboard opened for the email field.
        view.setOnClickListener {
            context?.let {
                KeyboardUtils.hideKeyboard(it, requireView().findViewById(R.id.emailEditText))
            }
        }

        // Shares a link of the form website/session/serverId built from the stored drawing; a
        // missing drawing is only logged.
        requireView().findViewById<ImageView>(R.id.shareCodeButton).setOnClickListener {
            if (context != null) {
                val drawing = DrawingManager.getDrawing(boardId)
                if (drawing != null) {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/*"
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.participants_send_link_subject))
                    val sessionUrl = "${requireContext().getString(R.string.app_website)}/session/${drawing.serverId}"
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.participants_send_link_text, sessionUrl))

                    // When this check returns false the intent is not started and a toast is shown
                    // instead.
                    val android = IntentUtils.ensureApplication(requireContext(), intent)
                    if(android) {
                        startActivity(intent)
                    } else {

                        Toast.makeText(requireContext(), R.string.warning_send_message_app_not_found, Toast.LENGTH_SHORT).show()

                    }
                } else {
                    LogUtils.logException(IllegalArgumentException("Drawing not found id = $boardId"))
                }
            }
        }

        // Copies the session code under the clip label "Session Code"; a null code is passed to
        // the clipboard as is.
        requireView().findViewById<ImageView>(R.id.copyCodeButton).setOnClickListener {
            if (context != null) {
                val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("Session Code", sessionCode)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(requireContext(), R.string.participants_session_code_copied, Toast.LENGTH_SHORT).show()
            }
        }

        // Invite controls are visible only for editable boards, for example an owner on an
        // unfinished board with a non-external account.
        setInviteOptionsVisibility(!viewOnly)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Tablets get a close icon; on any device the navigation button hides the keyboard and asks
     * the host to close this page.
     */
    private fun initToolbar() {
        if (resources.getBoolean(R.bool.isTablet)) {
            requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_close)
        }
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            context?.also {
                KeyboardUtils.hideKeyboard(it, requireView().findViewById(R.id.emailEditText))

                listener?.apply {
                    closeParticipantsIfShown()
                }
            }
        }
    }

    /**
     * Re-adds chips for contacts kept from a previous view before the adapter is built.
     */
    private fun initParticipantsList() {
        val linearLayoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.participantsList).layoutManager = linearLayoutManager

        requireView().findViewById<RecyclerView>(R.id.participantsList).itemAnimator = DefaultItemAnimator()

        for (contact in toInviteContacts) {
            addEmailView(contact)
        }

        // Removing participants and changing drawing rights are offered only when isOwner &&
        // !viewOnly at the moment the view is created; the adapter is not rebuilt when those flags
        // change later.
        participantsAdapter =
                ParticipantsAdapter(
                    requireActivity(),
                    "",
                    isOwner && !viewOnly,
                    object:
                        ParticipantsAdapter.Listener {
                        // An email-only removal sends an empty id list, and an id-only removal
                        // (next callback) sends an empty email list; the result returns through
                        // syncTaskObs.
                        override fun onRemoveParticipantByEmail(email: String) {
                            this@ParticipantsFragment.removeParticipants(
                                ParticipantsData(mutableListOf(), mutableListOf(email))
                            )
                        }

                        override fun onRemoveParticipantById(participantId: String) {
                            this@ParticipantsFragment.removeParticipants(
                                ParticipantsData(mutableListOf(participantId), mutableListOf())
                            )
                        }

                        // Drawing rights go straight to the session executor; without a context
                        // the request is dropped.
                        override fun onEnableDrawing(participantId: String, enable: Boolean) {
                            if (context == null) {
                                return
                            }

                            SessionTaskExecutor.getInstance(requireContext().applicationContext as Application)
                                .enableParticipantDrawing(participantId, enable)
                        }

                        override fun onSetDrawingEnabled(enabled: Boolean) {
                            if(context == null) {
                                return
                            }

                            SessionTaskExecutor.getInstance(requireContext().applicationContext as Application)
                                .setDrawingEnabled(enabled)
                        }
                    }
                )
        requireView().findViewById<RecyclerView>(R.id.participantsList).adapter = participantsAdapter
    }

    /**
     * Wires the email field, its autocomplete, the chip group and the invite button. If the
     * drawing is missing it returns after setting the button state, leaving the other handlers
     * unset.
     */
    private fun initInviteMethods() {
        // Invite is enabled when there is at least one chip or some typed text.
        requireView().findViewById<ImageView>(R.id.inviteButton).isEnabled = toInviteContacts.isNotEmpty() || !requireView().findViewById<AutoCompleteTextView>(R.id.emailEditText).text.isNullOrEmpty()

        val drawing = DrawingManager.getDrawing(boardId)
        if (drawing == null) {
            LogUtils.logException(IllegalArgumentException("Board not found id: $boardId"))
            return
        }

        // Suggestions come from the drawing's group; emails already added as chips are registered
        // with the adapter through addIgnoreItemEmail.
        autocompleteAdapter = ContactsAutocompleteAdapter(requireContext(), drawing.groupId)
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.emailEditText).setAdapter(autocompleteAdapter)

        // Handles only key-up events for backspace and enter and consumes them; every other key
        // returns false so the field handles it normally.
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.emailEditText).setOnKeyListener(object: View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                // Here view is the fragment's view; once it is gone the key is consumed without
                // action.
                if (view == null) {
                    return true
                }

                if (event.action == KeyEvent.ACTION_UP) {
                    /* delete */
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        // Backspace removes the last chip only when the cursor sits at position 0
                        // with no selection, the field did not just become empty, and there are
                        // pending contacts. Trace: field holds "a", backspace empties it, the
                        // watcher sets skipDeletion, so this key-up removes nothing; a second
                        // backspace then removes the last chip.
                        if (requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.emailEditText).selectionEnd == requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.emailEditText).selectionStart
                            && requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.emailEditText).selectionEnd == 0
                            && !skipDeletion
                            && toInviteContacts.isNotEmpty()
                        ) {
                            // Chips occupy the first positions of the group in the same order as
                            // toInviteContacts, so the index size - 1 is the chip of the contact
                            // removed on the next line.
                            requireView().findViewById<ChipGroup>(R.id.emailChipGroup).removeViewAt(toInviteContacts.size - 1)
                            val contact = toInviteContacts.removeAt(toInviteContacts.size - 1)
                            autocompleteAdapter!!.removeIgnoreItemEmail(contact.email)
                            if (toInviteContacts.isEmpty()) {
                                requireView().findViewById<AppCompatImageView>(R.id.inviteButton).isEnabled = false
                            }
                        }
                        // Cleared on every backspace key-up, whether or not a chip was removed.
                        skipDeletion = false
                        return true
                    } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // Enter commits the trimmed text as a chip if it is a valid email,
                        // otherwise shows an error on the field; empty text does nothing.
                        val email = requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.emailEditText).text.toString().trim { it <= ' ' }
                        if (email.isNotEmpty()) {
                            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                                requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.emailEditText)
                                    .error = getString(R.string.error_incorrect_email_address)
                            } else {
                                addEmail(ContactEntity().apply { this@apply.email = email })
                            }
                        }
                        return true
                    }
                }
                return false
            }
        })

        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.emailEditText).addTextChangedListener(object : SimpleTextWatcher() {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Empty text arms skipDeletion and disables invite only when no chips remain.
                if (s.isEmpty()) {
                    skipDeletion = true

                    if (toInviteContacts.isEmpty()) {
                        requireView().findViewById<AppCompatImageView>(R.id.inviteButton).isEnabled = false
                    }
                } else {
                    if (s[s.length - 1] == ' ') {
                        val email = s.toString().trim { it <= ' ' }
                        if (email.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                            addEmail(ContactEntity().apply { this@apply.email = email })
                        }
                    }
                    // Any non-empty text enables invite, even if it is not yet a valid address;
                    // the click handler validates it.
                    requireView().findViewById<AppCompatImageView>(R.id.inviteButton).isEnabled = true
                }
            }
        })

        // Picking a suggestion adds that contact, with its server id if it has one, as a chip.
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.emailEditText).setOnItemClickListener { parent, view, position, id ->
            addEmail(autocompleteAdapter!!.getItem(position))
        }

        // Collects the chips plus any typed address, checks the plan's participant limit, then
        // sends the invite and resets the input; progress and the result arrive through
        // syncTaskObs.
        requireView().findViewById<AppCompatImageView>(R.id.inviteButton).setOnClickListener {
            if (context != null && listener != null) {
                if (view == null) {
                    return@setOnClickListener
                }
                LogUtils.log("Invite clicked", type = ParticipantsFragment::class)
                // Contacts with a server id are sent by id and the rest by email.
                val toInviteData = this@ParticipantsFragment.wrapContactsToInviteData(toInviteContacts)

                // Typed text is checked without trimming and, if valid, added as one more email.
                val email = requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.emailEditText).text.toString()
                if (email.isNotEmpty()) {
                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.emailEditText).error =
                            getString(R.string.error_incorrect_email_address)
                        return@setOnClickListener
                    } else {
                        toInviteData.emails.add(email)
                    }
                }

                val accountPreference = AccountPreferences.current(requireContext())
                // Falls back to a limit of 2 when there is no current account or no stored limit.
                val maxParticipants = accountPreference?.maxSessionParticipants?.get(requireContext()) ?: 2

                val newParticipants = toInviteData.emails.size + toInviteData.contactIds.size
                // Example: limit 5 with 2 participants and 1 pending invite leaves room for 2, so
                // adding 3 opens the dialog instead.
                val maxNewInvites = maxParticipants - invitesCount - participantsCount

                // A limit of 0 or below skips the check entirely.
                if (maxParticipants > 0 && newParticipants > maxNewInvites) {
                    val dialog = AlertDialog.Builder(requireContext())
                        .setTitle(R.string.upgrade_plan)
                        .setMessage(resources.getString(R.string.max_participants_dialog_message, maxParticipants))

                    // The change-plan button is offered only when the account reports an
                    // upgradable subscription; otherwise the dialog has a single OK.
                    if (accountPreference?.isSubscriptionUpgradable?.get(requireContext()) == true) {
                        dialog.setPositiveButton(R.string.max_participants_dialog_change_plan) { _, _ ->
                            SubscriptionsDialog.showSubscriptionScreen(this, 6)
                        }
                            .setNegativeButton(R.string.ok, null)
                    } else {
                        dialog.setPositiveButton(R.string.ok, null)
                    }

                    dialog.show()

                    return@setOnClickListener
                }

                // The pending state is reset right after the request is sent, without waiting for
                // its result.
                this@ParticipantsFragment.invite(toInviteData)
                toInviteContacts.clear()
                autocompleteAdapter!!.removeAllIgnores()
                requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.emailEditText).text = null
                KeyboardUtils.hideKeyboard(requireContext(), requireView().findViewById(R.id.emailEditText))
                // Removes every chip but keeps the group's last child.
                requireView().findViewById<ChipGroup>(R.id.emailChipGroup).removeViewsInLayout(0, requireView().findViewById<ChipGroup>(R.id.emailChipGroup).childCount - 1)
                requireView().findViewById<AppCompatImageView>(R.id.inviteButton).isEnabled = false
            }
        }
        // Tapping the chip group focuses the email field and opens the keyboard.
        requireView().findViewById<ChipGroup>(R.id.emailChipGroup).setOnClickListener {
            if (view != null && context != null) {
                if (!requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.emailEditText).hasFocus()) {
                    requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.emailEditText).requestFocus()
                }
                KeyboardUtils.showKeyboard(requireContext(), requireView().findViewById(R.id.emailEditText))
            }
        }
    }

    /**
     * Wires the public link switch and the button that copies the shown link.
     */
    private fun initPublicLink() {
        requireView().findViewById<SwitchCompat>(R.id.publicLinkSwitcher).setOnClickListener {
            if (sessionTaskExecutor == null) {
                return@setOnClickListener
            }

            val sessionManager = sessionTaskExecutor!!.sessionManager
            // With a link present, a click deletes it only while the live session is connected,
            // otherwise the switch is forced off; without a link, a click tries to create one.
            if (sessionManager.isPublicLinkCreated) {
                if (sessionManager.isLiveSessionConnected) {
                    sessionTaskExecutor!!.deleteSessionPublicLink()
                } else {
                    requireView().findViewById<SwitchCompat>(R.id.publicLinkSwitcher).isChecked = false
                }
            } else {
                createPublicLink()
            }
        }
        requireView().findViewById<ImageView>(R.id.copyPublicLinkButton).setOnClickListener {
            if (context != null) {
                val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip =
                    ClipData.newPlainText("Session Code", requireView().findViewById<TextView>(R.id.publicLink).text)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(requireContext(), R.string.participants_public_link_copied, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Recomputes ownership, viewOnly and the session code for the given board. Called from
     * onCreate and from session results, so it must work with or without a view.
     */
    private fun resetBoardData(boardId: Long) {
        this.boardId = boardId

        // A missing drawing resets the fields to their read-only defaults, but only if they were
        // editable; on first use viewOnly is already true and nothing changes.
        val drawing = DrawingManager.getDrawing(boardId)
        if (drawing == null) {
            if (!viewOnly) {
                viewOnly = true
                sessionOwnerId = null
                isOwner = false
                sessionCode = null
                view?.findViewById<TextView>(R.id.sessionCodeView)?.text = null
            }

            return
        }

        // Owner means the drawing's owner id equals the current account id from the general
        // preferences.
        isOwner = drawing.ownerId == GeneralPreferences.CURRENT_ACCOUNT.get(requireContext())
        sessionOwnerId = drawing.ownerId
        // Because ?: binds tighter than ||, this reads: not owner, or finished, or the account is
        // external, with a missing account counting as not external.
        viewOnly = !isOwner || drawing.isFinished || (AccountPreferences.current(requireContext()))?.isExternal?.get(requireContext()) ?: false


        // The session code is taken only when the session manager is currently on this board;
        // otherwise the previous code stays.
        val sessionManager = SessionTaskExecutor.getInstance(requireActivity().application).sessionManager
        if (sessionManager.boardId == boardId) {
            sessionCode = sessionManager.sessionCode
            view?.findViewById<TextView>(R.id.sessionCodeView)?.text = sessionCode
        }
    }

    /**
     * Called after account data is synced. Editable boards hide the invite options for external
     * accounts and otherwise refresh the public link row.
     */
    private fun onAccountPreferencesChanged() {
        val context = requireContext()
        if (viewOnly) {
            return
        }
        val isExternal = AccountPreferences.current(context)!!.isExternal.get(context)!!

        setInviteOptionsVisibility(!isExternal)

        if (!isExternal) {
            resetPublicLinkButtonState()
        }
    }

    /**
     * Reloads from the local store instead of the view model, used after invite and removal
     * results.
     */
    private fun reloadParticipantsList() {
        reloadParticipantsList(participantManager.getDrawingParticipants(boardId))
    }

    /**
     * Moves the owner to the top, stores the counts used by the invite limit, and submits the
     * joined participants plus, for editable boards, outstanding invites.
     */
    private fun reloadParticipantsList(receivedParticipants: List<ParticipantEntity>) {
        val participants = receivedParticipants.toMutableList()
        // Session owner goes first
        val participantsSize = participants.size
        // Example: [a, b, owner] becomes [owner, a, b]; without a matching id the order is
        // unchanged.
        for (i in 0 until participantsSize) {
            if (sessionOwnerId == participants[i].id) {
                participants.add(0, participants.removeAt(i))
                break
            }
        }
        participantsCount = participants.size

        // Read-only boards show only joined participants and leave invitesCount unchanged.
        if (viewOnly) {
            participantsAdapter!!.submitList(participants)
            return
        }

        // Invited entries whose server id matches a joined participant's id are dropped, so nobody
        // is counted both as joined and as invited.
        val invited = participantManager.getSessionInvitedParticipants(boardId).toMutableList()
        for (participant in participants) {
            for (i in 0 until invited.size) {
                if (TextUtils.equals(participant.id, invited[i].serverId)) {
                    invited.removeAt(i)
                    break
                }
            }
        }

         // invitesCount is pending email invites plus invited contacts that have not joined yet.
         val emailsInvited = participantManager.getSessionInvitedEmails(boardId)
                invitesCount = emailsInvited.size + invited.size

                participantsAdapter!!.submitList(participants, invited, emailsInvited)
    }

    /**
     * Records the contact and shows its chip; both must happen together to keep the list and the
     * chips aligned.
     */
    private fun addEmail(contact: ContactEntity) {
        toInviteContacts.add(contact)
        addEmailView(contact)
    }

    /**
     * Builds a closable chip for the contact, inserts it before the group's last child, clears the
     * field and registers the email with the autocomplete adapter.
     */
    private fun addEmailView(contact: ContactEntity) {
        // Without a context no chip is made, while addEmail has already recorded the contact.
        val context = context ?: return

        val chip = Chip(context)
        chip.isCloseIconVisible = true
        chip.isClickable = true
        chip.isCheckable = false
        chip.text = contact.email
        // Closing a chip removes its view, its autocomplete entry and its contact; invite is
        // disabled only when no chips and no typed text remain.
        chip.setOnCloseIconClickListener {
            requireView().findViewById<ChipGroup>(R.id.emailChipGroup).removeView(chip)
            autocompleteAdapter!!.removeIgnoreItemEmail(chip.text.toString())
            toInviteContacts.remove(contact)

            if (toInviteContacts.isEmpty()) {
                if (TextUtils.isEmpty(requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.emailEditText).text)) {
                    requireView().findViewById<AppCompatImageView>(R.id.inviteButton).isEnabled = false
                }
            }
        }
        requireView().findViewById<ChipGroup>(R.id.emailChipGroup).addView(chip, requireView().findViewById<ChipGroup>(R.id.emailChipGroup).childCount - 1)
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.emailEditText).text = null

        autocompleteAdapter!!.addIgnoreItemEmail(contact.email)
    }

    /**
     * Splits contacts by whether they have a server id. Example: one contact with id "7" and one
     * with only an email give ids ["7"] and emails [that address].
     */
    internal fun wrapContactsToInviteData(contacts: List<ContactEntity>): ParticipantsData {
        val ids = arrayListOf<String>()
        val emails = arrayListOf<String>()

        for (contact in contacts) {
            if (TextUtils.isEmpty(contact.serverId)) {
                emails.add(contact.email)
            } else {
                ids.add(contact.serverId!!)
            }
        }

        return ParticipantsData(ids, emails)
    }

    /**
     * Sends the invite only when the drawing exists and has a server id; otherwise the call does
     * nothing and no progress is shown.
     */
    internal fun invite(inviteData: ParticipantsData) {
        val drawing = DrawingManager.getDrawing(boardId) ?: return

        val sessionId = drawing.serverId
        if (TextUtils.isEmpty(sessionId)) {
            return
        }

        syncTaskExecutor?.inviteToSession(sessionId!!, inviteData)
    }

    /**
     * Same preconditions as invite; the result arrives as task 21 in syncTaskObs.
     */
    private fun removeParticipants(removeData: ParticipantsData) {
        val drawing = DrawingManager.getDrawing(boardId) ?: return

        val sessionId = drawing.serverId
        if (TextUtils.isEmpty(sessionId)) {
            return
        }

        syncTaskExecutor?.removeParticipantsFromSession(sessionId!!, removeData)
    }

    /**
     * Creates the link only when there is a network connection, the live session is connected and
     * the account may share with guests. In every other case the switch is turned back off.
     */
    private fun createPublicLink() {
        val context = requireContext()

        if (!NetworkUtil.hasConnection(context)) {
            view?.findViewById<SwitchCompat>(R.id.publicLinkSwitcher)?.isChecked = false
            Toast.makeText(context, R.string.error_no_connection, Toast.LENGTH_SHORT).show()
            return
        }

        if (!sessionTaskExecutor!!.sessionManager.isLiveSessionConnected) {
            view?.findViewById<SwitchCompat>(R.id.publicLinkSwitcher)?.isChecked = false
            return
        }

        if (AccountPreferences.current(context)?.canGuestShare?.get(context) == true) {
            sessionTaskExecutor!!.createSessionPublicLink()
        } else {
            view?.findViewById<SwitchCompat>(R.id.publicLinkSwitcher)?.isChecked = false
            // Without guest sharing the account data is re-synced with this request code;
            // accountTaskObs then retries creation or opens the subscription screen.
            accountTaskExecutor!!.syncAccountData(TASK_REQUEST_SHARE_PUBLIC_LINK, null)
        }
    }

    /**
     * Shows or hides the public link row from the account's plan and ownership, then fetches or
     * shows the link.
     */
    private fun resetPublicLinkButtonState() {
        val accountPreferences = AccountPreferences.current(requireContext())
        val canGuestShare = accountPreferences?.canGuestShare?.get(requireContext()) ?: false
        val isEnterprise= accountPreferences?.isEnterprise?.get(requireContext()) ?: false
        val isUpgradable = accountPreferences?.isSubscriptionUpgradable?.get(requireContext()) ?: false

        // && binds tighter than ||: the row hides for non-owners, and for owners who cannot share
        // with guests when the plan is enterprise or not upgradable. Example: an owner without
        // guest sharing on an upgradable non-enterprise plan sees the row with its badge, but no
        // link.
        if ((isEnterprise || !isUpgradable) && !canGuestShare || !isOwner) {
            requireView().findViewById<TextView>(R.id.publicLinkLabel).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.publicLinkBadge).visibility = View.GONE
            requireView().findViewById<SwitchCompat>(R.id.publicLinkSwitcher).visibility = View.GONE
            requireView().findViewById<ProgressBar>(R.id.publicLinkProgressBar).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.publicLink).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.copyPublicLinkButton).visibility = View.GONE

            return
        }

        requireView().findViewById<TextView>(R.id.publicLinkLabel).visibility = View.VISIBLE
        // The badge shows exactly when guest sharing is not allowed.
        requireView().findViewById<ImageView>(R.id.publicLinkBadge).visibility = if (canGuestShare) View.GONE else View.VISIBLE

        if (!canGuestShare) {
            hidePublicLink()

            return
        }

        val sessionManager = sessionTaskExecutor!!.sessionManager
        // While connected, a link not fetched yet is requested and shown later by sessionTaskObs;
        // otherwise an existing link is shown from the manager's cached value.
        if (sessionManager.isLiveSessionConnected && !sessionManager.isPublicLinkFetched) {
            sessionTaskExecutor!!.fetchSessionPublicLink()
        } else {
            if (sessionManager.isPublicLinkCreated) {
                showPublicLink(sessionManager.publicLink)
            }
        }
    }

    /**
     * Ignores tasks for other boards. Each task number is handled by its effect: reloading board
     * data, or showing progress, the link, or an error for the public link.
     */
    private val sessionTaskObs = Observer<SessionTaskExecutor.Task> {
        if (it!!.boardId != boardId) {
            return@Observer
        }

        when (it.task) {
            // A result of 1 for task 1 re-reads ownership and the session code.
            1 -> {
                if (it.result == 1) {
                    resetBoardData(boardId)
                }
            }
            // For tasks 8 and 7, result 0 shows progress, result 1 shows or hides the link from
            // the manager's state, and result 2 turns the switch off with an optional error toast.
            8, 7 -> {
                when (it.result) {
                    0 -> showPublicLinkProgress()
                    1 -> {
                        hidePublicLinkProgress()

                        // data is cast to String only when the manager reports a created link.
                        if (sessionTaskExecutor!!.sessionManager.isPublicLinkCreated) {
                            showPublicLink(it.data as String)
                        } else {
                            hidePublicLink()
                        }
                    }
                    2 -> {
                        hidePublicLinkProgress()
                        view?.findViewById<SwitchCompat>(R.id.publicLinkSwitcher)?.isChecked = false
                        if (it.errorMsgRes != null) {
                            Toast.makeText(requireContext(), it.errorMsgRes!!, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            // For task 9, result 1 hides the link, while result 2 turns the switch back on because
            // the link was not removed.
            9 -> {
                when (it.result) {
                    0 -> showPublicLinkProgress()
                    1 -> {
                        hidePublicLinkProgress()
                        hidePublicLink()
                    }
                    2 -> {
                        hidePublicLinkProgress()
                        view?.findViewById<SwitchCompat>(R.id.publicLinkSwitcher)?.isChecked = true
                        if (it.errorMsgRes != null) {
                            Toast.makeText(requireContext(), it.errorMsgRes!!, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            // Task 4 recomputes the board state and may show or hide all invite controls.
            4 -> if (it.result == 1) {
                resetBoardData(it.boardId)
                setInviteOptionsVisibility(!viewOnly)
            }
        }
    }

    /**
     * Task 20 drives the invite button's progress and reloads the list on success; task 21 uses
     * the activity's progress handler, when the activity implements ProgressHandler, and also
     * reloads on success.
     */
    private val syncTaskObs = Observer<SyncTaskExecutor.Task> {
        if (it!!.task == 20) {
            when (it.result) {
                0 -> this@ParticipantsFragment.showInviteProgress()
                1 -> {
                    this@ParticipantsFragment.hideInviteProgress()
                    Toast.makeText(requireContext(), R.string.message_invite_request_sent, Toast.LENGTH_SHORT).show()
                    this@ParticipantsFragment.reloadParticipantsList()
                }
                2 -> {
                    this@ParticipantsFragment.hideInviteProgress()
                    if (it.errorMsgRes != null) {
                        Toast.makeText(requireContext(), it.errorMsgRes!!, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        } else if (it.task == 21) {
            when (it.result) {
                0 -> (activity as? ProgressHandler)?.showProgress()
                1 -> {
                    (activity as? ProgressHandler)?.dismissProgress()
                    this@ParticipantsFragment.reloadParticipantsList()
                }
                2 -> {
                    (activity as? ProgressHandler)?.dismissProgress()
                    if (it.errorMsgRes != null) {
                        Toast.makeText(requireContext(), it.errorMsgRes!!, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Fills in the link, checks the switch and shows the link and copy button; does nothing
     * without a view.
     */
    private fun showPublicLink(url: String?) {
        if (view == null) {
            return
        }

        requireView().findViewById<TextView>(R.id.publicLink).text = url
        requireView().findViewById<SwitchCompat>(R.id.publicLinkSwitcher).isChecked = true
        requireView().findViewById<ImageView>(R.id.copyPublicLinkButton).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.publicLink).visibility = View.VISIBLE
    }

    /**
     * Reverses showPublicLink: clears the text, unchecks the switch and hides the link and copy
     * button.
     */
    private fun hidePublicLink() {
        if (view == null) {
            return
        }

        requireView().findViewById<TextView>(R.id.publicLink).text = null
        requireView().findViewById<SwitchCompat>(R.id.publicLinkSwitcher).isChecked = false
        requireView().findViewById<ImageView>(R.id.copyPublicLinkButton).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.publicLink).visibility = View.GONE
    }

    /**
     * The switch and its progress bar swap places so only one of them is visible.
     */
    private fun showPublicLinkProgress() {
        if (view == null) {
            return
        }

        requireView().findViewById<SwitchCompat>(R.id.publicLinkSwitcher).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.publicLinkProgressBar).visibility = View.VISIBLE
    }

    private fun hidePublicLinkProgress() {
        if (view == null) {
            return
        }

        requireView().findViewById<SwitchCompat>(R.id.publicLinkSwitcher).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.publicLinkProgressBar).visibility = View.GONE
    }

    /**
     * Replaces the invite button with a spinner while a request is running.
     */
    private fun showInviteProgress() {
        if (view == null) {
            return
        }

        requireView().findViewById<ProgressBar>(R.id.inviteProgressBar).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.inviteButton).visibility = View.GONE
    }

    private fun hideInviteProgress() {
        if (view == null) {
            return
        }

        requireView().findViewById<ProgressBar>(R.id.inviteProgressBar).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.inviteButton).visibility = View.VISIBLE
    }

    /**
     * Shows or hides every invite-related view at once; does nothing when there is no view.
     */
    private fun setInviteOptionsVisibility(visible: Boolean) {
        if (view == null) {
            return
        }

        // When shown, the public link row is not simply made visible but decided by
        // resetPublicLinkButtonState.
        if (visible) {
            requireView().findViewById<TextView>(R.id.sessionCodeLabel).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.sessionCodeView).visibility = View.VISIBLE

            requireView().findViewById<ImageView>(R.id.shareCodeButton).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.copyCodeButton).visibility = View.VISIBLE

            requireView().findViewById<TextView>(R.id.inviteByEmailLabel).visibility = View.VISIBLE
            requireView().findViewById<ChipGroup>(R.id.emailChipGroup).visibility = View.VISIBLE

            requireView().findViewById<View>(R.id.inviteDivider).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.inviteButton).visibility = View.VISIBLE

            resetPublicLinkButtonState()
        } else {
            requireView().findViewById<TextView>(R.id.sessionCodeLabel).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.sessionCodeView).visibility = View.GONE

            requireView().findViewById<ImageView>(R.id.shareCodeButton).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.copyCodeButton).visibility = View.GONE

            requireView().findViewById<TextView>(R.id.publicLinkLabel).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.publicLinkBadge).visibility = View.GONE
            requireView().findViewById<SwitchCompat>(R.id.publicLinkSwitcher).visibility = View.GONE
            requireView().findViewById<ProgressBar>(R.id.publicLinkProgressBar).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.publicLink).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.copyPublicLinkButton).visibility = View.GONE

            requireView().findViewById<TextView>(R.id.inviteByEmailLabel).visibility = View.GONE
            requireView().findViewById<ChipGroup>(R.id.emailChipGroup).visibility = View.GONE
            requireView().findViewById<View>(R.id.inviteDivider).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.inviteButton).visibility = View.GONE
            requireView().findViewById<ProgressBar>(R.id.inviteProgressBar).visibility = View.GONE
        }
    }

    /**
     * Only task 12 is handled: progress while syncing, then a refresh of the invite and public
     * link views from the new account data.
     */
    private val accountTaskObs = Observer<AccountTaskExecutor.Task> {
        if (it!!.task == 12) {
            when (it.result) {
                0 -> this@ParticipantsFragment.showPublicLinkProgress()
                1 -> {
                    this@ParticipantsFragment.hidePublicLinkProgress()
                    this@ParticipantsFragment.onAccountPreferencesChanged()

                    // Only the sync started by createPublicLink carries this request code; other
                    // syncs of task 12 refresh the views without trying to create a link.
                    if (it.requestCode == TASK_REQUEST_SHARE_PUBLIC_LINK) {
                        val allowed = AccountPreferences.current(requireContext())?.canGuestShare?.get(requireContext()) ?: false
                        if (allowed) {
                            this@ParticipantsFragment.createPublicLink()
                        } else {
                            SubscriptionsDialog.showSubscriptionScreen(this, 6)
                        }
                    }
                }
                2 -> {
                    this@ParticipantsFragment.hidePublicLinkProgress()
                    if (it.errorMsgRes != null) {
                        Toast.makeText(requireContext(), it.errorMsgRes!!, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Implemented by the parent fragment or the host activity, as checked in onAttach.
     */
    interface Listener {
        fun closeParticipantsIfShown()
    }

    companion object {
        private const val ARG_BOARD_ID = "arg.board_id"
        /**
         * Request code that marks account syncs started by createPublicLink.
         */
        private const val TASK_REQUEST_SHARE_PUBLIC_LINK = 5

        /**
         * The only way shown to pass the board id that onCreate reads back.
         */
        @JvmStatic
        fun newInstance(boardId: Long): ParticipantsFragment {
            val fragment = ParticipantsFragment()

            val args = Bundle()
            args.putLong(ARG_BOARD_ID, boardId)
            fragment.arguments = args
            return fragment
        }
    }
}
