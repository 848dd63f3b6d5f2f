/*
 * Pairs a possibly null image writer with an atomic flag that starts out true.
 */
package imaging

import android.media.ImageWriter
import java.util.concurrent.atomic.AtomicBoolean

class ImageWriterHolder(val imageWriter: ImageWriter?) {
    val active = AtomicBoolean(true)
}
