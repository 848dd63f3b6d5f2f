// Stand-in for outside code: the audio players Flutter plugin's event handler (xyz.luan.audioplayers).
package xyz.luan.audioplayers

import io.flutter.plugin.common.EventChannel

/** Serves the event channel [eventChannel]; events go to the sink [eventSink] while Dart listens. */
class EventHandler(@JvmField val eventChannel: EventChannel) : EventChannel.StreamHandler {
    /**
     * Set by nothing here; the plugin's onListen sets it.
     */
    @JvmField var eventSink: EventChannel.EventSink? = null

    init {
        eventChannel.setStreamHandler(this)
    }

    fun success(method: String, arguments: Map<String, Any?>) {
        eventSink?.success(HashMap<String, Any?>(arguments).apply { put("event", method) })
    }
}
