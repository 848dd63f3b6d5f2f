/*
 * Declares a dispatcher that receives a map entry under a key.
 */
package dispatch

import events.MapKey

interface MapEntryDispatcher<K, V> {
    fun dispatch(key: MapKey, entry: Map.Entry<*, *>)
}
