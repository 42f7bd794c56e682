/*
 * Lets the signed-in user replace the avatar and edit the nickname. Picking an image decodes it
 * into pendingAvatarSource, which opens a crop dialog. Gestures there update cropSelection, which
 * both moves the preview and is handed to uploadAvatarJob on confirm. On every composition the
 * nickname draft is trimmed and measured in code points. The resulting valid and changed flags go
 * to AccountProfileEditCardContent. Both flows share statusMessage and errorMessage, which are
 * shown under the card.
 */
package com.android.inkako

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.android.inkako.gallery.PreferredGallerySingleImage
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors
import kotlinx.coroutines.launch

/** The avatar (pick, square crop, upload) and the nickname of the signed-in account. */
@Composable
internal fun ProfileEditScreen(
    api: InkakoApi,
    session: AndroidUserSession,
    onSessionUpdated: (AndroidUserSession) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val nicknameDraft = remember { mutableStateOf(session.nickname) }
    val statusMessage = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf("") }
    val isSavingProfile = remember { mutableStateOf(false) }
    val isUploadingAvatar = remember { mutableStateOf(false) }
    val avatarPreview = remember { mutableStateOf<Bitmap?>(null) }
    val pendingAvatarSource = remember { mutableStateOf<Bitmap?>(null) }
    val cropSelection = remember { mutableStateOf(AvatarCropSelection()) }
    // Starts at 1, and onSizeChanged never sets it below 1. The pan offsets are therefore never
    // multiplied by zero or by a stale width.
    val viewportSidePx = remember { mutableFloatStateOf(1f) }
    // The avatar counts as busy while the crop dialog is open as well as during upload, so taps on
    // it are ignored then.
    val avatarBusy = isUploadingAvatar.value || pendingAvatarSource.value != null

    val normalizedNickname = nicknameDraft.value.trim()
    // Code points count a character outside the BMP, such as most emoji, as one. Example: "  小明 "
    // trims to "小明", which is 2 code points and passes.
    val nicknameLength = normalizedNickname.codePointCount(0, normalizedNickname.length)
    // The range is inclusive: 1 code point fails, 24 passes and 25 fails.
    val nicknameValid = nicknameLength in 2..24
    // Both sides are trimmed, so adding or removing spaces around the same name does not count as
    // a change.
    val nicknameChanged = normalizedNickname != session.nickname.trim()

    // A null uri means the picker closed with no choice, and nothing changes. On success the crop
    // resets first, so the dialog opens at the default selection.
    val onPicked: (android.net.Uri?) -> Unit = { uri ->
        if (uri != null) {
            decodeAvatarResult(context, uri)
                .onSuccess { cropSelection.value = AvatarCropSelection(); pendingAvatarSource.value = it }
                .onFailure { errorMessage.value = it.message ?: "头像图片读取失败" }
        }
    }
    // Both launchers share onPicked, so whichever route picks the image ends in the same crop
    // dialog.
    val fallbackAvatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia(), onPicked)
    val preferredGalleryAvatarPicker = rememberLauncherForActivityResult(PreferredGallerySingleImage(), onPicked)

    Column(
        modifier = Modifier.fillMaxSize().background(InkakoColors.background).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // A local bitmap in avatarPreview takes the place of the remote session.avatar
            // whenever it is set.
            val preview = avatarPreview.value
            val avatarModifier = Modifier.size(72.dp).clip(CircleShape)
                .clickable(enabled = !avatarBusy, onClick = AvatarPickerClick(avatarBusy, fallbackAvatarPicker, context, preferredGalleryAvatarPicker))
            if (preview != null) {
                Image(bitmap = preview.asImageBitmap(), contentDescription = null, modifier = avatarModifier, contentScale = ContentScale.Crop)
            } else {
                RemoteBitmapImage(imageUrl = session.avatar, modifier = avatarModifier, contentDescription = session.displayName)
            }
            InkakoText(if (isUploadingAvatar.value) "头像上传中..." else "点击头像更换", color = InkakoColors.textSecondary, fontSize = 13.sp)
        }
        Card(
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = InkakoColors.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        ) {
            AccountProfileEditCardContent(
                nicknameDraft = nicknameDraft,
                statusMessage = statusMessage,
                errorMessage = errorMessage,
                nicknameValid = nicknameValid,
                nicknameChanged = nicknameChanged,
                avatarBusy = avatarBusy,
                isSavingProfile = isSavingProfile,
                scope = scope,
                api = api,
                session = session,
                normalizedNickname = normalizedNickname,
                onSessionUpdated = onSessionUpdated,
                nicknameLength = nicknameLength,
            )
            Box(modifier = Modifier.padding(start = 18.dp, end = 18.dp, bottom = 16.dp)) {
                NicknameValidationHint(normalizedNickname, nicknameLength)
            }
        }
        // An empty or blank string hides each line, so clearing the value removes the message.
        if (statusMessage.value.isNotBlank()) InkakoText(statusMessage.value, color = InkakoColors.success, fontSize = 13.sp)
        if (errorMessage.value.isNotBlank()) InkakoText(errorMessage.value, color = InkakoColors.danger, fontSize = 13.sp)
    }

    // The crop dialog exists only while a source bitmap is pending. Clearing it closes the dialog
    // and frees avatarBusy.
    val source = pendingAvatarSource.value
    if (source != null) {
        val working = isUploadingAvatar.value
        // Dismissing is ignored during upload so the dialog cannot vanish mid-upload. Otherwise it
        // drops the pending source.
        Dialog(onDismissRequest = { if (!working) pendingAvatarSource.value = null }) {
            Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = InkakoColors.surface)) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The viewport is square and reports its width in pixels. pointerInput
                    // restarts its gesture handling whenever working or the source changes.
                    Box(
                        modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(12.dp))
                            .onSizeChanged { viewportSidePx.floatValue = it.width.toFloat().coerceAtLeast(1f) }
                            .pointerInput(working, source) { AvatarCropGesture(working, cropSelection, viewportSidePx, source)(this) },
                    ) {
                        // The square shows what prepareSquareAvatarJpeg cuts: the image fills it at zoom 1 and moves with the pan.
                        Image(
                            bitmap = source.asImageBitmap(),
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize().graphicsLayer {
                                // The same zoom on both axes keeps the image's proportions inside
                                // the square.
                                scaleX = cropSelection.value.zoom
                                scaleY = cropSelection.value.zoom
                                // Offsets are stored as fractions of the viewport side. Example:
                                // 0.1 in an 800 px viewport shifts 80 px, so the crop holds if the
                                // size changes.
                                translationX = cropSelection.value.offsetXFraction * viewportSidePx.floatValue
                                translationY = cropSelection.value.offsetYFraction * viewportSidePx.floatValue
                            },
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        OutlinedButton(onClick = { cropSelection.value = AvatarCropSelection() }, enabled = !working, modifier = Modifier.weight(1f)) {
                            AvatarSquareCropResetLabel(cropSelection)
                        }
                        // These flags are set before launching, so the buttons and the dismiss are
                        // already disabled when the upload starts.
                        Button(
                            onClick = {
                                isUploadingAvatar.value = true
                                statusMessage.value = ""
                                errorMessage.value = ""
                                scope.launch {
                                    // The crop passed on is the selection current when the
                                    // coroutine starts. Gestures are off by then because working
                                    // is true.
                                    uploadAvatarJob(source, cropSelection.value, api, session, onSessionUpdated, avatarPreview, statusMessage, scope, errorMessage, isUploadingAvatar, pendingAvatarSource)
                                }
                            },
                            enabled = !working,
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = InkakoColors.brand),
                        ) {
                            AvatarSquareCropConfirmLabel(working)
                        }
                    }
                }
            }
        }
    }
}
