package com.android.inkako

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import com.android.inkako.creation.CreativeCanvasImageLoader
import com.android.inkako.gallery.PreferredGallerySingleImage
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

private const val AvatarMaximumZoom = 4f
private const val AvatarSourceMaximumEdge = 2048
private const val AvatarOutputEdge = 512
internal const val AvatarMaximumBytes = 1_048_576

/** Opens the preferred gallery when one is installed, otherwise the system photo picker. */
internal fun launchAvatarPicker(
    avatarBusy: Boolean,
    fallbackAvatarPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    context: Context,
    preferredGalleryAvatarPicker: ManagedActivityResultLauncher<Unit, Uri?>
) {
    if (avatarBusy) return
    if (PreferredGallerySingleImage.isAvailable(context)) {
        preferredGalleryAvatarPicker.launch(Unit)
    } else {
        fallbackAvatarPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
}

/** Decodes the picked image upright and bounded in size; throws when it cannot be read. */
internal fun decodeAvatarSourceBitmap(context: Context, uri: Uri): Bitmap {
    return CreativeCanvasImageLoader.decode(context, uri, AvatarSourceMaximumEdge) ?: error("头像图片读取失败")
}

/** Keeps the zoom between 1 and the maximum and the offsets so that the square stays inside the image. */
internal fun updateCrop(
    sourceBitmap: Bitmap,
    cropSelection: MutableState<AvatarCropSelection>,
    next: AvatarCropSelection
) {
    val zoom = next.zoom.coerceIn(1f, AvatarMaximumZoom)
    val side = minOf(sourceBitmap.width, sourceBitmap.height) / zoom
    val maximumX = ((sourceBitmap.width - side) / 2f / side).coerceAtLeast(0f)
    val maximumY = ((sourceBitmap.height - side) / 2f / side).coerceAtLeast(0f)
    cropSelection.value = AvatarCropSelection(
        zoom = zoom,
        offsetXFraction = next.offsetXFraction.coerceIn(-maximumX, maximumX),
        offsetYFraction = next.offsetYFraction.coerceIn(-maximumY, maximumY)
    )
}

/** Cuts the selected square, scales it down and encodes it as a JPEG of at most 1 MB. */
internal fun prepareSquareAvatarJpeg(sourceBitmap: Bitmap, cropSelection: AvatarCropSelection): ByteArray {
    val rect = avatarCropRect(sourceBitmap.width, sourceBitmap.height, cropSelection)
    val cropped = Bitmap.createBitmap(sourceBitmap, rect.left, rect.top, rect.width(), rect.height())
    val edge = minOf(AvatarOutputEdge, rect.width())
    val scaled = if (cropped.width == edge) cropped else Bitmap.createScaledBitmap(cropped, edge, edge, true)
    try {
        var quality = 92
        while (true) {
            val bytes = ByteArrayOutputStream().use { output ->
                check(scaled.compress(Bitmap.CompressFormat.JPEG, quality, output)) { "头像图片处理失败" }
                output.toByteArray()
            }
            if (bytes.size <= AvatarMaximumBytes || quality <= 40) return bytes
            quality -= 8
        }
    } finally {
        if (scaled !== sourceBitmap) scaled.recycle()
        if (cropped !== sourceBitmap && cropped !== scaled) cropped.recycle()
    }
}

// The square is min(width, height) / zoom wide, centred and then moved against the pan, whose
// offsets are fractions of the square's side.
private fun avatarCropRect(width: Int, height: Int, selection: AvatarCropSelection): Rect {
    val side = (minOf(width, height) / selection.zoom.coerceAtLeast(1f)).roundToInt().coerceIn(1, minOf(width, height))
    val left = ((width - side) / 2f - selection.offsetXFraction * side).roundToInt().coerceIn(0, width - side)
    val top = ((height - side) / 2f - selection.offsetYFraction * side).roundToInt().coerceIn(0, height - side)
    return Rect(left, top, left + side, top + side)
}
