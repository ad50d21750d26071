// Stand-in for androidx.camera.core.Preview (CameraX is not served here): the preview use case,
// which hands its frames to the surface provider it is given. This machine has no camera, so no
// frame ever arrives.
package androidx.camera.core

open class UseCase

class Preview private constructor() : UseCase() {
    fun interface SurfaceProvider {
        fun onSurfaceRequested(request: Any)
    }

    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    class Builder {
        fun build(): Preview = Preview()
    }
}
