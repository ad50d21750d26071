/*
 * Shows a graph action as a draggable image and passes drag and tap events to a listener. The
 * bitmap comes from the action's in-memory drawable if it has one, or else from its image file.
 * setGraphState stores the graph JSON, decodes a base64 image into that drawable and clears the
 * file, so later reloads use the decoded image. A single tap asks the listener to open the editor,
 * but only while the action is not in drag state.
 */
package com.zalrorex.liveboard.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.util.Base64
import android.util.Base64InputStream
import com.zalrorex.liveboard.actions.ActionFactory
import com.zalrorex.liveboard.actions.DrawingActionGraph
import com.zalrorex.liveboard.util.LogUtils
import java.io.ByteArrayInputStream
import org.json.JSONObject

@SuppressLint("ViewConstructor")
class DraggableGraphView(context: Context, graphAction: DrawingActionGraph) :
    DraggableImageView<DrawingActionGraph>(context, graphAction) {

    var draggableGraphListener: Listener? = null

    init {
        tryToLoadImage()
    }

    override fun resetAction(imageAction: DrawingActionGraph) {
        super.resetAction(imageAction)
        tryToLoadImage()
    }

    private fun tryToLoadImage() {
        if (imageAction.tempImageDrawable != null) {
            // The in-memory drawable is checked before the file, so an image set through
            // setGraphState survives resetAction.
            loadImage(imageAction.tempImageDrawable!!)
        } else {

            imageAction.imageFile?.let { file ->
                loadImage(Uri.fromFile(file))

            } ?: run {
                // With neither source, drag state is cleared, which hides the image view and calls
                // onDragEnded if a listener is set.
                isDragStarted = false
            }
        }
    }

    fun resetAction() {
        // Replaces the action with a fresh instance of the same runtime class.
        val newAction = ActionFactory.newAction(imageAction.javaClass) as DrawingActionGraph
        resetAction(newAction)
    }

    fun setGraphState(graphState: JSONObject, base64Image: String) {

        // Zeroing the width and height makes the base class's layout listener compute position and
        // size again from the next loaded image.
        if (imageAction.graph == null || imageAction.width == 0f || imageAction.height == 0f) {
            resetActionSize()
        }

        imageAction.graph = graphState
        // Clearing the file fields leaves the decoded drawable as the only image source for
        // tryToLoadImage.
        imageAction.imageFileName = null
        imageAction.imageFile = null

        try {
            val byteStream = ByteArrayInputStream(base64Image.toByteArray())
            val base64Stream = Base64InputStream(byteStream, Base64.DEFAULT)
            val tempDrawable = BitmapDrawable(resources, base64Stream)

            imageAction.tempImageDrawable = tempDrawable
            loadImage(tempDrawable)
        } catch (ex: Exception) {
            // A decode failure is only logged, and the graph JSON stays stored.
            LogUtils.logException(ex)
        }

    }

    override var isDragStarted: Boolean
        get() = super.isDragStarted
        set(dragStarted) {

            // The listener hears every assignment, including the repeated true that each
            // successful load sets.
            super.isDragStarted = dragStarted
            if (dragStarted) {
                draggableGraphListener?.onDragStarted()
            } else {
                draggableGraphListener?.onDragEnded()
            }
        }


    override fun onSingleTap(x: Float, y: Float) {

        if (!imageAction.isDragStarted) {
            draggableGraphListener?.onShowEdit(imageAction.graph)
        }
    }

    interface Listener {

        fun onShowEdit(graphState: JSONObject?)

        fun onDragStarted()

        fun onDragEnded()

    }

}
