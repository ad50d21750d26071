/*
 * Shows live sessions from a view model as a vertical list and passes each row's remove and join
 * taps out of the fragment. onCreateView inflates the binding, then onViewCreated sets up the
 * layout manager, adapter, listener and observer in that order. The host context is kept as a
 * ProgressHandler from attach until detach.
 */
package com.zalrorex.liveboard.pages.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.adapter.LiveSessionsAdapter
import com.zalrorex.liveboard.databinding.FragmentSessionNotificationBinding
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.pages.ProgressHandler
import com.zalrorex.liveboard.pages.activities.MainActivity
import com.zalrorex.liveboard.pages.viewModels.SessionNotificationViewModel
import com.zalrorex.liveboard.persistence.models.analytic.BoardOpenType
import com.zalrorex.liveboard.util.LogUtils

class SessionNotificationFragment : Fragment() {

    private val notificationViewModel by viewModels<SessionNotificationViewModel>()
    private var binding: FragmentSessionNotificationBinding? = null
    private var progressHandler: ProgressHandler? = null
    private lateinit var liveSessionsAdapter: LiveSessionsAdapter

    companion object {
        fun newInstance(): SessionNotificationFragment {
            return SessionNotificationFragment()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement ProgressHandler, or this cast throws and attaching fails.
        progressHandler = context as ProgressHandler
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentSessionNotificationBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initLiveSessions()
    }

    /**
     * binding!! relies on onCreateView having already set binding, which happens before
     * onViewCreated calls this.
     */
    private fun initLiveSessions() = with(binding!!) {
        liveSessionList.layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        liveSessionsAdapter = LiveSessionsAdapter(requireContext())
        liveSessionList.adapter = liveSessionsAdapter
        liveSessionsAdapter.listener = object : LiveSessionsAdapter.Listener {
            override fun onRemove(boardId: Long) {
                LogUtils.log("Remove live session clicked", SessionNotificationFragment::class)
                DrawingManager.markSessionRemoved(boardId)
            }

            override fun onJoin(boardId: Long) {
                // If the fragment has no activity, the join tap is ignored. A host other than
                // MainActivity makes the cast throw.
                activity?.let {
                    LogUtils.log("Join session from notification clicked", SessionNotificationFragment::class)
                    (it as MainActivity).openBoard(boardId, BoardOpenType.JoinBoardTypes.AppNotification)
                }
            }
        }

        // Observing with viewLifecycleOwner ties updates to the view's lifetime. If the view model
        // exposes no live data, no updates reach the adapter.
        notificationViewModel.liveSessionsLiveData?.observe(viewLifecycleOwner) {
            // A null emission throws here, because of the !!.
            liveSessionsAdapter.reload(it!!)
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clears the reference so the fragment no longer holds the host after detach.
        progressHandler = null
    }
}
