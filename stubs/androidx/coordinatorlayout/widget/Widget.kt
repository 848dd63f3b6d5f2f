// Stand-in for outside code: a size comparator of AndroidX (androidx.coordinatorlayout.widget).
package androidx.coordinatorlayout.widget

import android.util.Size

/** Orders sizes by area, smallest first. */
class i_2(val mode: Int) : Comparator<Size> {
    override fun compare(a: Size, b: Size) = (a.width.toLong() * a.height).compareTo(b.width.toLong() * b.height)
}
