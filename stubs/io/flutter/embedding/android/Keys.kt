// Stand-in for outside code: the Flutter engine's key embedder (io.flutter.embedding.android).
package io.flutter.embedding.android

import android.view.KeyEvent

class KeyboardMap {
    class KeyPair(val physicalKey: Long, val logicalKey: Long)
}

/** Keeps which physical keys are pressed, with their logical keys. */
class KeyEmbedderResponder {
    val pressingRecords = HashMap<Long, Long>()

    companion object {
        /** Brings the pressed state of [pair] in line with [event]. */
        @JvmStatic fun a(responder: KeyEmbedderResponder, pair: KeyboardMap.KeyPair, event: KeyEvent) {
            if (event.action == KeyEvent.ACTION_DOWN) responder.pressingRecords[pair.physicalKey] = pair.logicalKey
            else responder.pressingRecords.remove(pair.physicalKey)
        }
    }
}
