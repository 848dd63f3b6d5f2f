/*
 * Removes an output entry from a processor when that entry reports an event; neither the event's
 * content nor kind matters.
 */
package outputs

import camera.SurfaceOutputEvent
import functions.ValueConsumer
import processing.ChangeNotifier
import processing.EmojiInitializer

/** Drops [entry] from the outputs of [owner] (kind 1 single, 2 dual processor) on the entry's event. */
class SurfaceOutputCallback(val kind: Int, private val owner: ChangeNotifier, private val entry: EmojiInitializer) : ValueConsumer<SurfaceOutputEvent> {
    override fun accept(value: SurfaceOutputEvent) {
        // Removing an entry that is already gone does nothing.
        owner.outputSurfaces.remove(entry)
    }
}
