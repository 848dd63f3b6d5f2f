package options

import android.hardware.camera2.CaptureRequest
import androidx.camera.core.impl.t0_2

/** Options that go into camera2 capture requests. */
class CaptureOptionHelper(config: t0_2, val kind: Int) : t0_2(config.options) {
    companion object {
        /** The option id under which a value of [key] is stored. */
        fun optionFor(key: CaptureRequest.Key<*>) = "camera2.captureRequest.option." + key.name
    }
}
