// Stand-in for outside code: FlutterFire's Remote Config plugin (io.flutter.plugins.firebase.firebaseremoteconfig).
package io.flutter.plugins.firebase.firebaseremoteconfig

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp

class FirebaseRemoteConfigPlugin {
    companion object {
        @Suppress("UNCHECKED_CAST")
        @JvmStatic fun b(plugin: FirebaseRemoteConfigPlugin, app: FirebaseApp, tcs: TaskCompletionSource<*>) = (tcs as TaskCompletionSource<Any?>).setResult(app)
    }
}
