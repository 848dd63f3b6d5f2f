// Stand-in for outside code: the audio players Flutter plugin's event handler (xyz.luan.audioplayers).
package xyz.luan.audioplayers

import io.flutter.plugin.common.EventChannel

/** Serves the event channel [c]; events go to the sink [d] while Dart listens. */
class EventHandler(@JvmField val c: EventChannel) : EventChannel.StreamHandler {
    @JvmField var d: EventChannel.EventSink? = null

    init {
        c.setStreamHandler(this)
    }

    fun a(method: String, arguments: Map<String, Any?>) {
        d?.success(HashMap<String, Any?>(arguments).apply { put("event", method) })
    }
}
