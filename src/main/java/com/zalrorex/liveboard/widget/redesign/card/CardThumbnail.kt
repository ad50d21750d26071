package com.zalrorex.liveboard.widget.redesign.card

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout

import coil.Coil
import coil.ImageLoader
import coil.request.CachePolicy
import coil.request.Disposable
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation

import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.CornerFamily
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.getDimenValue
import com.zalrorex.liveboard.widget.redesign.badge.StatusBadge
import com.zalrorex.liveboard.widget.redesign.button.IconButton

import java.io.File

/**
 * Card thumbnail layout holding an image, a status badge,
 * a state icon and an action button.
 *
 * @param context Context.
 * @param attrs AttributeSet.
 */
class CardThumbnail(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs) {
    // Variable
    var listener: Listener? = null

    // Views
    var stateContainer : FrameLayout? = null
    var thumbnailImage: ShapeableImageView? = null
    var thumbnailStateIcon: ImageView? = null
    var thumbnailBadge: StatusBadge? = null
    var actionButton: IconButton? = null

    init {
        // Inflating with this as root attaches the layout's views to this card, so the lookups
        // below search the card itself. Any missing id leaves its field null, and every later call
        // on that field does nothing.
        val view =
            LayoutInflater.from(context).inflate(R.layout.card_thumbnail_layout, this)

        thumbnailImage = view.findViewById(R.id.thumbnail_image)
        thumbnailStateIcon = view.findViewById(R.id.thumbnail_state_icon)
        thumbnailBadge = view.findViewById(R.id.thumbnail_badge)
        actionButton = view.findViewById(R.id.thumbnail_icon_button)
        stateContainer = view.findViewById(R.id.state_container)

        // The listener is read at click time, so it may be assigned after construction. While it
        // is null, a click does nothing.
        setListeners()
    }

    private fun setListeners() {
        actionButton?.setOnClickListener { listener?.onItemClick() }
    }

    /**
     * Loads the given file into the thumbnail image with a circle crop,
     * showing the default thumbnail while loading and on error, and
     * rounds the top left corner of the image.
     *
     * @param file File of the image to be set as the thumbnail.
     * @param imageLoader Loader used for the request.
     * @return [Disposable] of the request, or null if there is no thumbnail image view.
     */
    fun setThumbnailImage(file: File?, imageLoader: ImageLoader): Disposable? {
        // The returned Disposable covers only this outer request. Disposing it does not cancel the
        // requests enqueued from its callbacks.
        return thumbnailImage?.let { imageView ->
            val requestBuilder = ImageRequest.Builder(imageView.context)
                .data(file)
                .target(imageView)
            // Shown before the request is enqueued, so a view hidden by hideThumbnailImage becomes
            // visible even when loading fails.
            showThumbnailImage()
            requestBuilder.transformations(CircleCropTransformation())
            // The second target call replaces the view target set on the builder above, so this
            // request draws nothing itself. The view is filled only by the requests these
            // callbacks enqueue on Coil's singleton loader: collection_thumbnail on start and on
            // error, and the same file again on success.
            requestBuilder.target(
                onSuccess = {
                    thumbnailImage?.let { imageView ->
                        Coil.imageLoader(imageView.context).enqueue(
                            ImageRequest.Builder(imageView.context)
                                .data(file)
                                .target(imageView)
                                .build()
                        )
                    }
                },
                onError = {
                    thumbnailImage?.let { imageView ->
                        Coil.imageLoader(imageView.context).enqueue(
                            ImageRequest.Builder(imageView.context)
                                .data(R.drawable.collection_thumbnail)
                                .target(imageView)
                                .build()
                        )
                    }
                },
                onStart = {
                    thumbnailImage?.let { imageView ->
                        Coil.imageLoader(imageView.context).enqueue(
                            ImageRequest.Builder(imageView.context)
                                .data(R.drawable.collection_thumbnail)
                                .target(imageView)
                                .build()
                        )
                    }
                }
            )
            val topLeftRadius = context.getDimenValue(R.dimen.CARD_INFO_top_left_radius)

            // Only the top-left corner is replaced. The other three corners keep whatever the
            // current shape appearance model already holds.
            thumbnailImage?.shapeAppearanceModel =
                thumbnailImage?.shapeAppearanceModel!!
                    .toBuilder()
                    .setTopLeftCorner(
                        CornerFamily.ROUNDED,
                        topLeftRadius.toFloat(),
                    ).build()

            // Disk caching is set only on the outer request. The callback requests keep the
            // singleton loader's defaults.
            requestBuilder.diskCachePolicy(CachePolicy.ENABLED)
            // The outer request runs on the caller's loader, while the callback requests use
            // Coil's singleton loader, so their caches and settings may differ.
            imageLoader.enqueue(requestBuilder.build())
        }
    }

    /**
     * Loads the image at the given URL into the thumbnail image,
     * showing the default thumbnail while loading and on error, and
     * rounds the top left corner of the image.
     *
     * @param thumbnailURL URL of the image to be set as the thumbnail.
     * @param imageLoader Loader used for the request.
     * @return [Disposable] of the request, or null if there is no thumbnail image view.
     */
    fun setThumbnailImage(thumbnailURL: String?, imageLoader: ImageLoader): Disposable? {
        // Unlike the File overload, this one neither makes the image visible nor adds a circle
        // crop, so a view hidden earlier stays hidden.
        return thumbnailImage?.let { imageView ->
            val requestBuilder = ImageRequest.Builder(imageView.context)
                .data(thumbnailURL)
                .target(imageView)
            // As in the File overload, this target replaces the view target, and the callbacks
            // enqueue the requests that actually fill the view.
            requestBuilder.target(
                onSuccess = {
                    thumbnailImage?.let { imageView ->
                        Coil.imageLoader(imageView.context).enqueue(
                            ImageRequest.Builder(imageView.context)
                                .data(thumbnailURL)
                                .target(imageView)
                                .build()
                        )
                    }
                },
                onError = {
                    thumbnailImage?.let { imageView ->
                        Coil.imageLoader(imageView.context).enqueue(
                            ImageRequest.Builder(imageView.context)
                                .data(R.drawable.collection_thumbnail)
                                .target(imageView)
                                .build()
                        )
                    }
                },
                onStart = {
                    thumbnailImage?.let { imageView ->
                        Coil.imageLoader(imageView.context).enqueue(
                            ImageRequest.Builder(imageView.context)
                                .data(R.drawable.collection_thumbnail)
                                .target(imageView)
                                .build()
                        )
                    }
                }
            )
            val topLeftRadius = context.getDimenValue(R.dimen.CARD_INFO_top_left_radius)

            thumbnailImage?.shapeAppearanceModel =
                thumbnailImage?.shapeAppearanceModel!!
                    .toBuilder()
                    .setTopLeftCorner(
                        CornerFamily.ROUNDED,
                        topLeftRadius.toFloat(),
                    ).build()

            requestBuilder.diskCachePolicy(CachePolicy.ENABLED)
            imageLoader.enqueue(requestBuilder.build())
        }
    }

    /**
     * Displays the ShapeableImageView.
     */
    fun showThumbnailImage() {
        thumbnailImage?.visibility = View.VISIBLE
    }

    /**
     * Hides the ShapeableImageView.
     */
    fun hideThumbnailImage() {
        thumbnailImage?.visibility = View.GONE
    }

    /**
     * Displays the button.
     */
    fun showThumbnailButton() {
        actionButton?.visibility = View.VISIBLE
    }

    /**
     * Hides the button.
     */
    fun hideThumbnailButton() {
        actionButton?.visibility = View.GONE
    }

    /**
     * Sets the thumbnail badge status and displays the badge.
     *
     * @param status Chosen badge status.
     */
    fun setThumbnailBadge(@StatusBadge.Status status: Int) {
        showThumbnailBadge()
        thumbnailBadge?.setStatus(status)
    }


    /**
     * Displays the thumbnail badge.
     */
    fun showThumbnailBadge() {
        thumbnailBadge?.visibility = View.VISIBLE
    }

    /**
     * Hides the thumbnail badge.
     */
    fun hideThumbnailBadge() {
        thumbnailBadge?.visibility = View.GONE
    }

    /**
     * Sets the chosen drawable as the state icon background and displays the state container.
     *
     * @param drawableIcon Chosen drawable.
     */
    fun setThumbnailStateIcon(@DrawableRes drawableIcon: Int) {
        // Only the container is shown; the icon view's own visibility is never changed here. The
        // drawable is set as the background, so it is stretched to the icon view's bounds.
        showThumbnailStateIcon()
        thumbnailStateIcon?.setBackgroundResource(drawableIcon)
    }

    /**
     * Displays the state icon container.
     */
    fun showThumbnailStateIcon() {
        stateContainer?.visibility = View.VISIBLE
    }

    /**
     * Hides the state icon container.
     */
    fun hideThumbnailStateIcon() {
        stateContainer?.visibility = View.GONE
    }

    /**
     * Single callback, fired only by the action button.
     */
    interface Listener {
        /**
         * Action invoked when the action button is clicked.
         */
        fun onItemClick()
    }
}
