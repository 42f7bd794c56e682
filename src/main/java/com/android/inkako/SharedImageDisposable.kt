package com.android.inkako

import androidx.compose.runtime.DisposableEffectResult

/** Disposable that clears the shared-image callback from the activity on removal. */
class SharedImageDisposable(
    private val activity: MainActivity,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, detaching the activity from this composition.
     */
    override fun dispose() {
        activity.sharedImageUpdate = null
    }
}
