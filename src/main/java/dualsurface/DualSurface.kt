/*
 * Extends the surface processor with a second input texture. DualSurfaceResultListener releases an
 * input of it with no surface request attached.
 */
package dualsurface

import android.graphics.SurfaceTexture
import android.os.Handler
import android.view.Surface
import processing.ChangeNotifier
import processing.SurfaceResultListener

/** A processor with a primary and a secondary input. */
class ToggleState(handler: Handler) : ChangeNotifier(handler) {
    var primaryTexture: SurfaceTexture? = null
    var secondaryTexture: SurfaceTexture? = null
}

class DualSurfaceResultListener(owner: ToggleState, surfaceTexture: SurfaceTexture, surface: Surface) :
    SurfaceResultListener(owner, null, surfaceTexture, surface)
