/*
 * Renders a privacy consent card that switches between a consent summary with agree and decline
 * actions and an in-card view of one legal document. Which view shows depends only on the
 * caller-owned legalDocument state: the two link buttons write a document key into it, and either
 * back button writes null, so each switch happens through recomposition. The agree and decline
 * buttons only forward to the supplied callbacks and leave legalDocument untouched. The document
 * page itself is loaded by ServerAppPageView from rootUrl plus a relative path chosen from that
 * key.
 */
package com.android.inkako

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.inkako.localization.InkakoText
import com.android.inkako.localization.inkakoString
import com.android.inkako.ui.theme.InkakoColors

/**
 * The class keeps no state of its own; legalDocument is shared with the caller, so the caller can
 * preset which document opens or reset the card to the summary from outside.
 */
internal class PrivacyConsentContent(
    private val legalDocument: MutableState<String?>,
    private val rootUrl: String,
    private val onAgree: () -> Unit,
    private val onDecline: () -> Unit,
) {
    // Card content: shows the selected legal document, or the consent summary when none is open
    @Composable
    operator fun invoke(
        cardScope: ColumnScope,
    ) {
        // Reading legalDocument.value during composition makes this card recompose whenever a
        // button sets or clears it.
        // Null shows the consent summary. Any non-null value shows a document view instead of the
        // summary.
        if (legalDocument.value != null) {
            // Only the exact key "privacy" selects the privacy policy. Any other non-null value,
            // such as "agreement" or an unexpected string, gets the user agreement title and path.
            val isPrivacy = legalDocument.value == "privacy"
            Column(
                modifier = Modifier.fillMaxWidth().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The title's weight(1f) gives it the width left between the back button and the
                // 64dp spacer, so it only looks centered while the back button is about 64dp wide.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Setting null returns to the summary, the same as the bottom button; no
                    // callback fires on this path.
                    TextButton(
                        onClick = {
                            legalDocument.value = null
                        },
                    ) {
                        InkakoText("返回")
                    }
                    InkakoText(
                        text = if (isPrivacy) "隐私政策" else "用户协议",
                        modifier = Modifier.weight(1f),
                        color = InkakoColors.textPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    // 右侧占位使标题居中
                    Spacer(modifier = Modifier.width(64.dp))
                }
                // The path is relative to rootUrl; for example, the key "privacy" loads
                // "privacy-policy" and any other key loads "user-agreement". weight(1f) gives the
                // page the height left after the header and the bottom button, which keeps that
                // button in view.
                ServerAppPageView(
                    rootUrl = rootUrl,
                    relativePath = if (isPrivacy) "privacy-policy" else "user-agreement",
                    modifier = Modifier.fillMaxWidth().weight(1f),
                )
                // This second back button repeats the header's action so the user can leave from
                // the bottom of a long page.
                Button(
                    onClick = {
                        legalDocument.value = null
                    },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = InkakoColors.brand),
                ) {
                    InkakoText("返回")
                }
            }
        } else {
            Column(
                modifier = Modifier.fillMaxWidth().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                InkakoText(
                    text = "隐私保护说明",
                    color = InkakoColors.textPrimary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )

                InkakoText(
                    text = "欢迎使用 " + inkakoString(R.string.app_name) + "。请在使用前了解我们如何收集和使用信息：",
                    color = InkakoColors.textSecondary,
                    fontSize = 14.sp,
                    lineHeight = 21.sp,
                )

                // weight(1f, fill = false) lets a long summary shrink and scroll inside the card,
                // so the buttons below stay visible. A short summary keeps its natural height
                // instead of being stretched.
                InkakoText(
                    text = inkakoString(R.string.privacy_consent_summary),
                    color = InkakoColors.textPrimary,
                    fontSize = 13.sp,
                    lineHeight = 20.sp,
                    modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                )

                // 法律文档入口
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    InkakoText(text = "请阅读", color = InkakoColors.textSecondary, fontSize = 13.sp)
                    // The value "agreement" is not matched anywhere; it falls into the
                    // non-"privacy" branch and so shows the user agreement.
                    TextButton(
                        onClick = {
                            legalDocument.value = "agreement"
                        },
                    ) {
                        InkakoText("用户协议")
                    }
                    InkakoText(text = "和", color = InkakoColors.textSecondary, fontSize = 13.sp)
                    // This key must match the "privacy" comparison in the document branch, or the
                    // privacy link would open the user agreement.
                    TextButton(
                        onClick = {
                            legalDocument.value = "privacy"
                        },
                    ) {
                        InkakoText("隐私政策")
                    }
                }

                // Only onAgree runs here; this class neither records consent nor closes the card,
                // so that is left to the callback.
                Button(
                    onClick = onAgree,
                    modifier = Modifier.fillMaxWidth().height(44.dp),
                    shape = RoundedCornerShape(15.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = InkakoColors.brand),
                ) {
                    InkakoText("同意")
                }

                // onDecline is forwarded as is, and the summary stays on screen unless the
                // callback changes what is shown.
                TextButton(
                    onClick = onDecline,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    InkakoText("不同意")
                }

                InkakoText(
                    text = "在你点击同意前，应用不会初始化 NFC、蓝牙或网络内容。",
                    color = InkakoColors.textMuted,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
