package com.android.inkako

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

// Falls back to a locally drawn card bitmap when the remote image cannot be loaded.
internal suspend fun loadRemoteCardBitmap(
    api: InkakoApi,
    card: RemoteCard,
    maximumEdge: Int,
): Bitmap {
    // maximumEdge limits only the remote image, not the drawn fallback.
    return api.loadBitmap(card.imageUrl, maximumEdge) ?: createRemoteCardBitmap(card)
}

// Draws the card locally at its own size (250x128 when unknown): a white card with a thin
// border, the title centred and the subtitle below it.
private fun createRemoteCardBitmap(card: RemoteCard): Bitmap {
    val width = card.width.takeIf { it > 0 } ?: 250
    val height = card.height.takeIf { it > 0 } ?: 128
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f
        color = Color.BLACK
    }
    canvas.drawRect(1f, 1f, width - 1f, height - 1f, border)
    val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textAlign = Paint.Align.CENTER
        textSize = height * 0.18f
        isFakeBoldText = true
    }
    val subtitlePaint = Paint(titlePaint).apply {
        textSize = height * 0.11f
        isFakeBoldText = false
    }
    val title = card.title.ifBlank { "Inkako" }
    val centerY = if (card.subtitle.isBlank()) height / 2f else height * 0.45f
    canvas.drawText(title, width / 2f, centerY - (titlePaint.ascent() + titlePaint.descent()) / 2f, titlePaint)
    if (card.subtitle.isNotBlank()) {
        canvas.drawText(card.subtitle, width / 2f, height * 0.72f, subtitlePaint)
    }
    return bitmap
}
