/*
 * Lets a tester type APDU commands, hand them to onProjectionDataWriteRequested and read back the
 * state the caller reports in nfcApduTestUiState. The screen sends nothing itself: the text
 * field's lines go out through the callback. Waiting or Running then lock the field and the send
 * button and enable stop; Done lists the result lines and Failed shows its message. If the screen
 * leaves while a test is Waiting or Running, the stop callback is called.
 */
package com.android.inkako

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

/**
 * Body of the NfcApduDebug destination: raw APDU lines (one command per line, hex with optional
 * blanks, separators or 0x) are sent to the next ISO-DEP card; each response and status word, or
 * the first bad status, is shown, with the NFC debug log below.
 */
@Composable
internal fun NfcApduDebugScreen(
    nfcUiState: NfcUiState,
    nfcApduTestUiState: NfcApduTestUiState,
    nfcDebugLog: List<NfcDebugLogEntry>,
    onClearNfcDebugLog: () -> Unit,
    onOpenNfcSettings: () -> Unit,
    onProjectionDataWriteRequested: (List<String>) -> Unit,
    onStopProjectionDataWrite: () -> Unit,
) {
    // Remembered without a key, so the typed commands are lost once the screen leaves the
    // composition.
    val commandText = remember { mutableStateOf("") }
    // Idle, Done and Failed all count as not running, so editing and sending come back as soon as
    // a result arrives.
    val running = nfcApduTestUiState is NfcApduTestUiState.Waiting || nfcApduTestUiState is NfcApduTestUiState.Running

    // A pending test is only shown here, so leaving the screen stops it.
    val pending by rememberUpdatedState(running)
    val stop by rememberUpdatedState(onStopProjectionDataWrite)
    // The effect is created once, keyed on Unit, so onDispose would otherwise see only the first
    // composition's flag and callback. The rememberUpdatedState values above give it the current
    // ones.
    DisposableEffect(Unit) {
        onDispose {
            // A test that has finished or failed is left alone; only Waiting or Running is
            // stopped.
            if (pending) stop()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Draws nothing while NFC is Ready; the string is the detail shown in the Disabled case.
        NfcStateCard(nfcUiState, "请先打开系统 NFC 后再发送 APDU。", onOpenNfcSettings)
        // Disabled while running, so the text on screen stays the same as the commands being sent.
        OutlinedTextField(
            value = commandText.value,
            onValueChange = { commandText.value = it },
            modifier = Modifier.fillMaxWidth().heightIn(min = 140.dp),
            enabled = !running,
            label = { InkakoText("APDU 命令（每行一条）") },
            placeholder = { InkakoText("00D1000000") },
            textStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 13.sp),
            shape = RoundedCornerShape(12.dp),
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Enabled only in Waiting or Running. It calls the callback directly and leaves the
            // state change to the caller.
            OutlinedButton(
                onClick = onStopProjectionDataWrite,
                modifier = Modifier.weight(1f).height(48.dp),
                enabled = running,
                shape = RoundedCornerShape(15.dp),
            ) {
                InkakoText("停止")
            }
            Button(
                onClick = { onProjectionDataWriteRequested(commandText.value.lines()) },
                modifier = Modifier.weight(1f).height(48.dp),
                enabled = !running && commandText.value.isNotBlank(),
                shape = RoundedCornerShape(15.dp),
                colors = ButtonDefaults.buttonColors(containerColor = InkakoColors.brand),
            ) {
                InkakoText("发送 APDU")
            }
        }
        // Exhaustive over the sealed interface, so a new state type will not compile until it has
        // a branch here.
        when (nfcApduTestUiState) {
            NfcApduTestUiState.Idle -> Unit
            is NfcApduTestUiState.Waiting -> StatusCard(
                title = "等待 NFC 设备",
                detail = nfcApduTestUiState.message,
                tone = StatusTone.Active,
            )
            is NfcApduTestUiState.Running -> StatusCard(
                title = "正在发送",
                detail = nfcApduTestUiState.message,
                tone = StatusTone.Active,
            )
            is NfcApduTestUiState.Done -> {
                StatusCard(
                    title = "APDU 测试完成",
                    detail = "全部命令响应 9000",
                    tone = StatusTone.Success,
                )
                // Lines of command, raw response and status word, shown as they are.
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each line of the result becomes its own monospace text; an empty result
                    // still yields one empty line.
                    nfcApduTestUiState.result.lines().forEach { line ->
                        InkakoText(
                            text = line,
                            color = InkakoColors.textPrimary,
                            fontSize = 12.sp,
                            fontFamily = FontFamily.Monospace,
                            lineHeight = 16.sp,
                        )
                    }
                }
            }
            is NfcApduTestUiState.Failed -> StatusCard(
                title = "APDU 测试失败",
                detail = nfcApduTestUiState.message,
                tone = StatusTone.Warning,
            )
        }
        InkakoText(
            text = "调试日志",
            color = InkakoColors.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        // Shown in every test state, below the result.
        NfcDebugLogPanel(
            entries = nfcDebugLog,
            onClear = onClearNfcDebugLog,
        )
    }
}
