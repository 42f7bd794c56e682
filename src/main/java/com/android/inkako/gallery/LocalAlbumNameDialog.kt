package com.android.inkako.gallery

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.android.inkako.ui.theme.InkakoColors

/**
 * Host of LocalAlbumNameDialogContent, for creating and for renaming an album. It owns the name
 * being typed, its focus and the field's FocusRequester; the name is confirmed trimmed.
 */
@Composable
internal fun LocalAlbumNameDialog(
    title: String,
    confirmLabel: String,
    initialName: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val name = remember { mutableStateOf(initialName) }
    val focused = remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            color = InkakoColors.surface
        ) {
            LocalAlbumNameDialogContent(
                normalizedName = name.value.trim(),
                name = name,
                title = title,
                confirmLabel = confirmLabel,
                onConfirm = onConfirm,
                onDismiss = onDismiss,
                focusRequester = focusRequester,
                focused = focused
            )
        }
        // Runs after the field above is composed, so the requester is attached.
        LaunchedEffect(focusRequester) {
            focusRequester.requestFocus()
        }
    }
}
