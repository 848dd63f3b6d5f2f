/*
 * Tracks a TextureView preview's current surface request, the future of its release, and a
 * listener to tell on release.
 */
package viewimpl

import camera.SurfaceRequest
import java.util.concurrent.Future

/** A TextureView preview: its current surface request and who waits for its release. */
class TextureViewRenderer {
    var surfaceRequest: SurfaceRequest? = null
    var releaseFuture: Future<*>? = null
    var releaseListener: ReleaseListener? = null

    fun interface ReleaseListener {
        fun onReleased()
    }
}
