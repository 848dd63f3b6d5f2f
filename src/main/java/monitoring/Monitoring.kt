/*
 * Holds request listeners; toString shows only how many there are.
 */
package monitoring

import androidx.concurrent.futures.o_2

class RequestMonitor {
    val requestListeners = ArrayList<o_2>()

    override fun toString() = "RequestMonitor(requestListeners=${requestListeners.size})"
}
