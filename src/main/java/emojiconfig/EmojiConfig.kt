/*
 * Finds an installed emoji font provider and wraps a loader for its authority.
 */
package emojiconfig

import android.content.Context
import android.content.Intent
import app.tasks.FontLoaderState

object EmojiConfigFactory {
    /** The device's emoji font provider, or null when it has none. */
    fun create(context: Context): Config? {
        // Only the first matching provider is used; when there is none, create returns null.
        val provider = context.packageManager.queryIntentContentProviders(Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)
            .firstOrNull()?.providerInfo ?: return null
        return Config(FontLoaderState(context, provider.authority))
    }

    class Config(val metadataLoader: FontLoaderState)
}
