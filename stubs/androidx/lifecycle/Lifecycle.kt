// Stand-in for outside code: AndroidX Lifecycle's observer and live value (androidx.lifecycle).
package androidx.lifecycle

/** An observer of a live value. */
interface G_2<T> {
    fun onChanged(value: T)
}

/** A live value: each value set reaches its observers; it is active while it has any. */
open class F_2<T> {
    private val observers = ArrayList<G_2<in T>>()

    fun observeForever(observer: G_2<in T>) {
        if (observer in observers) return
        observers.add(observer)
        if (observers.size == 1) onActive()
    }

    fun removeObserver(observer: G_2<*>) {
        if (observers.removeIf { it === observer } && observers.isEmpty()) onInactive()
    }

    fun hasActiveObservers() = observers.isNotEmpty()

    fun setValue(value: T) {
        for (observer in observers.toList()) observer.onChanged(value)
    }

    protected open fun onActive() {}

    protected open fun onInactive() {}
}

/** A source of a merged live value, with the observer that its values go to. */
class E_2<V>(@JvmField val a: F_2<V>, @JvmField val b: G_2<in V>) : G_2<V> {
    override fun onChanged(value: V) = b.onChanged(value)
}
