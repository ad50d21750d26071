package com.zalrorex.liveboard.pages.screens

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.api.ImageViews
import coil.request.LoadRequestBuilder
import coil.size.Scale

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.data.ParticipantStatus
import com.zalrorex.liveboard.pages.BoardActivity
import com.zalrorex.liveboard.persistence.GeneralPreferences
import com.zalrorex.liveboard.persistence.entity.ParticipantEntity
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.BitmapUtils
import com.zalrorex.liveboard.util.CoilCircleTransformation
import com.zalrorex.liveboard.util.dpToPixel
import com.zalrorex.liveboard.util.getTimeAgo
import com.zalrorex.liveboard.viewmodel.BoardViewModel
import com.zalrorex.liveboard.widget.SwipeCollapsibleLayout

/**
 * Floating participant panel that lives in the BoardViewModel so it outlives the activity. Each
 * new activity re-inflates and re-binds its views, and any state held here (expanded flag,
 * visibility, participant list) is restored onto those views.
 */
class PresenceScreen private constructor() {
    /**
     * Set by initInstance and setActivity and cleared on ON_DESTROY, so this object never keeps a
     * destroyed activity alive.
     */
    private var activity: BoardActivity? = null
    /**
     * The list last given to reloadList, with the session owner removed. initParticipantsList uses
     * it to fill a fresh adapter after re-inflation, and the bulk permission change iterates over
     * it.
     */
    private var participants = listOf<ParticipantEntity>()

    private var layout: SwipeCollapsibleLayout? = null
    private var expandButton: View? = null
    private var menuButton: View? = null
    private var participantsList: RecyclerView? = null
    /**
     * True while the 3-second update loop is scheduled; it stops the loop from being started
     * twice.
     */
    private var updateStarted = false

    var visible = true
        private set
    private var isExpanded = false
    private val timeUpdateHandler = Handler()
    /**
     * Set once views are inflated into the current activity. It is reset on destroy so the next
     * activity inflates its own copy.
     */
    private var viewsAdded = false

    /**
     * Lifecycle hooks of the current activity. An observer added after the activity is already
     * created still receives ON_CREATE, so addViews runs no matter when setActivity is called.
     */
    private val activityLifecycleObs = object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        fun onCreate() {
            addViews(activity!!)
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onDestroy() {
            // Views belong to the dying activity, so all view references are dropped before the
            // activity reference is cleared.
            unbindViews()
            viewsAdded = false
            activity?.lifecycle?.removeObserver(this)
            activity = null
        }
    }

    fun setActivity(activity: BoardActivity) {
        // Both flags must be true for the activity to be skipped.
        if (activity.isDestroyed && activity.isFinishing) {
            return
        }
        this.activity = activity
        activity.lifecycle.addObserver(activityLifecycleObs)
    }

    /**
     * Shows every participant except the session owner. The owner's row is removed only once, at
     * the first matching id.
     */
    fun reloadList(receivedParticipants: List<ParticipantEntity>, sessionOwnerId: String) {
        val participants = receivedParticipants.toMutableList()
        // The field holds the same mutable list, so the owner removal below also applies to it,
        // and bulk permission changes skip the owner.
        this.participants = participants

        for (i in participants.indices) {
            if (participants[i].id == sessionOwnerId) {
                participants.removeAt(i)
                break
            }
        }
        // If views are not bound yet, the list is only stored, and initParticipantsList uses it
        // later.
        participantsList?.apply {
            (adapter as ParticipantsAdapter)
                .reloadList(participants)
        }
    }

    /**
     * Saved even while unbound, so bindViews can apply it again to new views. Setting it to
     * visible restarts the update loop if that loop had stopped.
     */
    fun setVisibility(visible: Boolean) {
        this.visible = visible
        layout?.visibility = if (visible) View.VISIBLE else View.GONE
        startPeriodicUpdate()
    }

    /**
     * Runs only once per activity. The panel sits under the top-right controls and stretches to
     * the parent's bottom, with its width set by its content.
     */
    private fun addViews(activity: BoardActivity) {
        if (!viewsAdded) {
            val rootView = activity.findViewById<ConstraintLayout>(R.id.rootView)
            val screenRoot = LayoutInflater.from(activity)
                .inflate(R.layout.screen_presence, rootView, false)
            val layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
            )
            layoutParams.topToBottom = R.id.topRightControls
            layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            screenRoot.layoutParams = layoutParams
            // Inserted at child index 6 rather than appended, which places it at that position in
            // the root's drawing order.
            rootView.addView(screenRoot, 6)

            bindViews()
            viewsAdded = true
        }
    }

    /**
     * Must run after inflation, since every lookup searches the activity's whole view tree.
     */
    private fun bindViews() {
        activity?.let {
            layout = it.findViewById(R.id.presenceScreenLayout)
            expandButton = it.findViewById(R.id.expandButton)
            menuButton = it.findViewById(R.id.menuButton)
            participantsList = it.findViewById(R.id.participantsList)
            initParticipantsList(it)
            initButtonsListener()
            // Applies the stored visibility to the new layout and starts periodic status updates
            // if visible.
            setVisibility(visible)
            // Restores the expanded state across activity recreation so the button matches
            // isExpanded.
            expandButton!!.isSelected = isExpanded
        }
    }

    private fun unbindViews() {
        layout = null
        expandButton = null
        menuButton = null
        participantsList = null
    }

    /**
     * Each bind creates a new adapter, seeded with the stored list, because the old RecyclerView
     * is gone.
     */
    private fun initParticipantsList(context: Context) {
        participantsList!!.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        val adapter = ParticipantsAdapter(context)

        adapter.reloadList(participants)
        adapter.listener = object : ParticipantsAdapter.Listener {
            // The toggle only sends the request through SessionTaskExecutor. The row changes once
            // a new list reaches reloadList.
            override fun onChangeParticipantDrawPermission(participantId: String, enable: Boolean) {
                activity?.also {
                    SessionTaskExecutor.getInstance(it.application)
                        .enableParticipantDrawing(participantId, enable)
                }
            }
        }
        participantsList!!.adapter = adapter
    }

    private fun initButtonsListener() {
        expandButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // The button's selected state is the source of truth, and isExpanded copies it so
                // bindViews can restore it later.
                v.isSelected = !v.isSelected
                isExpanded = v.isSelected

                if (v.isSelected) {
                    layout?.expand()
                } else {
                    layout?.collapse()
                }
            }
        })

        menuButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                showMenu()
            }
        })
    }

    private fun showMenu() {
        val activity = activity ?: return
        val menuButton = menuButton ?: return

        // The menu is anchored to the menu button and needs both it and the activity. If either is
        // gone, showMenu returns without showing it.
        val popup = PopupMenu(activity, menuButton)
        popup.inflate(R.menu.participants_tab)
        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.action_enable_all_drawing -> {
                        AnalyticsUtils.logEvent("presence_enable_participants_drawing")
                        changeDrawingPermissionForAll(activity, true)
                    }
                    R.id.action_disable_all_drawing -> {
                        AnalyticsUtils.logEvent("presence_disable_participants_drawing")
                        changeDrawingPermissionForAll(activity, false)
                    }
                }
                // Every item counts as handled, including ids not matched above.
                return true
            }
        })
        popup.show()
    }

    /**
     * Sends one request per participant in the stored list. The owner is not among them, because
     * reloadList removed it.
     */
    private fun changeDrawingPermissionForAll(activity: Activity, enable: Boolean) {
        val sessionTaskExecutor = SessionTaskExecutor.getInstance(activity.application)
        for (participant in participants) {
            sessionTaskExecutor.enableParticipantDrawing(participant.id, enable)
        }
    }

    /**
     * Entry point of the update loop. It does nothing while hidden or while a loop is already
     * scheduled.
     */
    private fun startPeriodicUpdate() {
        if (!visible) {
            return
        }

        if (updateStarted) {
            return
        }
        updateStarted = true

        updateStatuses()
        rerunUpdate()
    }

    /**
     * Reschedules itself every 3000 ms. When the panel becomes hidden, the next tick ends the loop
     * and clears updateStarted so a later setVisibility(true) can start it again.
     */
    private fun rerunUpdate() {
        if (!visible) {
            updateStarted = false
            return
        }

        timeUpdateHandler.postDelayed(object : Runnable {
            override fun run() {
                updateStatuses()
                rerunUpdate()
            }
        }, 3000L)
    }

    /**
     * Only rows attached to the RecyclerView are redrawn. Off-screen rows get current status when
     * they are bound again.
     */
    private fun updateStatuses() {
        participantsList?.run {
            val count = childCount
            for (i in 0 until count) {
                val viewHolder = getChildViewHolder(getChildAt(i)) as ParticipantsAdapter.ParticipantHolder
                viewHolder.updateStatus()
            }
        }
    }

    /**
     * Shows participant rows. List changes are diffed in the background by AsyncListDiffer, and
     * row clicks are passed on through Listener.
     */
    class ParticipantsAdapter(private val context: Context): RecyclerView.Adapter<ParticipantsAdapter.ParticipantHolder>() {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<ParticipantEntity>() {
            // Participants are matched by id, so a renamed participant keeps the same row.
            override fun areItemsTheSame(oldItem: ParticipantEntity, newItem: ParticipantEntity): Boolean {
                return oldItem.id == newItem.id
            }

            // A status change counts as unchanged while the new status is not ONLINE and changed
            // 3000 ms ago or less. For example, going AWAY 1 s ago is not redrawn by the diff. The
            // periodic updateStatus shows it once the 3 s have passed.
            override fun areContentsTheSame(oldItem: ParticipantEntity, newItem: ParticipantEntity): Boolean {
                return oldItem.isDrawingEnabled == newItem.isDrawingEnabled && oldItem.name == newItem.name &&
                        (oldItem.status == newItem.status ||
                                newItem.statusEnum != ParticipantStatus.ONLINE && System.currentTimeMillis() - newItem.statusChangeDate <= 3000L ) &&
                        oldItem.profileImageURL == newItem.profileImageURL
            }
        }

        private val avatarSize = context.resources.getDimensionPixelSize(R.dimen.participant_screen_avatar_size)
        /**
         * Text size and ring stroke width are converted from dp to pixels once per adapter.
         */
        private val avatarTextSize = context.dpToPixel(18F)
        private val avatarCircleSize = context.dpToPixel(2F)
        private val onlineColor = Color.parseColor("#25d06c")
        private val offlineColor = Color.parseColor("#adadad")
        private val awayColor = Color.parseColor("#ffcc1b")
        private val gray = Color.parseColor("#eff3f6")
        private val blue = Color.parseColor("#32325d")
        private val inflater = LayoutInflater.from(context)
        /**
         * Holds the displayed list. Item count and getItem read currentList, which changes only
         * when a background diff is applied.
         */
        private val participants = AsyncListDiffer<ParticipantEntity>(this, DIFF_CALLBACK)
        /**
         * The current account's row has its drawing toggle hidden in bind.
         */
        private val currentUserId = GeneralPreferences.CURRENT_ACCOUNT.get(context)
        var listener: ParticipantsAdapter.Listener? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParticipantHolder {
            val view = inflater.inflate(R.layout.item_presence_participant, parent, false)
            return ParticipantHolder(view)
        }

        override fun onBindViewHolder(holder: ParticipantHolder, position: Int) {
            holder.bind(getItem(position))
        }

        override fun getItemCount(): Int {
            return participants.currentList.size
        }

        /**
         * Each submit replaces the previous list. Rows are updated only where the diff callback
         * finds changes.
         */
        fun reloadList(participants: List<ParticipantEntity>) {
            this.participants.submitList(participants)
        }

        fun getItem(position: Int): ParticipantEntity {
            return participants.currentList[position]
        }

        inner class ParticipantHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            private val avatar = itemView.findViewById<ImageView>(R.id.avatar)
            private val avatarRing = itemView.findViewById<View>(R.id.avatarRing)
            val drawingAllowedView: ImageView = itemView.findViewById(R.id.drawingAllowedView)
            private val nameView = itemView.findViewById<TextView>(R.id.nameView)
            private val statusView = itemView.findViewById<TextView>(R.id.statusView)
            /**
             * Records the initial letter or URL shown last, so a re-bind with the same avatar does
             * not reload it.
             */
            private var loadedImageUri: String? = null

            /**
             * The permission icon and the avatar ring both trigger the same toggle.
             */
            init {
                val onClickListener = object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val position = adapterPosition
                        // The adapter position is negative while the holder is not bound to a
                        // current item, for example during removal, and such clicks are ignored.
                        if (position < 0) {
                            return
                        }
                        // Asks for the opposite of the shown state, since isActivated mirrors
                        // isDrawingEnabled from bind.
                        listener?.onChangeParticipantDrawPermission(getItem(position).id, !drawingAllowedView.isActivated)
                    }
                }
                drawingAllowedView.setOnClickListener(onClickListener)
                avatarRing.setOnClickListener(onClickListener)
            }

            fun bind(participant: ParticipantEntity) {
                nameView.text = participant.name
                updateStatus(participant)
                if (participant.id == currentUserId) {
                    drawingAllowedView.visibility = View.GONE
                } else {
                    drawingAllowedView.visibility = View.VISIBLE
                    drawingAllowedView.isActivated = participant.isDrawingEnabled

                    // Colors are swapped by state: when drawing is allowed the icon is gray on
                    // blue, otherwise blue on gray.
                    drawingAllowedView.setColorFilter(if (participant.isDrawingEnabled) gray else blue)
                    (drawingAllowedView.background as GradientDrawable).setColor(if (participant.isDrawingEnabled) blue else gray)
                }

                // With no URL the avatar is the initial letter, for example "Maria" gives "M", and
                // an empty or null name gives "A".
                if (participant.profileImageURL.isNullOrBlank()) {
                    val text = if (!TextUtils.isEmpty(participant.name)) participant.name!!.substring(0, 1) else "A";
                    if (text != loadedImageUri) {
                        // Clears any Coil request still on the avatar so a late image load cannot
                        // replace the letter bitmap.
                        ImageViews.clear(avatar)
                        loadedImageUri = text
                        avatar.setImageBitmap(createRoundBitmap(text))
                    }
                } else if (loadedImageUri != participant.profileImageURL) {
                    // The URL is recorded before loading starts, so re-binds during the load do
                    // not start it again.
                    ImageViews.clear(avatar)
                    loadedImageUri = participant.profileImageURL

                    val imageUrl = participant.profileImageURL
                    val imageLoader = Coil.imageLoader(avatar.context)
                    val request = LoadRequestBuilder(avatar.context)
                        .data(imageUrl)
                        .target(avatar)
                        .scale(Scale.FILL)
                        .transformations(CoilCircleTransformation())
                        .placeholder(
                            BitmapDrawable(
                                context.resources,
                                createRoundBitmap(if (!TextUtils.isEmpty(participant.name)) participant.name!!.substring(0, 1) else "A")
                            )
                        )
                        .build()
                    imageLoader.execute(request)
                }
            }

            /**
             * Called by the periodic loop. It reads the participant at the holder's current
             * adapter position and does nothing when that position is negative.
             */
            fun updateStatus() {
                val position = adapterPosition
                if (position < 0) {
                    return
                }
                updateStatus(getItem(position))
            }

            private fun updateStatus(participant: ParticipantEntity) {
                // A non-online status is shown only once it has lasted longer than 3 seconds
                var statusEnum = ParticipantStatus.ONLINE
                // For example, a participant who went OFFLINE 2 s ago still shows ONLINE. After 3
                // s the real status appears.
                if (participant.statusEnum != ParticipantStatus.ONLINE && System.currentTimeMillis() - participant.statusChangeDate > 3000) {
                    statusEnum = participant.statusEnum
                }
                var text = statusEnum.text
                if (statusEnum == ParticipantStatus.ONLINE) {
                    statusView.text = text
                } else {
                    // The elapsed time is added only within the first 24 hours, for example "Away
                    // (5 min ago)" if getTimeAgo returns that. An empty result from getTimeAgo
                    // leaves the plain status text.
                    if (System.currentTimeMillis() - participant.statusChangeDate < 86400000) {
                        val timeAgo = getTimeAgo(participant.statusChangeDate)
                        if (timeAgo.isNotEmpty()) {
                            text = "$text ($timeAgo)"
                        }
                    }
                    statusView.text = text
                }
                val statusColor = when (statusEnum) {
                    ParticipantStatus.OFFLINE -> offlineColor
                    ParticipantStatus.ONLINE -> onlineColor
                    ParticipantStatus.AWAY -> awayColor
                }

                (avatarRing.background as GradientDrawable).setStroke(avatarCircleSize, statusColor)
            }
        }

        /**
         * Passes half the avatar size, the offline gray, and the pixel text size to draw a round
         * bitmap with the given text.
         */
        private fun createRoundBitmap(text: String): Bitmap {
            return BitmapUtils.createRoundTextBitmap(avatarSize / 2, offlineColor, avatarTextSize.toFloat(), text)
        }

        interface Listener {
            fun onChangeParticipantDrawPermission(participantId: String, enable: Boolean)
        }
    }

    companion object {
        /**
         * Returns the instance stored in the activity's BoardViewModel, creating and storing one
         * the first time. It only sets activity; the lifecycle observer is added by setActivity.
         */
        fun initInstance(activity: BoardActivity): PresenceScreen {
            val boardViewModel = ViewModelProviders.of(activity)[BoardViewModel::class.java]
            var presenceScreen = boardViewModel.presenceScreen
            if (presenceScreen == null) {
                presenceScreen = PresenceScreen()
                boardViewModel.presenceScreen = presenceScreen
            }
            presenceScreen.activity = activity
            return presenceScreen
        }
    }
}
