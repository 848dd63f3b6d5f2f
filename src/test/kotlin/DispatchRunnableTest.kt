import app.dispatch.DispatchRunnable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tasks.BackgroundTask
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {
    @Test
    fun backgroundTaskCountsDownItsLatchAlsoWhenItThrows() {
        val latch = CountDownLatch(2)
        var ran = 0
        DispatchRunnable(1, BackgroundTask { ran++ }, latch).run()
        assertThrows(IllegalStateException::class.java) { DispatchRunnable(1, BackgroundTask { error("boom") }, latch).run() }
        assertEquals(1, ran)
        assertEquals(0, latch.count)
    }
}
