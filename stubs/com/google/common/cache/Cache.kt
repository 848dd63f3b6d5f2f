// Stand-in for outside code: Guava's cache removal listeners (com.google.common.cache).
package com.google.common.cache

interface RemovalListener<K, V> {
    fun onRemoval(notification: RemovalNotification<K, V>)
}

class RemovalNotification<K, V>(val key: K?, val value: V?)

object RemovalListeners {
    /** Delivers [notification] to [listener]. */
    @JvmStatic fun <K, V> a(listener: RemovalListener<K, V>, notification: RemovalNotification<K, V>) = listener.onRemoval(notification)
}
