// Stand-in for outside code: AndroidX Fragment's strict mode (androidx.fragment.app.strictmode).
package androidx.fragment.app.strictmode

open class Violation(message: String) : RuntimeException(message)
