// Stand-in for androidx.camera.view.PreviewView (CameraX is not served here): the view a camera
// preview draws into; without a camera it shows only its background.
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val surfaceProvider: Preview.SurfaceProvider = Preview.SurfaceProvider { }
}
