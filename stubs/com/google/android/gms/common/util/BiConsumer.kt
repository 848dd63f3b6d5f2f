// Stand-in for outside code: Google Play services' BiConsumer (com.google.android.gms.common.util).
package com.google.android.gms.common.util

fun interface BiConsumer<T, U> {
    fun accept(t: T, u: U)
}
