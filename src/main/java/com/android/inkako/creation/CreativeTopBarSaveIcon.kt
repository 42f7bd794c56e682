/*
 * Draws an 18 dp save icon in the supplied color, for a save action in a top bar.
 */
package com.android.inkako.creation

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SaveAlt
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.android.inkako.localization.inkakoTranslatedText

@Composable
fun CreativeTopBarSaveIcon(
    saveTitle: String,
    color: Color
) {

    // The title is run through inkakoTranslatedText and used as the icon's accessibility
    // description.
    Icon(
        Icons.Filled.SaveAlt,
        inkakoTranslatedText(saveTitle),
        modifier=Modifier.size(18.dp),
        tint=color
    )
}
