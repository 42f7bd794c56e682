/*
 * Builds the body of a dialog card in which the user picks a Jiaxian panel model from a two-column
 * grid, then one of that panel's color modes, and then confirms adding the device. The selection
 * lives in two MutableState<Int> holders supplied by the caller. Grid items write the panel id
 * through JiaxianPanelSelectAction, and the color buttons write the chosen mode's wireValue. The
 * selectedPanel and selectedConfiguration values are read exactly as they were passed in. The
 * color row appears only when selectedPanel is non-null, and confirming needs a non-null
 * selectedConfiguration, which is converted with toAndroidNfcDevice and handed to onConfirm.
 */
package com.android.inkako

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import com.android.inkako.nfc.JiaxianColorMode
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.inkako.localization.InkakoText
import com.android.inkako.nfc.JiaxianNfcConfiguration
import com.android.inkako.nfc.JiaxianPanel
import com.android.inkako.ui.theme.InkakoColors

// Card content of the Jiaxian profile selection dialog: panel model grid, color mode choice and confirm button.
internal class ProfileSelectionColumnContent(
    private val selectedPanelIdState: MutableState<Int>,
    private val selectedColorValueState: MutableState<Int>,
    private val selectedPanel: JiaxianPanel?,
    private val selectedConfiguration: JiaxianNfcConfiguration?,
    private val onConfirm: (AndroidNfcDevice) -> Unit,
    private val onDismiss: () -> Unit
) : @Composable (ColumnScope) -> Unit {
    /**
     * The scope parameter is not used. All content goes into this method's own Column, with 20 dp
     * padding and 14 dp between sections.
     */
    @Composable
    override fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The header row holds the title and hint on the left and the close icon on the right.
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the text column all the width the icon does not need, so the
                // close button stays at the end of the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    InkakoText(
                        text = "已识别佳显NFC设备",
                        color = InkakoColors.textPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    InkakoText(
                        text = "选择屏幕型号和色彩后才会添加设备",
                        color = InkakoColors.textSecondary,
                        fontSize = 13.sp
                    )
                }
                // Closing only calls onDismiss. Nothing here resets the two selection states.
                IconButton(onClick = onDismiss) {
                    Icon(
                        imageVector = Icons.Outlined.Close,
                        contentDescription = "关闭",
                        tint = InkakoColors.textSecondary
                    )
                }
            }
            InkakoText(
                text = "屏幕型号",
                color = InkakoColors.textPrimary,
                fontWeight = FontWeight.Bold
            )
            // heightIn caps the grid at 330 dp, so a long panel list scrolls inside the grid and
            // does not push the color row and confirm button further down.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 330.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Items are keyed by panel id, so each id in JiaxianPanel.all must be unique,
                // because lazy layouts reject duplicate keys.
                val panels = JiaxianPanel.all
                items(
                    count = panels.size,
                    key = { panels[it].id }
                ) {
                    // Each cell gets both states, because picking a panel may also need to change
                    // the chosen color.
                    ProfileGridItem(panels[it], selectedPanelIdState, selectedColorValueState)
                }
            }
            // The color heading and buttons are shown only while a panel is selected.
            if (selectedPanel != null) {
                InkakoText(
                    text = "屏幕色彩",
                    color = InkakoColors.textPrimary,
                    fontWeight = FontWeight.Bold
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each supported mode gets an equal-width button. A button is highlighted only
                    // when the color state equals that mode's wireValue. If the state holds a
                    // value that none of this panel's modes use, no button is highlighted.
                    for (colorMode in selectedPanel.supportedColorModes) {
                        Button(
                            onClick = { selectedColorValueState.value = colorMode.wireValue },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (selectedColorValueState.value == colorMode.wireValue) InkakoColors.brand else InkakoColors.background,
                                contentColor = if (selectedColorValueState.value == colorMode.wireValue) Color.White else InkakoColors.textPrimary
                            ),
                            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 9.dp)
                        ) {
                            ColorModeLabel(colorMode)
                        }
                    }
                }
            }
            // The button is disabled while selectedConfiguration is null, and onClick repeats the
            // check, so onConfirm never runs without a configuration.
            Button(
                onClick = {
                    if (selectedConfiguration != null) {
                        onConfirm(selectedConfiguration.toAndroidNfcDevice())
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                enabled = selectedConfiguration != null,
                shape = RoundedCornerShape(15.dp),
                colors = ButtonDefaults.buttonColors(containerColor = InkakoColors.brand)
            ) {
                InkakoText(text = "添加设备")
            }
        }
    }
}

// One selectable panel model of the grid; choosing it goes through JiaxianPanelSelectAction.
@Composable
private fun ProfileGridItem(
    panel: JiaxianPanel,
    selectedPanelIdState: MutableState<Int>,
    selectedColorValueState: MutableState<Int>
) {
    // A cell counts as selected by comparing ids, not panel objects.
    val selected = selectedPanelIdState.value == panel.id
    // The modifier order matters. clip comes before background so the fill gets the rounded
    // corners, and clickable comes before padding so the whole cell, padding included, responds to
    // taps. remember(panel) reuses one click action object per panel across recompositions.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) InkakoColors.brand.copy(alpha = 0.12f) else InkakoColors.background)
            .border(1.dp, if (selected) InkakoColors.brand else InkakoColors.border, RoundedCornerShape(12.dp))
            .clickable(onClick = remember(panel) { JiaxianPanelSelectAction(panel, selectedPanelIdState, selectedColorValueState) })
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        InkakoText(
            text = panel.displayName,
            color = InkakoColors.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
        // The panel's size is shown as width then height, for example "296 x 128".
        InkakoText(
            text = "${panel.width} x ${panel.height}",
            color = InkakoColors.textSecondary,
            fontSize = 12.sp
        )
    }
}

/**
 * The label is a RowScope extension because it is called inside a Button's content lambda. It
 * shows the mode's display name at 13 sp, held to a single line so the narrow equal-width buttons
 * keep one row height.
 */
@Composable
private fun RowScope.ColorModeLabel(colorMode: JiaxianColorMode) {
    InkakoText(text = colorMode.displayName, fontSize = 13.sp, maxLines = 1)
}

