/*
 * Loads the emoji font bytes from a content provider in the background and reports the outcome
 * once. FontLoaderState reads the whole font stream into a ByteBuffer on its loading executor,
 * which must be set before load is called. FontResultCallback passes the result on, then shuts the
 * pool down.
 */
package app.tasks

import android.content.Context
import android.net.Uri
import emoji.EmojiLoadCallback
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

class EmojiInitializer(val context: Context)

/** Loads the emoji font from the font provider [authority], on [loadingExecutor]. */
class FontLoaderState(private val context: Context, private val authority: String) {
    val lock = Any()
    var loadingExecutor: Executor? = null

    fun load(callback: EmojiLoadCallback) {
        synchronized(lock) { loadingExecutor }!!.execute {
            // runCatching routes any failure to onFailed. This covers a null stream, which the !!
            // turns into an exception, as well as any read error.
            runCatching {
                context.contentResolver.openInputStream(Uri.parse("content://$authority/emojicompat-emoji-font"))!!
                    .use { ByteBuffer.wrap(it.readBytes()) }
            }.fold(callback::onLoaded, callback::onFailed)
        }
    }
}

/** Hands the outcome to [delegate], then shuts [pool] down: no loader uses it after. */
class FontResultCallback(private val delegate: EmojiLoadCallback, private val pool: ThreadPoolExecutor) : EmojiLoadCallback {
    override fun onLoaded(font: ByteBuffer) {
        try {
            delegate.onLoaded(font)
        } finally {
            pool.shutdown()
        }
    }

    override fun onFailed(throwable: Throwable) {
        try {
            delegate.onFailed(throwable)
        } finally {
            pool.shutdown()
        }
    }
}
