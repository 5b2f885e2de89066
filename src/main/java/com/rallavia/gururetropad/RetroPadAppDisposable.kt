/*
 * Supplies a DisposableEffectResult whose dispose step has no work to do.
 */
package com.rallavia.gururetropad

import androidx.compose.runtime.DisposableEffectResult

/** [androidx.compose.runtime.DisposableEffectScope] ends with a [androidx.compose.runtime.DisposableEffectResult]. */
class RetroPadAppDisposable : DisposableEffectResult {
    /**
     * Nothing to release.
     */
    override fun dispose() {}
}
