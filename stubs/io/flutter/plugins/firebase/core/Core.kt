// Stand-in for outside code: FlutterFire's core plugin (io.flutter.plugins.firebase.core).
package io.flutter.plugins.firebase.core

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp

class FlutterFirebaseCorePlugin {
    companion object {
        @Suppress("UNCHECKED_CAST")
        @JvmStatic fun d(plugin: FlutterFirebaseCorePlugin, app: FirebaseApp, tcs: TaskCompletionSource<*>) = (tcs as TaskCompletionSource<Any?>).setResult(app)

        @JvmStatic fun e(tcs: TaskCompletionSource<Void?>, name: String?) = tcs.setResult(null)
    }
}

object FlutterFirebasePluginRegistry {
    @JvmStatic fun b(app: FirebaseApp, tcs: TaskCompletionSource<Void?>) = tcs.setResult(null)
}
