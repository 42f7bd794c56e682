package com.android.inkako.creation

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Section header of the font manager ("系统字体", "本地字体", "云端字体"). */
@Composable
internal fun CreativeFontSectionTitle(title: String) {
    InkakoText(
        title,
        color = InkakoColors.textPrimary,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * One font in the manager: the title drawn in that font (or the server's preview image when the
 * scheme has one), a subtitle line, and the optional trailing actions.
 */
@Composable
internal fun CreativeManagedFontRow(
    font: CreativeFontScheme,
    repository: CreativeFontRepository,
    subtitle: String,
    actions: (@Composable RowScope.() -> Unit)? = null
) {
    // The preview image is fetched off the main thread; a missing or failed image gives null and
    // the title text is shown instead.
    val preview by produceState<Bitmap?>(initialValue = null, font.previewUrl, repository) {
        value = if (font.previewUrl.isBlank()) {
            null
        } else {
            withContext(Dispatchers.IO) { loadCreativeFontSample(repository, font) }
        }
    }
    // resolveTypeface reads only local or cached files, so a cloud font not yet downloaded falls
    // back to its family name.
    val fontFamily = remember(font.id, font.familyName, repository) {
        FontFamily(repository.resolveTypeface(font.id, font.familyName, isBold = false, isItalic = false))
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            val previewBitmap = preview
            if (previewBitmap != null) {
                Image(
                    bitmap = remember(previewBitmap) { previewBitmap.asImageBitmap() },
                    contentDescription = font.title,
                    contentScale = ContentScale.Fit,
                    alignment = Alignment.CenterStart,
                    modifier = Modifier.height(24.dp)
                )
            } else {
                Text(
                    font.title,
                    color = InkakoColors.textPrimary,
                    fontSize = 16.sp,
                    fontFamily = fontFamily,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            InkakoText(
                subtitle,
                color = InkakoColors.textSecondary,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        if (actions != null) {
            Row(verticalAlignment = Alignment.CenterVertically, content = actions)
        }
    }
}

/** File size for the local font subtitle: 980 gives "980 B", 1536 "1.5 KB", 1258291 "1.2 MB". */
internal fun formatCreativeFontBytes(bytes: Long): String = when {
    bytes >= 1_024L * 1_024L -> String.format(Locale.ROOT, "%.1f MB", bytes / (1_024.0 * 1_024.0))
    bytes >= 1_024L -> String.format(Locale.ROOT, "%.1f KB", bytes / 1_024.0)
    else -> "$bytes B"
}
