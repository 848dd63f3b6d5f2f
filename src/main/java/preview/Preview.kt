/*
 * Connects a SurfaceView to surface requests. The callback is registered with the view's holder on
 * construction. Each size change records the current size and tries to answer the pending request,
 * which gets the surface only once the current size equals the target size. surfaceRequest and
 * surfaceListener must be set before the sizes first match, or tryProvideSurface throws.
 */
package preview

import android.util.Size
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import camera.SurfaceRequest
import events.SurfaceCallback

class PreviewViewHolder(val view: View)

/** A SurfaceView preview: a request gets the view's surface once the surface has the requested size. */
class SurfaceViewImplHolder(val surfaceView: SurfaceView) {
    val surfaceCallback = SurfaceRequestCallback(this)

    init {
        surfaceView.holder.addCallback(surfaceCallback)
    }

    class SurfaceRequestCallback(val owner: SurfaceViewImplHolder) : SurfaceHolder.Callback {
        var declineNextRequest = false
        lateinit var surfaceRequest: SurfaceRequest
        lateinit var surfaceListener: SurfaceCallback
        var targetSize: Size? = null
        var currentSize: Size? = null
        var surfaceProvided = false

        /** A request that got no surface will get none. */
        fun clearPendingRequest() {
            // An answered request is left alone, and nothing happens when no request was ever set.
            if (::surfaceRequest.isInitialized && !surfaceProvided) surfaceRequest.declineSurface()
        }

        fun tryProvideSurface(): Boolean {
            // Each request is answered at most once. Example: target 1920x1080 with a change to
            // 1080x1920 leaves the request waiting.
            if (surfaceProvided || currentSize != targetSize) return false
            // Captured locally, so reassigning surfaceListener later does not change who is told
            // about this surface.
            val listener = surfaceListener
            // The release callback is posted to the view's main executor.
            surfaceRequest.provideSurface(owner.surfaceView.holder.surface, owner.surfaceView.context.mainExecutor) { listener.onSurfaceNotInUse() }
            surfaceProvided = true
            return true
        }

        override fun surfaceCreated(holder: SurfaceHolder) {}

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            currentSize = Size(width, height)
            tryProvideSurface()
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            // Only the size is forgotten; an answered request stays answered.
            currentSize = null
        }
    }
}
