// Stand-in for outside code: FlutterFire's Realtime Database plugin (io.flutter.plugins.firebase.database).
package io.flutter.plugins.firebase.database

import com.google.android.gms.tasks.TaskCompletionSource
import io.flutter.plugin.common.MethodChannel

class FirebaseDatabasePlugin {
    companion object {
        @JvmStatic fun g(plugin: FirebaseDatabasePlugin, tcs: TaskCompletionSource<Void?>) = tcs.setResult(null)
    }
}

/** Runs transaction calls through the Dart handler [handler]. */
class TransactionExecutor(private val handler: MethodChannel.Result) {
    companion object {
        @JvmStatic fun a(executor: TransactionExecutor, arguments: Map<String, Any?>) = executor.handler.success(arguments)
    }
}
