/*
 * Creates async handlers and records the app's last update time in a file for profile
 * installation.
 */
package profiler

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File

object AsyncHandlerFactory {
    fun create(looper: Looper): Handler = Handler.createAsync(looper)
}

/** Installs the app's profile: notes the app version it was written for. */
class ProfileInstallTask(private val context: Context, val kind: Int) : Runnable {
    override fun run() {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // Each run overwrites the file with the update time as decimal text.
        File(context.filesDir, "profileinstaller_profileWrittenFor_lastUpdateTime.dat").writeText(info.lastUpdateTime.toString())
    }
}
