/*
 * Renders a text button that sets the shared flag to false when clicked. This hides the
 * projection-device-required dialog wherever that flag controls whether it is shown.
 */
package com.android.inkako

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ProjectionDeviceRequiredDismissButton(
    private val showProjectionDeviceRequiredDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { showProjectionDeviceRequiredDialog.value = false },
        ) { Text("知道了") }
    }
}
