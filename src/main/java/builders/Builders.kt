/*
 * Gathers use case options in a mutable bundle; buildPreview wraps them in a preview use case
 * whatever the kind.
 */
package builders

import androidx.camera.core.impl.MutableOptionsBundle
import androidx.camera.core.impl.OptionsBundle
import core.PreviewUseCase

/** Collects the options of a use case of [kind] (7 a preview, 5 an analysis). */
class UseCaseBuilder(val kind: Int) {
    val options = MutableOptionsBundle.create()

    fun buildPreview() = PreviewUseCase(OptionsBundle.from(options))
}
