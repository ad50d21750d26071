/*
 * Shows a list of tutorial videos and plays a chosen one full screen in an embedded YouTube
 * player. The activity feeds lifecycle events by hand into its own LifecycleRegistry, which the
 * sync observer and the list adapter are bound to. onCreate subscribes to SyncTaskExecutor and
 * requests tutorials; results drive the refresh spinner and the adapter. Player setup is
 * asynchronous, so the requested id is parked in currentVideoId and loaded once initialization
 * succeeds. Leaving full screen either finishes the activity, when it was started with a video id
 * extra, or hides the player and restores the system bars.
 */
package com.zalrorex.liveboard.pages.activities

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import com.google.android.youtube.player.YouTubeBaseActivity
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.adapter.TutorialsAdapter
import com.zalrorex.liveboard.data.TutorialData
import com.zalrorex.liveboard.domain.SyncTaskExecutor
import com.zalrorex.liveboard.util.LogUtils
import kotlinx.android.synthetic.main.activity_tutorials.*

class TutorialsActivity: YouTubeBaseActivity(), LifecycleOwner, YouTubePlayer.OnFullscreenListener {

    companion object {
        /**
         * When this extra is present, leaving full screen finishes the activity and back presses
         * are not intercepted.
         */
        private const val EXTRA_VIDEO_ID = "extra.video_id"

        /**
         * Opens the list with no video selected.
         */
        fun makeIntent(context: Context): Intent {
            return Intent(context, TutorialsActivity::class.java)
        }

        /**
         * Opens and plays videoId full screen as soon as the player is ready.
         */
        fun makeIntent(context: Context, videoId: String): Intent {
            return Intent(context, TutorialsActivity::class.java).apply {
                putExtra(EXTRA_VIDEO_ID, videoId)
            }
        }
    }

    // getLifecycle returns this registry, so observers of this owner only see the events sent from
    // onCreate, onStart, onStop and onDestroy.
    private val lifecycleRegistry = LifecycleRegistry(this)

    private var tutorialAdapter: TutorialsAdapter? = null

    // Stays null until initialization succeeds, and is never assigned if the activity was already
    // destroyed by then.
    private var player: YouTubePlayer? = null

    // Last known orientation, used to ignore configuration changes that are not rotations.
    private var orientation: Int = Configuration.ORIENTATION_PORTRAIT

    // Most recently requested video, read on initialization success to start playback asked for
    // before the player existed.
    private var currentVideoId: String? = null

    private val onInitializeListener = object: YouTubePlayer.OnInitializedListener {

        override fun onInitializationSuccess(
            provider: YouTubePlayer.Provider?, player: YouTubePlayer?, wasRestored: Boolean
        ) {
            player?.let {
                // If the activity was destroyed while setup was pending, onDestroy has already run
                // with a null player, so the new player is released here instead.
                if (isDestroyed) {
                    player.release()
                } else {
                    this@TutorialsActivity.player = player
                    player.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_SYSTEM_UI)
                    player.setOnFullscreenListener(this@TutorialsActivity)
                    currentVideoId?.let {
                        player.loadVideo(it)
                        player.setFullscreen(true)
                    }
                }
            }
        }

        override fun onInitializationFailure(
            provider: YouTubePlayer.Provider?, errorResult: YouTubeInitializationResult?
        ) {}

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ON_CREATE is sent after super so the registry state follows the activity.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)

        orientation = resources.configuration.orientation

        setContentView(R.layout.activity_tutorials)

        initToolbar()

        initVideosList()

        // The observer is added before getTutorials so this request's loading and result states
        // reach syncTaskObs.
        SyncTaskExecutor.getInstance(application).let { executor ->
            executor.addObserver(this,syncTaskObs, 8)
            executor.getTutorials()
        }

        // Returns at once; onInitializeListener is called later.
        youTubePlayerView.initialize(getString(R.string.google_api_key), onInitializeListener)

        intent?.let {
            // Only shows the player view here; the video itself is loaded in
            // onInitializationSuccess.
            it.getStringExtra(EXTRA_VIDEO_ID)?.let { videoId ->
                currentVideoId = videoId
                youTubePlayerView.visibility = View.VISIBLE
            }
        }
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        LogUtils.log("activity onStart", TutorialsActivity::class)
    }

    override fun onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
        LogUtils.log("activity onStop", TutorialsActivity::class)
    }

    override fun onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        player?.let {
            it.release()
        }
        super.onDestroy()
    }

    override fun onBackPressed() {
        // In list mode with a ready, visible player, back only leaves full screen, and
        // onFullscreen then hides the player; otherwise back behaves normally.
        if (youTubePlayerView.visibility == View.VISIBLE && intent.getStringExtra(EXTRA_VIDEO_ID) == null && player != null) {
            player?.setFullscreen(false)
        } else {
            super.onBackPressed()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        newConfig?.let {
            // Reassigning the same adapter makes the list rebind every item, done only on a real
            // rotation.
            if (it.orientation != orientation) {
                orientation = it.orientation
                tutorialsList.adapter = tutorialAdapter
            }
        }
    }

    override fun getLifecycle(): Lifecycle {
        return lifecycleRegistry
    }

    // Player callback: entering full screen hides the system bars; leaving it either closes the
    // single-video activity or pauses and hides the player in list mode.
    override fun onFullscreen(isFullScreen: Boolean) {
        if (isFullScreen) {
            hideSystemUI()
        } else {
            val videoId = intent.getStringExtra(EXTRA_VIDEO_ID)
            if (videoId != null) {
                finish()
            } else {
                player?.pause()
                youTubePlayerView.visibility = View.GONE
                showSystemUI()
            }
        }
    }

    private fun initToolbar() {
        // The toolbar's navigation button follows the same back logic as the hardware button.
        toolbar.setNavigationOnClickListener(object: View.OnClickListener {

            override fun onClick(v: View?) {
                onBackPressed()
            }

        })
    }

    private fun initVideosList() {
        refresher.setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener {

            override fun onRefresh() {
                // The result comes back through syncTaskObs, which stops the spinner.
                SyncTaskExecutor.getInstance(application).getTutorials()
            }

        })

        tutorialsList.setHasFixedSize(true)
        tutorialsList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // The adapter gets the registry-backed lifecycle of this activity.
        tutorialAdapter = TutorialsAdapter(this, lifecycle).apply {
            setListener(object: TutorialsAdapter.Listener {
                override fun onPlayVideo(videoId: String) {
                    LogUtils.log("Play video clicked", TutorialsActivity::class)
                    playVideo(videoId)
                }
            })
        }
        tutorialsList.adapter = tutorialAdapter
    }

    // Before the player is ready only the id is stored and the view shown; onInitializationSuccess
    // later loads and goes full screen.
    private fun playVideo(videoId: String) {
        youTubePlayerView.visibility = View.VISIBLE
        currentVideoId = videoId
        player?.let {
            it.loadVideo(videoId)
            it.setFullscreen(true)
        }
    }

    private fun hideSystemUI() {
        // Immersive flags hide the status and navigation bars while laying content out behind
        // them.
        this.window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE
                )
    }

    private fun showSystemUI() {
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23, so older versions get just the
        // stable layout flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        } else {
            this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
    }

    // Reacts only to the tutorials task; updates from other tasks fall through both when blocks
    // with no effect.
    private val syncTaskObs = object: Observer<SyncTaskExecutor.Task> {

        override fun onChanged(task: SyncTaskExecutor.Task) {
            when (task.task) {
                // Tutorials list task
                31 -> {
                    when(task.result) {
                        // Loading
                        0 -> {
                            refresher.isRefreshing = true
                        }
                        // Loaded
                        1 -> {
                            refresher.isRefreshing = false
                            // Task data is cast to a tutorial list and replaces the adapter
                            // contents.
                            tutorialAdapter?.reload(task.data as List<TutorialData>)
                        }
                        // Failed
                        2 -> {
                            refresher.isRefreshing = false
                            // The snackbar appears only when the failed task carries a message
                            // resource; otherwise the spinner just stops.
                            task.errorMsgRes?.let {
                                Snackbar.make(findViewById(android.R.id.content), it, Snackbar.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }
        }

    }

}
