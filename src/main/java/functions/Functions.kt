/*
 * Single-method consumer of a value, usable as a Kotlin lambda.
 */
package functions

fun interface ValueConsumer<T> {
    fun accept(value: T)
}
