// Stand-in for outside code: Firebase Remote Config's internals (com.google.firebase.remoteconfig.internal).
package com.google.firebase.remoteconfig.internal

import com.google.android.gms.common.util.BiConsumer

class ConfigContainer

object ConfigGetParameterHandler {
    @JvmStatic fun a(listener: BiConsumer<String, ConfigContainer>, key: String, container: ConfigContainer) = listener.accept(key, container)
}
