package com.android.inkako

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

/** The signed-in account: who it is, its points, editing the profile, signing out and the deletion dialog. */
@Composable
internal fun AccountScreen(
    api: InkakoApi,
    session: AndroidUserSession,
    onOpenProfileEdit: () -> Unit,
    onLogout: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val deleteConfirmText = remember { mutableStateOf("") }
    val deleting = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().background(InkakoColors.background).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            RemoteBitmapImage(imageUrl = session.avatar, modifier = Modifier.size(64.dp).clip(CircleShape), contentDescription = session.displayName)
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                InkakoText(session.displayName, color = InkakoColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                InkakoText(session.account, color = InkakoColors.textSecondary, fontSize = 13.sp)
                InkakoText("积分 ${session.score}", color = InkakoColors.textSecondary, fontSize = 13.sp)
            }
        }
        OutlinedButton(onClick = onOpenProfileEdit, modifier = Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(14.dp)) {
            InkakoText(AppDestination.ProfileEdit.title)
        }
        Button(
            onClick = onLogout,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = InkakoColors.brand),
        ) {
            InkakoText("退出登录", color = Color.White, fontWeight = FontWeight.Bold)
        }
        TextButton(onClick = { deleteConfirmText.value = ""; errorMessage.value = ""; showDeleteConfirm.value = true }, modifier = Modifier.fillMaxWidth()) {
            InkakoText("注销账号", color = InkakoColors.danger)
        }
    }
    if (showDeleteConfirm.value) {
        Dialog(onDismissRequest = { if (!deleting.value) showDeleteConfirm.value = false }) {
            Card(
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = InkakoColors.surface),
            ) {
                AccountScreenContent(deleteConfirmText, showDeleteConfirm, scope, api, session, context, onLogout, deleting, errorMessage)
                if (errorMessage.value.isNotBlank()) {
                    InkakoText(errorMessage.value, modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 16.dp), color = InkakoColors.danger, fontSize = 13.sp)
                }
            }
        }
    }
}
