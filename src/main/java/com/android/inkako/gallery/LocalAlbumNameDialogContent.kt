/*
 * Draws the body of a dialog for naming a local album: a header with an icon, a title and a fixed
 * note, then a single-line name field, then a cancel and confirm button row. The caller owns all
 * the state. It passes the raw text in `name`, the field's focus in `focused`, a FocusRequester
 * attached to the field, and a separate `normalizedName`. Nothing here derives `normalizedName`
 * from `name`. Typing writes to `name`. The keyboard Done action and the confirm button both
 * submit `normalizedName`, and only while it is non-empty. The private decoration box reads the
 * same `name` and `focused` states to draw the placeholder and the border.
 */
package com.android.inkako.gallery

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

/**
 * Both submit paths read `normalizedName` as passed in, while the field edits `name`. The caller
 * must keep the two in step, or the wrong value is confirmed.
 */
@Composable
internal fun LocalAlbumNameDialogContent(
    normalizedName: String,
    name: MutableState<String>,
    title: String,
    confirmLabel: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    focusRequester: FocusRequester,
    focused: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(InkakoColors.brand.copy(alpha = 0.13f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Filled.PhotoLibrary,
                    contentDescription = null,
                    modifier = Modifier.size(21.dp),
                    tint = InkakoColors.brand
                )
            }
            // Weight 1f gives the title column whatever width is left after the 40dp icon box and
            // the 12dp gap, so a long title wraps instead of pushing the row wider.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                InkakoText(
                    text = title,
                    color = InkakoColors.textPrimary,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold
                )
                // A fixed note, not taken from any parameter, so it reads the same whether the
                // dialog creates or renames.
                InkakoText(
                    text = "仅保存系统相册索引，不会复制或上传图片",
                    color = InkakoColors.textSecondary,
                    fontSize = 11.sp,
                    lineHeight = 16.sp
                )
            }
        }
        // Edits are cleaned before they reach `name`. Pasting "a\nb" stores "a b", and a
        // 45-character paste keeps only the first 40 UTF-16 chars. Focus changes are copied into
        // `focused`, which is what turns the border brand-coloured. Done on the keyboard does
        // nothing while `normalizedName` is empty, which matches the disabled confirm button.
        BasicTextField(
            value = name.value,
            // Keep the name on a single line and at most 40 characters long.
            onValueChange = { value ->
                name.value = value.replace('\n', ' ').take(40)
            },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester)
                .onFocusChanged { focused.value = it.isFocused },
            textStyle = TextStyle(
                color = InkakoColors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(
                onDone = {
                    if (normalizedName.isNotEmpty()) onConfirm(normalizedName)
                }
            ),
            singleLine = true,
            cursorBrush = SolidColor(InkakoColors.brand),
            decorationBox = { innerTextField ->
                LocalAlbumNameDialogDecorationBox(
                    focused = focused,
                    name = name,
                    innerTextField = innerTextField
                )
            }
        )
        // Arrangement.End packs cancel and confirm against the right edge, with the 8dp spacer
        // between them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(
                onClick = onDismiss,
                shape = RoundedCornerShape(12.dp)
            ) {
                InkakoText(
                    text = "取消",
                    color = InkakoColors.textSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(Modifier.width(8.dp))
            // The enabled check matches the Done action, so an empty normalized name can't be
            // submitted either way. The disabled colours keep the brand hue at lower alpha instead
            // of falling back to the theme's grey.
            Button(
                onClick = { onConfirm(normalizedName) },
                enabled = normalizedName.isNotEmpty(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = InkakoColors.brand,
                    contentColor = Color.White,
                    disabledContainerColor = InkakoColors.brand.copy(alpha = 0.22f),
                    disabledContentColor = Color.White.copy(alpha = 0.70f)
                ),
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 10.dp)
            ) {
                // The label is a separate composable that takes only the text. Its colour is
                // whatever InkakoText uses when no colour is given.
                LocalAlbumNameDialogButtonLabel(confirmLabel)
            }
        }
    }
}

/**
 * Sets only size and weight on the label, leaving colour to InkakoText's default.
 */
@Composable
private fun LocalAlbumNameDialogButtonLabel(confirmLabel: String) {
    InkakoText(
        text = confirmLabel,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Frame of the name field: a rounded box whose border takes the brand colour while focused, with
 * a placeholder shown under the text field while the name is empty.
 */
@Composable
private fun LocalAlbumNameDialogDecorationBox(
    focused: MutableState<Boolean>,
    name: MutableState<String>,
    innerTextField: @Composable () -> Unit
) {
    // Modifier order matters. Clip comes before background so the fill has rounded corners, and
    // the border is drawn on the same 14dp shape. Padding comes last, so the text and the
    // placeholder sit 14dp/12dp inside the border rather than under it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(InkakoColors.surfaceRaised)
            .border(
                width = 1.dp,
                color = if (focused.value) InkakoColors.brand else InkakoColors.border,
                shape = RoundedCornerShape(14.dp)
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // Checks the raw `name`, not the normalized one, so the placeholder goes away as soon as
        // any character is typed, spaces included.
        if (name.value.isEmpty()) {
            InkakoText(
                text = "输入图册名称",
                color = InkakoColors.textMuted,
                fontSize = 16.sp
            )
        }
        // Emitted after the placeholder so that inside the Box the editable text and cursor are
        // drawn on top of it at the same start position.
        innerTextField()
    }
}
