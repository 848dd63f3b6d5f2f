/*
 * Merges several LiveData sources into one. MergedLiveData maps each source to the observer that
 * feeds it, and attaches those observers only while it has active observers of its own. A
 * CallbackObserver hands each change to a SourceCallback, which sets the change as the merged
 * value. CameraErrors wraps a camera access failure as an unavailable-camera error and keeps the
 * original as its cause.
 */
package app.dispatch

import androidx.camera.camera2.internal.compat.CameraAccessExceptionCompat
import androidx.camera.core.CameraUnavailableException
import androidx.lifecycle.Source
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/** Live data that takes on the values of its sources (added by DispatchRunnable kind 0). */
class MergedLiveData : LiveData<Any?>() {
    val sources = LinkedHashMap<LiveData<Any?>, Source<Any?>>()

    // The sources are observed only while this has active observers.
    override fun onActive() {
        for ((source, entry) in sources) source.observeForever(entry)
    }

    override fun onInactive() {
        for ((source, entry) in sources) source.removeObserver(entry)
    }
}

/** Takes a source's values into the merged live data. */
class SourceCallback(private val liveData: MergedLiveData, val kind: Int) {
    /**
     * setValue is LiveData's main-thread setter, so sources must deliver their values on the main
     * thread.
     */
    fun accept(value: Any?) = liveData.setValue(value)
}

class CallbackObserver(private val callback: SourceCallback) : Observer<Any?> {
    override fun onChanged(value: Any?) = callback.accept(value)
}

object CameraErrors {
    fun toUnavailable(e: CameraAccessExceptionCompat) = CameraUnavailableException(e.message, e)
}
