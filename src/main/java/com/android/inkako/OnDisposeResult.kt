/*
 * Wraps a plain lambda as a DisposableEffectResult, running it when the effect is disposed.
 */
package com.android.inkako

import androidx.compose.runtime.DisposableEffectResult

class OnDisposeResult(
    private val onDisposeEffect: () -> Unit
) : DisposableEffectResult {
    override fun dispose() = onDisposeEffect()
}
