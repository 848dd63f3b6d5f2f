// Stand-in for outside code: AndroidX Fragment's transition types (androidx.fragment.app).
package androidx.fragment.app

import android.app.SharedElementCallback

/** A transition's info: c.a is told when it completes. */
class e_2(@JvmField val c: Operation) {
    class Operation(@JvmField val a: CompletionListener)

    fun interface CompletionListener {
        fun c(info: e_2)
    }
}

open class Fragment(private val enterCallback: SharedElementCallback?) {
    open fun getEnterTransitionCallback() = enterCallback
}

/** A fragment's state: c the fragment. */
class F0_2(@JvmField val c: Fragment)

/** A transition's info: o whether it is a pop. */
class n_2(@JvmField val o: Boolean)
