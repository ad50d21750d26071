package com.zalrorex.liveboard.widget.redesign.card

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout

import coil.imageLoader
import coil.request.CachePolicy
import coil.request.Disposable
import coil.request.ImageRequest
import coil.transform.RoundedCornersTransformation

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.getDimenValue
import com.zalrorex.liveboard.util.setBackgroundByAttr
import com.zalrorex.liveboard.util.setConcreteCornerRadius
import com.zalrorex.liveboard.widget.redesign.button.PlayButton

class CardTutorial(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs) {
    // Views
    var thumbnailImage: ImageView? = null
    var play: PlayButton? = null

    init {
        val view =
            LayoutInflater.from(context).inflate(R.layout.card_tutorial, this)

        thumbnailImage = view.findViewById(R.id.tutorial_thumbnail)
        play = view.findViewById(R.id.play_icon)

        setBackgroundByAttr(this, R.attr.colorWhite, null)
        // If the background set above is not a GradientDrawable, the cast yields null and the card
        // keeps its corners unchanged.
        val backgroundGradientDrawable = background as? GradientDrawable
        // Top end stays square. The same radii go to the image transformation, so the image and
        // the card background share one shape.
        backgroundGradientDrawable?.setConcreteCornerRadius(
            topLeft = context.getDimenValue(R.dimen.CARD_TUTORIAL_top_left_radius).toFloat(),
            topRight = 0f,
            bottomLeft = context.getDimenValue(R.dimen.CARD_TUTORIAL_normal_radius).toFloat(),
            bottomRight = context.getDimenValue(R.dimen.CARD_TUTORIAL_normal_radius).toFloat()
        )
    }

    /**
     * Sets the tutorial image.
     * @param resId Resource id
     * the image will be set and displayed.
     * @return [Disposable] of the image request, or null if there is no
     * thumbnail image view.
     */
    fun setThumbnailImage(@DrawableRes resId: Int): Disposable? {
        // Uses the context's shared loader rather than one passed in. The result is null when
        // there is no image view.
        return thumbnailImage?.let { imageView ->
            imageView.context.imageLoader.enqueue(
                ImageRequest.Builder(imageView.context)
                    .data(resId)
                    .target(imageView)
                    .apply {
                        // Runs while the request is being built, before it is enqueued, so the
                        // view becomes visible even if loading fails.
                        showThumbnailImage()
                        // Arguments run top-left, top-right, bottom-left, bottom-right, matching
                        // the background corners set in init, with the top-right left square.
                        transformations(
                            RoundedCornersTransformation(
                                this@CardTutorial.context.getDimenValue(
                                    R.dimen.CARD_TUTORIAL_top_left_radius
                                ).toFloat(),
                                0f,
                                this@CardTutorial.context.getDimenValue(
                                    R.dimen.CARD_TUTORIAL_normal_radius).toFloat(),
                                this@CardTutorial.context.getDimenValue(
                                    R.dimen.CARD_TUTORIAL_normal_radius).toFloat(),
                                )
                        )
                        diskCachePolicy(CachePolicy.ENABLED)
                    }
                    .build()
            )
        }
    }

    /**
     * Displays the thumbnail image.
     */
    fun showThumbnailImage() {
        thumbnailImage?.visibility = View.VISIBLE
    }

    /**
     * Hides the thumbnail image.
     */
    fun hideThumbnailImage() {
        thumbnailImage?.visibility = View.GONE
    }

    /**
     * Sets the action which should be done onto the tutorial.
     * @param action Action to be taken while the play button onto the tutorial is clicked.
     */
    fun setOnActionButtonClickListener(action : (() -> Unit)?) {
        // Passing null still installs a listener, so the button stays clickable but does nothing.
        // Each call replaces the previous listener.
        play?.setOnClickListener {
            action?.invoke()
        }
    }

    /**
     * Displays the tutorial play button.
     */
    fun showTutorialPlayButton() {
        play?.visibility = View.VISIBLE
    }

    /**
     * Hides the play button.
     */
    fun hideTutorialPlayButton() {
        play?.visibility = View.GONE
    }
}
