/*
 * Declares a background task with one run method and a transformation listener tied to one input
 * request of a processor.
 */
package tasks

import camera.SurfaceRequest
import processing.ChangeNotifier

fun interface BackgroundTask {
    fun run()
}

/** Listens for the transformation of [request], an input of [owner]. */
class TransformationInfoCallback(val kind: Int, val owner: ChangeNotifier, val request: SurfaceRequest)
