/*
 * Renders the app's buttons on Material 3. InkakoButton derives its height, corner radius, padding
 * and font size from the size, and its colours from the variant through two private when-mappings.
 * InkakoIconButton reuses the Secondary colours at a fixed 40 dp square, so icon buttons match
 * Secondary text buttons.
 */
package com.android.inkako.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

/**
 * The app's text button. [icon], when given, is drawn before the label in the content colour.
 */
@Composable
fun InkakoButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: InkakoButtonVariant = InkakoButtonVariant.Primary,
    size: InkakoButtonSize = InkakoButtonSize.Regular,
    icon: (@Composable () -> Unit)? = null,
) {
    // One flag switches four dimensions together. Compact gives 36 dp height, 10 dp corners, 14 dp
    // padding and 13 sp text; every other size gets 46 dp, 14 dp, 20 dp and 15 sp.
    val compact = size == InkakoButtonSize.Compact
    val containerColor = inkakoButtonContainerColor(variant)
    // Computed once and used twice, for the button's colours and for the label's explicit colour,
    // so both follow the same variant mapping.
    val contentColor = inkakoButtonContentColor(variant)
    Button(
        onClick = onClick,
        modifier = modifier.height(if (compact) 36.dp else 46.dp),
        shape = RoundedCornerShape(if (compact) 10.dp else 14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor,
        ),
        contentPadding = PaddingValues(horizontal = if (compact) 14.dp else 20.dp),
    ) {
        // With no icon, no spacer is added either, so the label starts right at the content
        // padding.
        if (icon != null) {
            icon()
            // Keeps a 6 dp gap between the icon and the label.
            Spacer(modifier = Modifier.width(6.dp))
        }
        // Kept to one line with an ellipsis, so a long label is cut short instead of overflowing
        // the fixed-height button.
        InkakoText(
            text = text,
            color = contentColor,
            fontSize = if (compact) 13.sp else 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A square icon-only button in the brand's secondary style.
 */
@Composable
fun InkakoIconButton(
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The 40 dp size is fixed, and the colours come from the Secondary mappings, the same ones a
    // Secondary InkakoButton uses.
    FilledIconButton(
        onClick = onClick,
        modifier = modifier.size(40.dp),
        shape = RoundedCornerShape(12.dp),
        colors = IconButtonDefaults.filledIconButtonColors(
            containerColor = inkakoButtonContainerColor(InkakoButtonVariant.Secondary),
            contentColor = inkakoButtonContentColor(InkakoButtonVariant.Secondary),
        ),
        content = icon,
    )
}

// Primary and Danger are filled; Secondary is a brand tint; Ghost has no fill.
private fun inkakoButtonContainerColor(variant: InkakoButtonVariant): Color = when (variant) {
    // Filled brand, paired with white content below.
    InkakoButtonVariant.Primary -> InkakoColors.brand
    // A 12% alpha tint of the brand colour; its content is the full brand colour.
    InkakoButtonVariant.Secondary -> InkakoColors.brand.copy(alpha = 0.12f)
    // No fill, so only the brand-coloured content shows.
    InkakoButtonVariant.Ghost -> Color.Transparent
    InkakoButtonVariant.Danger -> InkakoColors.danger
}

/**
 * Paired with the container mapping: white on the two filled variants, brand on the tinted and
 * transparent ones. Both whens are expressions with no else, so Kotlin requires every variant to
 * be listed, and a new variant must be added to each.
 */
private fun inkakoButtonContentColor(variant: InkakoButtonVariant): Color = when (variant) {
    InkakoButtonVariant.Primary, InkakoButtonVariant.Danger -> Color.White
    InkakoButtonVariant.Secondary, InkakoButtonVariant.Ghost -> InkakoColors.brand
}
