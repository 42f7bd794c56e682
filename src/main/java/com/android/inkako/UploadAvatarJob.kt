/*
 * Crops the picked bitmap to a square JPEG and uploads it on the IO dispatcher, then applies the
 * result to Compose state back in the caller's context. Success sets the preview, session and
 * status; failure clears the preview and sets an error. Both paths then clear the uploading and
 * pending flags.
 */
package com.android.inkako

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 上传头像任务 */
internal suspend fun uploadAvatarJob(
    sourceBitmap: Bitmap,
    cropSelection: AvatarCropSelection,
    api: InkakoApi,
    session: AndroidUserSession,
    onSessionUpdated: (AndroidUserSession) -> Unit,
    avatarPreview: MutableState<Bitmap?>,
    statusMessage: MutableState<String>,
    scope: CoroutineScope,
    errorMessage: MutableState<String>,
    isUploadingAvatar: MutableState<Boolean>,
    pendingAvatarSource: MutableState<Bitmap?>
) {
    // runCatching sits inside withContext, so errors thrown in the block become a failure result
    // and the flags at the end are still reset.
    withContext(Dispatchers.IO) { runCatching {
        val jpegBytes = prepareSquareAvatarJpeg(sourceBitmap, cropSelection)
        val avatarBitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size) ?: error("头像图片处理失败")
        // If the upload throws, the decoded bitmap is recycled before rethrowing, so no bitmap is
        // left without an owner.
        val newSession = try { api.uploadAvatar(session.token, jpegBytes) } catch (e: Throwable) { avatarBitmap.recycle(); throw e }
        avatarBitmap to newSession
    } }.onSuccess { (avatarBitmap, newSession) ->
        avatarPreview.value = avatarBitmap
        onSessionUpdated(newSession)
        statusMessage.value = "头像已更新"
        // This receives the session from before the upload, not newSession.
        recordProfileCompleted(scope, api, session)
    }.onFailure { throwable ->
        avatarPreview.value = null
        errorMessage.value = "头像更新失败：${throwable.message ?: "网络异常"}"
    }
    isUploadingAvatar.value = false
    pendingAvatarSource.value = null
}
