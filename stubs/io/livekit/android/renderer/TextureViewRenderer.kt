// Stand-in for LiveKit's io.livekit.android.renderer.TextureViewRenderer (LiveKit is not served
// here): a plain TextureView that shows nothing.
package io.livekit.android.renderer

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView

class TextureViewRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextureView(context, attrs)
