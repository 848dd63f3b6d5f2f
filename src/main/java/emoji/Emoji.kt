/*
 * Reports the result of an emoji font load: the font's bytes or the failure.
 */
package emoji

import java.nio.ByteBuffer

interface EmojiLoadCallback {
    fun onLoaded(font: ByteBuffer)

    fun onFailed(throwable: Throwable)
}
