/*
 * Starts each camera activity under Robolectric against a fake back camera and checks what
 * start-up leaves behind. It expects preview and analysis use cases bound in that order, a
 * touch-focus listener on the preview and a centre focus region. Without any camera, it expects
 * nothing bound and a logged failure. start drives both threads the activity uses before the
 * assertions look at it.
 */
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics.CONTROL_MAX_REGIONS_AF
import android.hardware.camera2.CameraCharacteristics.LENS_FACING
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK
import android.hardware.camera2.CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
import android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import androidx.camera.core.impl.ImageOutputConfig
import core.AnalysisUseCase
import core.PreviewUseCase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.StreamConfigurationMapBuilder
import vin.decoder.app.CameraActivity
import vin.decoder.app.TouchFocusListener
import vin.decoder.app.VinRecognizeActivity
import vin.decoder.app.VinScannerActivity

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * setup() runs create, start and resume. The empty task queues on the single-thread
     * cameraExecutor behind the provider future, so waiting for it means the future has run.
     * Idling the main looper then runs the setup listener and the layout callbacks.
     */
    private fun start(type: Class<out CameraActivity>): CameraActivity {
        val activity = Robolectric.buildActivity(type).setup().get()
        activity.cameraExecutor.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun eachActivityBindsPreviewAndAnalysisToTheBackCameraAndFocusesTheCentre() {
        // Fake back camera with four YUV output sizes, one AF region and a 4000x3000 active array,
        // registered as camera 0.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val sizes = StreamConfigurationMapBuilder.newBuilder()
        listOf(Size(640, 480), Size(1280, 720), Size(1920, 1080), Size(2560, 1440)).forEach { sizes.addOutputSize(ImageFormat.YUV_420_888, it) }
        shadowOf(characteristics).apply {
            set(LENS_FACING, LENS_FACING_BACK)
            set(SCALER_STREAM_CONFIGURATION_MAP, sizes.build())
            set(CONTROL_MAX_REGIONS_AF, 1)
            set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
        }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        for (type in listOf(VinRecognizeActivity::class.java, VinScannerActivity::class.java)) {
            val activity = start(type)
            val camera = activity.camera!!
            assertEquals(listOf(PreviewUseCase::class, AnalysisUseCase::class), camera.useCases.map { it::class })
            // The analysis target resolution is requested as 1080x1920, width before height.
            assertEquals(Size(1080, 1920), (camera.useCases[1] as AnalysisUseCase).config.config.options[ImageOutputConfig.OPTION_TARGET_RESOLUTION])
            assertTrue(shadowOf(activity.view.previewView).onTouchListener is TouchFocusListener)
            // Centre focus at size 0.15: 0.15 of 4000 is 600 and of 3000 is 450. Centred on
            // (2000,1500), that gives (1700,1275)-(2300,1725).
            assertEquals(Rect(1700, 1275, 2300, 1725), camera.control().focusMeteringSession.afRectangles.single().rect)
        }
    }

    @Test
    fun withoutACameraNothingIsBound() {
        // No camera is registered in this test, so binding fails, camera stays null and the
        // failure is logged under the myLogs tag.
        assertNull(start(VinRecognizeActivity::class.java).camera)
        assertTrue(ShadowLog.getLogsForTag("myLogs").any { it.msg == "Use case binding failed" })
    }
}
