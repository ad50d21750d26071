/*
 * Lists video tutorials with YouTube thumbnails in a RecyclerView. Each holder starts initializing
 * its thumbnail view once, when it is created. The resulting loader arrives asynchronously, so
 * bind and onInitializationSuccess each set the video, whichever has what it needs first. Every
 * loader is kept in a shared set, and all are released when the given lifecycle reaches
 * ON_DESTROY. After that, the released flag makes any late-arriving loader release itself at once.
 * Thumbnail clicks report the row's video id to the listener.
 */
package com.zalrorex.liveboard.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView

import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubeThumbnailLoader
import com.google.android.youtube.player.YouTubeThumbnailView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.data.TutorialData

class TutorialsAdapter(
    context: Context,
    lifecycle: Lifecycle) : RecyclerView.Adapter<TutorialsAdapter.TutorialHolder>() {

    private val inflater = LayoutInflater.from(context)
    /**
     * Holds every loader handed out, so that one pass on destroy frees them all.
     */
    private val thumbnailLoadersSet = mutableSetOf<YouTubeThumbnailLoader>()

    /**
     * Set once and never cleared again.
     */
    private var released = false

    private var list: List<TutorialData> = listOf()
    var listener: Listener? = null

    /**
     * The lifecycle calls the annotated method when the owner reaches ON_DESTROY.
     */
    private val lifecycleObserver = object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun release() {
            releaseLoaders()
        }
    }

    init {
        // Registering here ties loader cleanup to the caller's lifecycle, with no explicit release
        // call needed.
        lifecycle.addObserver(lifecycleObserver)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TutorialHolder =
        TutorialHolder(inflater.inflate(R.layout.item_tutorial_view, parent, false))


    override fun onBindViewHolder(holder: TutorialHolder, position: Int) {
        holder.bind(list[position], position)
    }

    override fun getItemCount(): Int = list.size

    fun reload(list: List<TutorialData>) {
        this.list = list
        notifyDataSetChanged()
    }

    private fun releaseLoaders() {

        for (loader in thumbnailLoadersSet) {
            loader.release()
        }

        // Clearing the set after release means a later call will not release the same loaders
        // twice.
        thumbnailLoadersSet.clear()
        released = true

    }

    interface Listener {
        fun onPlayVideo(videoId: String)
    }

    inner class TutorialHolder(itemView: View): RecyclerView.ViewHolder(itemView),
        YouTubeThumbnailLoader.OnThumbnailLoadedListener, YouTubeThumbnailView.OnInitializedListener {

        /**
         * Kept because bind can run before the loader exists, and onInitializationSuccess reads
         * this value later.
         */
        private var videoId: String? = null
        private var loader: YouTubeThumbnailLoader? = null

        private val numberLabel = itemView.findViewById<TextView>(R.id.numberLabel)
        private val titleView = itemView.findViewById<TextView>(R.id.title)
        private val progressBar = itemView.findViewById<ProgressBar>(R.id.progressBar)
        private val playButton = itemView.findViewById<ImageView>(R.id.playButton)
        private val thumbnailView = itemView.findViewById<YouTubeThumbnailView>(R.id.thumbnailView)

        init {
            // The view is initialized once per holder, not per bind. The result comes back through
            // this holder's OnInitializedListener callbacks.
            thumbnailView.initialize(itemView.resources.getString(R.string.google_api_key), this)
            thumbnailView.setOnClickListener {

                if (adapterPosition != RecyclerView.NO_POSITION) {
                    // The list is read at click time, so the click follows the latest reload.
                    list[adapterPosition].let {
                        listener?.onPlayVideo(it.videoId)
                    }
                }

            }
        }

        fun bind(tutorialData: TutorialData, position: Int) {
            // The label is one-based: position 0 shows "1".
            numberLabel.text = (position + 1).toString()

            titleView.text = tutorialData.videoTitle
            videoId = tutorialData.videoId

            // If the loader is still null, nothing happens here, and the stored videoId is applied
            // once initialization succeeds. When the loader exists, also runs after setVideo, so
            // the progress bar shows while the new thumbnail loads.
            loader?.setVideo(tutorialData.videoId)?.also {
                showLoading()
            }
        }

        override fun onThumbnailLoaded(p0: YouTubeThumbnailView?, p1: String?) {
            dismissLoading(true)
        }

        /**
         * On error, both the progress bar and the play button are hidden.
         */
        override fun onThumbnailError(p0: YouTubeThumbnailView?, p1: YouTubeThumbnailLoader.ErrorReason?) {
            dismissLoading(false)
        }

        override fun onInitializationSuccess(p0: YouTubeThumbnailView?, loader: YouTubeThumbnailLoader?) {
            if (loader != null) {

                // The adapter was already destroyed, so this loader is released without being
                // tracked or used.
                if (released) {
                    loader.release()
                }
                else {

                    thumbnailLoadersSet.add(loader)

                    this.loader = loader
                    loader.setOnThumbnailLoadedListener(this)
                    // Copying to a local val allows the null check to smart-cast a mutable
                    // property.
                    val videoId = this.videoId

                    if (videoId != null) {
                        loader.setVideo(videoId)

                        showLoading()
                    }
                }

            }
        }

        /**
         * With no loader, bind never sets a video on this row, so its thumbnail area stays in its
         * initial state.
         */
        override fun onInitializationFailure(p0: YouTubeThumbnailView?, p1: YouTubeInitializationResult?) {

        }

        private fun showLoading() {
            progressBar.visibility = View.VISIBLE
            playButton.visibility = View.GONE
        }

        /**
         * showPlay true reveals the play button. False hides both the indicator and the button.
         */
        private fun dismissLoading(showPlay: Boolean) {
            progressBar.visibility = View.GONE
            playButton.visibility = if (showPlay) View.VISIBLE else View.GONE
        }

    }

}
