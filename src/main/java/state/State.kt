/*
 * Holds one mutable enabled flag.
 */
package state

class ToggleState(var enabled: Boolean)
