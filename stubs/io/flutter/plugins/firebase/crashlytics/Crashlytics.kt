// Stand-in for outside code: FlutterFire's Crashlytics plugin (io.flutter.plugins.firebase.crashlytics).
package io.flutter.plugins.firebase.crashlytics

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp

class FlutterFirebaseCrashlyticsPlugin {
    companion object {
        @Suppress("UNCHECKED_CAST")
        @JvmStatic fun a(plugin: FlutterFirebaseCrashlyticsPlugin, tcs: TaskCompletionSource<*>, app: FirebaseApp) = (tcs as TaskCompletionSource<Any?>).setResult(app)
    }
}
