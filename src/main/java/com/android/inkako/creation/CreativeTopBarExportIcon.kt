/*
 * Draws an 18 dp photo-library icon in the given tint, for an export action in a top bar.
 */
package com.android.inkako.creation

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.android.inkako.localization.inkakoTranslatedText

@Composable
fun CreativeTopBarExportIcon(
    exportTitle: String,
    color: Color
) {

    // The title goes through inkakoTranslatedText and becomes the icon's content description for
    // accessibility.
    Icon(
        Icons.Filled.PhotoLibrary,
        inkakoTranslatedText(exportTitle),
        modifier=Modifier.size(18.dp),
        tint=color
    )
}
