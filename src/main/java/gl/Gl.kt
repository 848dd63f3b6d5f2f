/*
 * Provides GL state checks and a renderer that only keeps counters. init binds the renderer to the
 * calling thread and takes three ids from a process-wide counter. Output surfaces are kept in
 * insertion order, and each render call counts one frame.
 */
package gl

import android.graphics.SurfaceTexture
import android.view.Surface
import java.util.concurrent.atomic.AtomicInteger

object GlChecks {
    /**
     * Throws IllegalStateException when the flag differs from the expected one.
     */
    fun checkState(value: Boolean, expected: Boolean) = check(value == expected) { "GL state is $value, expected $expected" }

    /**
     * Compares thread identity, so a null thread always fails the check.
     */
    fun checkThread(thread: Thread?) = check(Thread.currentThread() === thread) { "Not on the GL thread" }
}

/** GlRenderer is a stand-in for a GL renderer: it numbers textures and counts frames but draws nothing. */
class GlRenderer {
    var initialized = false
        private set
    var glThread: Thread? = null
        private set
    var textureId = 0
        private set
    var primaryTextureId = 0
        private set
    var secondaryTextureId = 0
        private set
    val outputSurfaces = LinkedHashSet<Surface>()
    var renderedFrames = 0
        private set

    /** Binds the renderer to the calling thread. */
    fun init() {
        glThread = Thread.currentThread()
        // Ids come from one counter shared by every renderer, so they start at 1 and never repeat
        // across instances.
        textureId = textures.incrementAndGet()
        primaryTextureId = textures.incrementAndGet()
        secondaryTextureId = textures.incrementAndGet()
        initialized = true
    }

    fun registerOutputSurface(surface: Surface) {
        outputSurfaces.add(surface)
    }

    fun render(texture: SurfaceTexture) {
        // The texture is not read; only the frame count changes.
        renderedFrames++
    }

    companion object {
        private val textures = AtomicInteger()
    }
}
