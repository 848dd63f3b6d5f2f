/*
 * Owns a MediaPlayer together with its event handler; dispose releases the player, after which it
 * cannot be used.
 */
package player

import android.media.MediaPlayer
import xyz.luan.audioplayers.EventHandler

/** A media player with the handler of its events. */
class PlayerHolder(val events: EventHandler) {
    val player = MediaPlayer()
    val eventHandler get() = events

    fun dispose() {
        player.release()
    }
}
