/*
 * Looks up the YUV_420_888 output sizes of the first back-facing camera.
 */
package sizes

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size

object CameraSizes {
    /** The output sizes of the back camera, or null when the device has none. */
    fun outputSizes(context: Context): Array<Size>? {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Reads the characteristics of every camera first, then takes the first back-facing one in
        // id order.
        val back = manager.cameraIdList.map(manager::getCameraCharacteristics)
            .firstOrNull { it.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK } ?: return null
        // Also null when the camera has no stream configuration map, or when getOutputSizes
        // reports the format as unsupported.
        return back.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)?.getOutputSizes(ImageFormat.YUV_420_888)
    }
}
