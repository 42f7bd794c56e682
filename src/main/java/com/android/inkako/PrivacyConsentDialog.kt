package com.android.inkako

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.android.inkako.ui.theme.InkakoColors

/**
 * First-run consent dialog. Back and taps outside do not close it: the user either agrees or
 * declines explicitly.
 */
@Composable
internal fun PrivacyConsentDialog(
    legalPageRootUrl: String,
    onAccepted: () -> Unit,
    onDeclined: () -> Unit,
) {
    // Null shows the summary; "agreement" or "privacy" shows that document inside the card.
    val legalDocument = remember { mutableStateOf<String?>(null) }
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // A document needs a bounded height for its page view; the summary wraps its content.
        val heightModifier = if (legalDocument.value != null) {
            Modifier.fillMaxHeight(0.85f)
        } else {
            Modifier
        }
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .then(heightModifier),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = InkakoColors.surface),
        ) {
            PrivacyConsentContent(
                legalDocument = legalDocument,
                rootUrl = legalPageRootUrl,
                onAgree = onAccepted,
                onDecline = onDeclined,
            )(this)
        }
    }
}
