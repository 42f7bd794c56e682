package com.android.inkako.creation

import androidx.compose.runtime.Composable
import com.android.inkako.localization.InkakoText

/**
 * Dialog title or body text; the dialog slot supplies the text style, and the source text is
 * translated like every other label.
 */
@Composable
internal fun SimpleDialogText(text: String) {
    InkakoText(text)
}
