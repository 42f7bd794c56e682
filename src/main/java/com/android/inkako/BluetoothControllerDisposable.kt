/*
 * Acts as the disposal result of a Compose effect, releasing the lifecycle observer and the
 * controller together.
 */
package com.android.inkako

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class BluetoothControllerDisposable(
    private val owner: LifecycleOwner?,
    private val observer: LifecycleEventObserver,
    private val controller: BluetoothNdbController,
) : DisposableEffectResult {
    override fun dispose() {
        // A null owner skips observer removal, but the controller is still closed.
        owner?.lifecycle?.removeObserver(observer)
        controller.close()
    }
}
