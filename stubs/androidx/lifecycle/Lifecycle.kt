// Stand-in for outside code: AndroidX Lifecycle's observer and live value (androidx.lifecycle).
package androidx.lifecycle

/** An observer of a live value. */
interface Observer<T> {
    fun onChanged(value: T)
}

/** A live value: each value set reaches its observers; it is active while it has any. */
open class LiveData<T> {
    private val observers = ArrayList<Observer<in T>>()

    fun observeForever(observer: Observer<in T>) {
        if (observer in observers) return
        observers.add(observer)
        if (observers.size == 1) onActive()
    }

    fun removeObserver(observer: Observer<*>) {
        if (observers.removeIf { it === observer } && observers.isEmpty()) onInactive()
    }

    fun hasActiveObservers() = observers.isNotEmpty()

    /**
     * Stores nothing; real LiveData keeps the value, requires the main thread and sends it to
     * later observers.
     */
    fun setValue(value: T) {
        for (observer in observers.toList()) observer.onChanged(value)
    }

    protected open fun onActive() {}

    protected open fun onInactive() {}
}

/** A source of a merged live value, with the observer that its values go to. */
class Source<V>(@JvmField val liveData: LiveData<V>, @JvmField val observer: Observer<in V>) : Observer<V> {
    override fun onChanged(value: V) = observer.onChanged(value)
}
