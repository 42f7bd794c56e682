/*
 * Draws a framed preview of how content will look on a target display, sized to that display's
 * aspect ratio. The caller owns the four pieces of state passed in: this class reads the rendered
 * result, the processing flag and the error text, and writes only the retry counter. The bitmap is
 * drawn first, and either a translucent spinner overlay or an opaque error panel with a retry
 * button goes on top of it.
 */
package com.android.inkako

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.android.inkako.localization.InkakoText
import com.android.inkako.localization.inkakoTranslatedText
import com.android.inkako.ui.theme.InkakoColors

/**
 * The rendered result, the processing flag and the error text are read during composition, so
 * changes made to them elsewhere recompose the preview.
 */
internal class ProjectionPreviewContent(
    private val request: ProjectionPreviewRequest,
    private val rendered: MutableState<ProjectionPreviewRenderResult?>,
    private val processing: MutableState<Boolean>,
    private val processingError: MutableState<String?>,
    private val retryNonce: MutableState<Int>
) {
    /**
     * The scope comes from an enclosing BoxWithConstraints and supplies the maxWidth and maxHeight
     * used for sizing.
     */
    @Composable
    operator fun invoke(container: BoxWithConstraintsScope) {
        // Largest box with the target's aspect ratio that fits in the available space.
        val displayAspectRatio = request.target.width.toFloat() / request.target.height.toFloat()
        // For example, a 1920x1080 target in a 300dp by 400dp space is 300dp wide and about 169dp
        // high, while in a 400dp by 200dp space the height limits it to about 356dp by 200dp.
        val previewWidth = minOf(container.maxWidth, container.maxHeight * displayAspectRatio)
        val previewHeight = previewWidth / displayAspectRatio
        val previewShape = RoundedCornerShape(20.dp)
        Box(
            modifier = Modifier
                .width(previewWidth)
                .height(previewHeight)
                .clip(previewShape)
                .background(Color.White)
                .border(1.dp, InkakoColors.border, previewShape),
            contentAlignment = Alignment.Center
        ) {
            // Fit keeps the whole bitmap visible inside the padded frame with its own aspect
            // ratio.
            rendered.value?.let { result ->
                Image(
                    bitmap = result.previewBitmap.asImageBitmap(),
                    contentDescription = inkakoTranslatedText("设备投屏效果预览"),
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(8.dp),
                    contentScale = ContentScale.Fit
                )
            }
            // Processing takes precedence, so an error message that is still set stays hidden
            // while processing. The 72% overlay lets the previous bitmap show faintly under the
            // spinner.
            if (processing.value) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(InkakoColors.surface.copy(alpha = 0.72f)),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(42.dp),
                        color = InkakoColors.brand,
                        strokeWidth = 3.dp
                    )
                }
            } else if (processingError.value != null) {
                // The opaque background hides any earlier bitmap, and the panel shows a fixed
                // message rather than the error text.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(InkakoColors.surface),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    InkakoText(
                        "预览生成失败",
                        color = InkakoColors.textPrimary,
                        fontWeight = FontWeight.Bold
                    )
                    // Keyed on the state object, not its value, so the lambda is kept across
                    // recompositions. A click only increments the counter, and any code that
                    // observes retryNonce has to start the new render.
                    val retryAction = remember(retryNonce) { { retryNonce.value += 1 } }
                    TextButton(onClick = retryAction) {
                        InkakoText("重试", color = InkakoColors.brand)
                    }
                }
            }
        }
    }
}
