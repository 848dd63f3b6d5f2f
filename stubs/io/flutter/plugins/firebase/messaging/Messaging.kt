// Stand-in for outside code: FlutterFire's Messaging plugin (io.flutter.plugins.firebase.messaging).
package io.flutter.plugins.firebase.messaging

import com.google.android.gms.tasks.TaskCompletionSource

class FlutterFirebaseMessagingPlugin {
    companion object {
        @Suppress("UNCHECKED_CAST")
        @JvmStatic fun m(plugin: FlutterFirebaseMessagingPlugin, arguments: Map<*, *>, tcs: TaskCompletionSource<*>) = (tcs as TaskCompletionSource<Any?>).setResult(arguments)
    }
}
