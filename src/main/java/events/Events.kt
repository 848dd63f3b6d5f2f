/*
 * Small event types: an active flag holder, a key, and a surface-release callback.
 */
package events

class ChangeNotifier(var active: Boolean)

class MapKey

/** Told when a provided surface is no longer used. */
fun interface SurfaceCallback {
    fun onSurfaceNotInUse()
}
