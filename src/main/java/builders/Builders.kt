package builders

import androidx.camera.core.impl.o0_2
import androidx.camera.core.impl.t0_2
import core.PreviewUseCase

/** Collects the options of a use case of [kind] (7 a preview, 5 an analysis). */
class UseCaseBuilder(val kind: Int) {
    val options = o0_2.c()

    fun buildPreview() = PreviewUseCase(t0_2.b(options))
}
