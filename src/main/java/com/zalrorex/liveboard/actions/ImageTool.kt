/*
 * Image tool carrying a picked image URI and an optional URL-image action; copy passes all three
 * fields unchanged.
 */
package com.zalrorex.liveboard.actions

import android.net.Uri
import com.zalrorex.liveboard.R

class ImageTool(
    var imageUri: Uri,
    var action: DrawingActionUrlImage? = null,
    val isCopy: Boolean
) : Tool(R.drawable.ic_pick_image),
CopyableTool<ImageTool> {

    override fun copy() = ImageTool(imageUri, action, isCopy)
}
