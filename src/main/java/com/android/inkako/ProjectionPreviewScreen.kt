/*
 * Keeps per-request state keyed on request.id, so switching requests starts over. A LaunchedEffect
 * re-renders whenever the request, the selected algorithm or the retry nonce changes. It writes
 * the rendered, processing and error states, which ProjectionPreviewContent and the card content
 * read. submitting picks the busy flag of the target's channel. ProjectionSendStatus receives the
 * real NFC state only for NFC targets.
 */
package com.android.inkako

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

/**
 * Body of the ProjectionPreview destination: the quantized preview at the target's aspect ratio,
 * the style choice and the send button, then the NFC send progress with a stop button.
 *
 * The preview is rendered off the main thread for each algorithm choice and each retry. An NFC
 * target sends the prepared payload (onContinuePreparedProjection), or the source bitmap through
 * the direct path (onStartProjection) when the render has none; a Bluetooth target hands the
 * render to onSendBluetooth, and bluetoothSending tells whether that send is running.
 */
@Composable
internal fun ProjectionPreviewScreen(
    request: ProjectionPreviewRequest,
    projectionUiState: ProjectionUiState,
    bluetoothSending: Boolean,
    onStartProjection: (Bitmap) -> Unit,
    onContinuePreparedProjection: (ProjectionPayload) -> Unit,
    onStopProjection: () -> Unit,
    onSendBluetooth: (ProjectionPreviewRenderResult) -> Unit,
) {
    // A new request starts from a blank preview and its own initial algorithm.
    val rendered = remember(request.id) { mutableStateOf<ProjectionPreviewRenderResult?>(null) }
    // This records which algorithm produced the preview on screen. It can differ from
    // selectedAlgorithm while a new render is running.
    val renderedAlgorithm = remember(request.id) { mutableStateOf<ProjectionImageAlgorithm?>(null) }
    val selectedAlgorithm = remember(request.id) { mutableStateOf(request.initialAlgorithm) }
    val processing = remember(request.id) { mutableStateOf(false) }
    val processingError = remember(request.id) { mutableStateOf<String?>(null) }
    // Incrementing this nonce restarts the effect with unchanged inputs. ProjectionPreviewContent
    // receives it for that purpose.
    val retryNonce = remember(request.id) { mutableStateOf(0) }
    val nfcTarget = request.target is ProjectionPreviewTarget.Nfc
    // Only Waiting and Sending count as busy. Idle, Done and Failed leave sending enabled again.
    val nfcSending = projectionUiState is ProjectionUiState.Waiting || projectionUiState is ProjectionUiState.Sending
    val submitting = if (nfcTarget) nfcSending else bluetoothSending

    // A changed choice cancels the running render; its result is then dropped.
    LaunchedEffect(request.id, selectedAlgorithm.value, retryNonce.value) {
        // Clearing the error at the start hides a stale failure while the new render runs.
        processing.value = true
        processingError.value = null
        // The render runs on Dispatchers.Default, so heavy image work stays off the main thread. A
        // restarted effect cancels it at this suspension.
        val result = withContext(Dispatchers.Default) { loadProjectionPreview(request, selectedAlgorithm) }
        // The preview is replaced only on success. After a failure the previous render stays
        // visible beside the error.
        result.onSuccess {
            rendered.value = it
            renderedAlgorithm.value = it.algorithm
        }.onFailure {
            // An exception without a message shows its class's simple name, so the error text is
            // never null.
            processingError.value = it.message ?: it::class.java.simpleName
        }
        // If the effect is cancelled this line is skipped, but the effect that replaces it sets
        // processing again at once.
        processing.value = false
    }

    // Remembered per request. It captures state holders rather than values, so it still sees every
    // later update.
    val previewContent = remember(request.id) {
        ProjectionPreviewContent(request, rendered, processing, processingError, retryNonce)
    }
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Heights under 560 dp count as compact, and the card content adapts to that flag.
        val compactHeight = maxHeight < 560.dp
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            InkakoText(
                text = "${request.target.deviceName} · ${request.target.width}×${request.target.height} · ${request.target.colorCount} 色",
                color = InkakoColors.textSecondary,
                fontSize = 12.sp,
            )
            // weight(1f) gives the preview all height left after the label, the status and the
            // card.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                previewContent(this)
            }
            // Bluetooth targets always get Idle, so no NFC progress or stop button appears for
            // them.
            ProjectionSendStatus(
                projectionUiState = if (nfcTarget) projectionUiState else ProjectionUiState.Idle,
                onStopProjection = onStopProjection,
            )
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = InkakoColors.surface),
            ) {
                ProjectionPreviewCardContent(
                    compactHeight = compactHeight,
                    submitting = submitting,
                    rendered = rendered,
                    renderedAlgorithm = renderedAlgorithm,
                    selectedAlgorithm = selectedAlgorithm,
                    onSend = { result ->
                        if (nfcTarget) {
                            val payload = result.nfcPayload
                            if (payload != null) {
                                onContinuePreparedProjection(payload)
                            } else {
                                // The original source takes priority over the quantized preview.
                                // The direct path starts from the full image whenever the request
                                // has one.
                                onStartProjection(request.source ?: result.previewBitmap)
                            }
                        } else {
                            onSendBluetooth(result)
                        }
                    },
                    processing = processing,
                    request = request,
                )
            }
        }
    }
}

// NFC send progress from MainActivity: waiting for the card, sending with its fraction, done or
// failed. Stop is offered while the send is pending.
@Composable
private fun ProjectionSendStatus(
    projectionUiState: ProjectionUiState,
    onStopProjection: () -> Unit,
) {
    // Idle draws nothing. Waiting and Sending share one pending layout, while Done and Failed show
    // only a card in their tone.
    when (projectionUiState) {
        ProjectionUiState.Idle -> Unit
        is ProjectionUiState.Waiting, is ProjectionUiState.Sending -> {
            // The inner else can never run, since the outer branch only admits Waiting and
            // Sending, but the when needs it to be exhaustive.
            val (message, detail, progress) = when (projectionUiState) {
                is ProjectionUiState.Waiting -> Triple(projectionUiState.message, projectionUiState.detail, projectionUiState.progress)
                is ProjectionUiState.Sending -> Triple(projectionUiState.message, projectionUiState.detail, projectionUiState.progress)
                else -> Triple("", "", null)
            }
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                StatusCard(
                    title = message,
                    detail = detail.ifBlank { "请将设备紧贴手机背部的 NFC 感应区域" },
                    tone = StatusTone.Active,
                )
                // A null progress gives an indeterminate bar. Otherwise the fraction drives a
                // determinate one.
                if (progress != null) {
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.fillMaxWidth(),
                        color = InkakoColors.brand,
                    )
                } else {
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth(),
                        color = InkakoColors.brand,
                    )
                }
                // Stop is offered only in this pending branch. Done and Failed have no button.
                OutlinedButton(
                    onClick = onStopProjection,
                    modifier = Modifier.fillMaxWidth().height(44.dp),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    InkakoText("停止投屏", fontWeight = FontWeight.Bold)
                }
            }
        }
        is ProjectionUiState.Done -> StatusCard(
            title = projectionUiState.message,
            detail = projectionUiState.detail,
            tone = StatusTone.Success,
        )
        is ProjectionUiState.Failed -> StatusCard(
            title = projectionUiState.message,
            detail = projectionUiState.detail,
            tone = StatusTone.Warning,
        )
    }
}
