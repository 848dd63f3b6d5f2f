// Stand-in for outside code: the Flutter engine's platform channels (io.flutter.plugin.common).
package io.flutter.plugin.common

interface MethodChannel {
    /** The answer to a call from Dart. */
    interface Result {
        fun success(result: Any?)
    }
}

/** A channel of events to Dart, served by its stream handler. */
class EventChannel(val name: String) {
    var handler: StreamHandler? = null
        private set

    /**
     * Only stores it; Flutter registers the handler with its messenger.
     */
    fun setStreamHandler(handler: StreamHandler?) {
        this.handler = handler
    }

    interface StreamHandler

    interface EventSink {
        fun success(event: Any?)

        fun error(code: String, message: String?, details: Any?)

        fun endOfStream()
    }
}
