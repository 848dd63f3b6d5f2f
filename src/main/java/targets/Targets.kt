/*
 * Wraps a collection of targets of any type.
 */
package targets

class TargetSet(val targets: Collection<Any>)
