/*
 * Shows a list of tutorial videos as YouTube thumbnails in a RecyclerView and passes the tapped
 * item's video id to a listener. Each holder starts initializing its thumbnail view once, when it
 * is created, and receives its loader later in onInitializationSuccess. Until then bind only
 * records the video id, and the success callback loads that id. Every loader received goes into a
 * shared set so that releaseLoaders can release them all and mark the adapter released. The
 * owner's ON_DESTROY calls releaseLoaders, and it can also be called directly.
 */
package com.zalrorex.liveboard.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubeThumbnailLoader
import com.google.android.youtube.player.YouTubeThumbnailView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.data.TutorialData

class HomeTutorialsAdapter(
    context: Context,
    lifecycle: Lifecycle
) : RecyclerView.Adapter<HomeTutorialsAdapter.TutorialHolder>() {

    private val inflater = LayoutInflater.from(context)
    /**
     * Insertion-ordered set of every loader handed to a holder; releaseLoaders releases them
     * together and empties the set.
     */
    private val thumbnailLoadersSet = LinkedHashSet<YouTubeThumbnailLoader>()
    /**
     * Once set to true it is never reset, so any loader that arrives afterwards is released
     * instead of used.
     */
    private var released = false
    private var list = listOf<TutorialData>()
    var listener: TutorialsAdapter.Listener? = null

    interface Listener {
        fun onPlayVideo(videoId: String)
    }

    // Thumbnail loaders hold native resources, so they are released with the owner's lifecycle
    private val lifecycleObserver = object: LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun release() {
            releaseLoaders()
        }
    }

    init {
        // Registering here ties loader release to the owner's ON_DESTROY, so callers need not
        // release the loaders themselves.
        lifecycle.addObserver(lifecycleObserver)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TutorialHolder {
        return TutorialHolder(inflater.inflate(R.layout.item_home_tutorial, parent, false))
    }

    override fun onBindViewHolder(holder: TutorialHolder, position: Int) {
        holder.bind(list[position])
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Replaces the whole list and redraws every row without diffing, which also rebinds each
     * visible holder to its new video id.
     */
    fun reload(list: List<TutorialData>) {
        this.list = list
        notifyDataSetChanged()
    }

    fun releaseLoaders() {
        thumbnailLoadersSet.forEach { loader ->
            loader.release()
        }
        thumbnailLoadersSet.clear()
        released = true
    }

    inner class TutorialHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView), YouTubeThumbnailLoader.OnThumbnailLoadedListener,
        YouTubeThumbnailView.OnInitializedListener {

        private val progressBar = itemView.findViewById<ProgressBar>(R.id.progressBar)
        private val playButton = itemView.findViewById<ImageView>(R.id.playButton)
        private val thumbnailView = itemView.findViewById<YouTubeThumbnailView>(R.id.thumbnailView)

        private var videoId: String? = null
        private var loader: YouTubeThumbnailLoader? = null

        init {
            thumbnailView.initialize(itemView.resources.getString(R.string.google_api_key), this)
            thumbnailView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // -1 means the holder is not bound to an item, for example while it is being
                    // removed, so the tap is ignored.
                    if (adapterPosition != -1) {
                        listener?.onPlayVideo(list[adapterPosition].videoId)
                    }
                }

            })
        }

        /**
         * If the loader is not ready yet, only the id is stored here and onInitializationSuccess
         * loads it later. An exception from setVideo is swallowed, and the spinner is then not
         * shown.
         */
        fun bind(data: TutorialData) {
            videoId = data.videoId
            loader?.let {
                try {
                    it.setVideo(data.videoId)
                    showLoading()
                } catch (ignore: Exception) { }
            }
        }

        private fun showLoading() {
            progressBar.visibility = View.VISIBLE
            playButton.visibility = View.GONE
        }

        /**
         * After a load error the play button stays hidden, so only thumbnails that loaded
         * successfully offer the play button.
         */
        private fun dismissLoading(showPlayButton: Boolean) {
            progressBar.visibility = View.GONE
            playButton.visibility = if (showPlayButton) View.VISIBLE else View.GONE
        }

        override fun onThumbnailLoaded(view: YouTubeThumbnailView?, videoId: String?) {
            dismissLoading(true)
        }

        override fun onThumbnailError(
            view: YouTubeThumbnailView?,
            errorReason: YouTubeThumbnailLoader.ErrorReason?
        ) {
            dismissLoading(false)
        }

        override fun onInitializationSuccess(
            view: YouTubeThumbnailView?,
            loader: YouTubeThumbnailLoader?
        ) {
            if (loader == null) {
                return
            }
            // Initialization can finish after releaseLoaders has run. Such a loader is released at
            // once and is never stored or used.
            if (released) {
                loader.release()
                return
            }
            thumbnailLoadersSet.add(loader)
            this.loader = loader
            loader.setOnThumbnailLoadedListener(this)
            // Copied into a local so the null check smart-casts. A null value means bind has not
            // run yet for this holder.
            val videoId = this.videoId
            if (videoId != null) {
                loader.setVideo(videoId)
                showLoading()
            }
        }

        override fun onInitializationFailure(
            view: YouTubeThumbnailView?,
            result: YouTubeInitializationResult?
        ) {
        }
    }
}
