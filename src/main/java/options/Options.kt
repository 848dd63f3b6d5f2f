/*
 * Wraps a bundle's options for camera2 requests. It maps a request key to its option id by
 * appending the key's name to a fixed prefix.
 */
package options

import android.hardware.camera2.CaptureRequest
import androidx.camera.core.impl.OptionsBundle

/** Options that go into camera2 capture requests. */
class CaptureOptionHelper(config: OptionsBundle, val kind: Int) : OptionsBundle(config.options) {
    companion object {
        /** The option id under which a value of [key] is stored. */
        fun optionFor(key: CaptureRequest.Key<*>) = "camera2.captureRequest.option." + key.name
    }
}
