// Stand-in for outside code: CameraX's preview view (androidx.camera.view); it shows no frames.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import app.dispatch.DispatchRunnable
import camera.SurfaceRequest
import core.SurfaceProvider
import preview.PreviewViewHolder

class PreviewView(context: Context) : FrameLayout(context) {
    @JvmField val implementation = Implementation()

    /** Hands each surface request to this view (DispatchRunnable kind 10). */
    val surfaceProvider = SurfaceProvider { request -> DispatchRunnable(10, PreviewViewHolder(this), request).run() }

    /** Keeps the surface request that the view shows. */
    class Implementation {
        var request: SurfaceRequest? = null

        fun onSurfaceRequested(request: SurfaceRequest) {
            this.request = request
        }
    }
}
