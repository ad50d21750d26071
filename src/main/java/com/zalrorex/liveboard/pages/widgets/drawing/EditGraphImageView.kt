/*
 * Image editor for a graph action whose picture is loaded on creation and on every reset,
 * preferring the in-memory drawable over the image file and otherwise leaving dragging off.
 * setGraphState replaces the graph JSON, drops the file reference and decodes the Base64 image
 * into a drawable kept on the action, so later reloads use it.
 */
package com.zalrorex.liveboard.pages.widgets.drawing

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.util.Base64
import android.util.Base64InputStream
import com.zalrorex.liveboard.actions.DrawingActionGraph
import com.zalrorex.liveboard.util.LogUtils
import org.json.JSONObject
import java.io.ByteArrayInputStream

class EditGraphImageView(context: Context, action: DrawingActionGraph): EditImageView<DrawingActionGraph>(context, action) {

    init {
        tryToLoadImage()
    }

    override fun resetAction(action: DrawingActionGraph) {
        super.resetAction(action)
        tryToLoadImage()
    }

    override fun resetAction() {
        this.resetAction(DrawingActionGraph(false))
    }

    private fun tryToLoadImage(){
        if(action.tempImageDrawable != null) {
            loadImage(action.tempImageDrawable!!)
        } else if(action.imageFile != null){
            loadImage(Uri.fromFile(action.imageFile))
        } else {
            setDragStarted(false)
        }
    }

    fun setGraphState(graphState: JSONObject, base64Image: String) {
        // Image file and size are reset only when no graph existed yet or the stored size is zero.
        if(action.graph == null || action.width == 0f || action.height == 0f){
            resetImageFileAndSize()
        }
        action.graph = graphState
        action.imageFileName = null
        action.imageFile = null
        try{
            val encoded = base64Image.toByteArray(charset("UTF-8"))
            val inputStream = ByteArrayInputStream(encoded)
            val stream = Base64InputStream(inputStream, Base64.DEFAULT)

            val bitmapDrawable = BitmapDrawable(resources, stream)
            action.tempImageDrawable = bitmapDrawable
            loadImage(bitmapDrawable)
        } catch (e: Exception){
            LogUtils.logException(e)
        }
    }
}
