// Stand-in for outside code: Kotlin standard library helpers under their compiled names (kotlin.collections).
package kotlin.collections

object l_2 {
    /** Sorts [array] in place. */
    @JvmStatic fun <T> w(comparator: Comparator<in T>, array: Array<T>) = java.util.Arrays.sort(array, comparator)
}

object m_2 {
    @JvmStatic fun <T> U(iterable: Iterable<T>): List<T> = iterable.toList()

    @JvmStatic fun <T> N(list: List<T>): T? = list.firstOrNull()
}
