/*
 * Converts creative project records, their blocks and an optional processing output to and from
 * org.json objects. Each toJson writes its fields under fixed keys, and each reader reads the same
 * keys back with opt getters, so a missing or mistyped value falls back to a default instead of
 * throwing. Blocks sit in the project's "blocks" array and the processing output under
 * "processingOutput". Brush strokes are handed to toCreativeBrushJson and toCreativeBrushStrokes.
 * A key renamed on one side only makes the saved value come back as its default.
 */
package com.android.inkako.creation

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds a project from JSON written by CreativeProjectRecord.toJson, tolerating missing keys.
 */
internal fun JSONObject.toCreativeProjectRecord(): CreativeProjectRecord {
    // A missing or non-array "blocks" becomes an empty array, so the project loads with no blocks
    // instead of failing.
    val blocksArray = optJSONArray("blocks") ?: JSONArray()

    // Defaults apply when a key is absent or cannot be read as the asked type, e.g. a missing
    // "printImageWidth" gives 384 and a missing "nextBlockIndex" gives 1. Array entries that are
    // not objects are dropped, so [{...}, 5] yields one block. A negative contentRevision is
    // clamped to 0. A blank canvasWorkMode becomes "projection", the same as a missing one. A JSON
    // null processingOutput reads as null.
    return CreativeProjectRecord(
        id = optString("id"),
        title = optString("title"),
        createdAt = optLong("createdAt"),
        updatedAt = optLong("updatedAt"),
        printDeviceType = optString("printDeviceType"),
        printProtocol = optString("printProtocol", "nfc"),
        printImageWidth = optInt("printImageWidth", 384),
        printBlockSize = optInt("printBlockSize", 240),
        canvasDirection = optString("canvasDirection", "vertical"),
        canvasPageWidth = optDouble("canvasPageWidth", 540.0),
        canvasPageHeight = optDouble("canvasPageHeight", 540.0),
        selectedBlockId = optString("selectedBlockId"),
        nextBlockIndex = optInt("nextBlockIndex", 1),
        blocks = (0 until blocksArray.length()).mapNotNull { index ->
            blocksArray.optJSONObject(index)?.toCreativeProjectBlock()
        },
        contentRevision = optLong("contentRevision", 0L).coerceAtLeast(0L),
        canvasWorkMode = optString(
            "canvasWorkMode",
            "projection"
        ).ifBlank { "projection" },
        processingOutput = optJSONObject("processingOutput")?.toCreativeProcessingOutput()
    )
}

/**
 * Writes the same keys that toCreativeProcessingOutput reads, so the two must change together.
 */
private fun CreativeProcessingOutput.toJson(): JSONObject {
    return JSONObject()
        .put("algorithm", algorithm)
        .put("targetDeviceKey", targetDeviceKey)
        .put("screenWidth", screenWidth)
        .put("height", height)
        .put("colorCount", colorCount)
        .put("screenCode", screenCode)
        .put("profileSignature", profileSignature)
        .put("encodedDataBase64", encodedDataBase64)
        .put("generatedAt", generatedAt)
        .put("outputRevision", outputRevision)
        .put("sourceContentRevision", sourceContentRevision)
}

private fun JSONObject.toCreativeProcessingOutput(): CreativeProcessingOutput {
    // Missing numbers read as 0. Widths, heights, counts, timestamps and revisions clamp negatives
    // to 0, so a stored height of -5 loads as 0. screenCode is not clamped and may stay negative.
    return CreativeProcessingOutput(
        algorithm = optString("algorithm"),
        targetDeviceKey = optString("targetDeviceKey"),
        screenWidth = optInt("screenWidth").coerceAtLeast(0),
        height = optInt("height").coerceAtLeast(0),
        colorCount = optInt("colorCount").coerceAtLeast(0),
        screenCode = optInt("screenCode"),
        profileSignature = optString("profileSignature"),
        encodedDataBase64 = optString("encodedDataBase64"),
        generatedAt = optLong("generatedAt").coerceAtLeast(0L),
        outputRevision = optLong("outputRevision").coerceAtLeast(0L),
        sourceContentRevision = optLong("sourceContentRevision").coerceAtLeast(0L)
    )
}

internal fun CreativeProjectRecord.toJson(): JSONObject {
    // An absent processingOutput is written as JSONObject.NULL, which the reader's optJSONObject
    // turns back into null, so absence survives a round trip.
    return JSONObject()
        .put("id", id)
        .put("title", title)
        .put("createdAt", createdAt)
        .put("updatedAt", updatedAt)
        .put("printDeviceType", printDeviceType)
        .put("printProtocol", printProtocol)
        .put("printImageWidth", printImageWidth)
        .put("printBlockSize", printBlockSize)
        .put("canvasDirection", canvasDirection)
        .put("canvasPageWidth", canvasPageWidth)
        .put("canvasPageHeight", canvasPageHeight)
        .put("selectedBlockId", selectedBlockId)
        .put("nextBlockIndex", nextBlockIndex)
        .put(
            "blocks",
            JSONArray().apply {
                // Blocks are written in list order, and the reader rebuilds them index by index in
                // that same order.
                blocks.forEach { put(it.toJson()) }
            }
        )
        .put("contentRevision", contentRevision)
        .put("canvasWorkMode", canvasWorkMode)
        .put("processingOutput", processingOutput?.toJson() ?: JSONObject.NULL)
}

private fun CreativeProjectBlock.toJson(): JSONObject {
    // A null value passed to put leaves the key out, so unset image, font and filter fields are
    // missing from the output, and the nullable helpers read them back as null. fontVariations is
    // copied into a nested object.
    return JSONObject()
        .put("kind", kind)
        .put("id", id)
        .put("title", title)
        .put("text", text)
        .put("imageUri", imageUri)
        .put("imageAssetId", imageAssetId)
        .put("imageFileName", imageFileName)
        .put("imageMimeType", imageMimeType)
        .put("x", x)
        .put("y", y)
        .put("width", width)
        .put("height", height)
        .put("align", align)
        .put("size", size)
        .put("font", font)
        .put("fontId", fontId)
        .put("fontFamily", fontFamily)
        .put("graphicsFontFamily", graphicsFontFamily)
        .put("fontSizePx", fontSizePx)
        .put("rotation", rotation)
        .put("isBold", isBold)
        .put("isItalic", isItalic)
        .put("hasLine", hasLine)
        .put("fontStyleName", fontStyleName)
        .put("fontVariations", fontVariations?.let { JSONObject(it) })
        .put("textColorHex", textColorHex)
        .put("imageFilterStyle", imageFilterStyle)
        .put("imageBrightness", imageBrightness)
        .put("imageContrast", imageContrast)
        .put("imageSaturation", imageSaturation)
        .put("imageWarmth", imageWarmth)
        .put("imageFlipHorizontal", imageFlipHorizontal)
        .put("imageFlipVertical", imageFlipVertical)
        .put("imageCropX", imageCropX)
        .put("imageCropY", imageCropY)
        .put("imageCropWidth", imageCropWidth)
        .put("imageCropHeight", imageCropHeight)
        .put("brushStrokes", brushStrokes.toCreativeBrushJson())
        .put("isLocked", isLocked)
}

/**
 * Rebuilds a block written by CreativeProjectBlock.toJson.
 */
private fun JSONObject.toCreativeProjectBlock(): CreativeProjectBlock {
    // A missing x, y, width, height or rotation reads as NaN, because optDouble without a fallback
    // returns NaN. Text settings get fixed defaults such as "center" alignment and a font size of
    // 24.0. The image fields go through the nullable helpers, so an unset value stays null instead
    // of becoming an empty string or NaN.
    return CreativeProjectBlock(
        kind = optString("kind"),
        id = optString("id"),
        title = optString("title"),
        text = optString("text"),
        imageUri = optString("imageUri"),
        imageAssetId = nullableString("imageAssetId"),
        imageFileName = nullableString("imageFileName"),
        imageMimeType = nullableString("imageMimeType"),
        x = optDouble("x"),
        y = optDouble("y"),
        width = optDouble("width"),
        height = optDouble("height"),
        align = optString("align", "center"),
        size = optString("size", "normal"),
        font = optString("font", "standard"),
        fontId = optString("fontId", "system-default"),
        fontFamily = optString("fontFamily", "System"),
        graphicsFontFamily = optString("graphicsFontFamily"),
        fontSizePx = optDouble("fontSizePx", 24.0),
        rotation = optDouble("rotation"),
        isBold = optBoolean("isBold"),
        isItalic = optBoolean("isItalic"),
        hasLine = optBoolean("hasLine"),
        fontStyleName = nullableString("fontStyleName"),
        fontVariations = nullableDoubleMap("fontVariations"),
        textColorHex = nullableString("textColorHex"),
        imageFilterStyle = nullableString("imageFilterStyle"),
        imageBrightness = nullableDouble("imageBrightness"),
        imageContrast = nullableDouble("imageContrast"),
        imageSaturation = nullableDouble("imageSaturation"),
        imageWarmth = nullableDouble("imageWarmth"),
        imageFlipHorizontal = optBoolean("imageFlipHorizontal", false),
        imageFlipVertical = optBoolean("imageFlipVertical", false),
        imageCropX = nullableDouble("imageCropX"),
        imageCropY = nullableDouble("imageCropY"),
        imageCropWidth = nullableDouble("imageCropWidth"),
        imageCropHeight = nullableDouble("imageCropHeight"),
        brushStrokes = (optJSONArray("brushStrokes") ?: JSONArray()).toCreativeBrushStrokes(),
        isLocked = optBoolean("isLocked", false)
    )
}

// Keeps only finite numeric values; an empty result is treated as absent.
private fun JSONObject.nullableDoubleMap(name: String): Map<String, Double>? {
    // A missing key or a value that is not an object returns null at once.
    val json = optJSONObject(name) ?: return null
    return buildMap {
        json.keys().forEach { key ->
            val value = json.optDouble(key, Double.NaN)
            // Non-numeric values read as NaN and are skipped, as are infinities, so
            // {"wght":700,"x":"a"} gives {wght=700.0}.
            if (value.isFinite()) put(key, value)
        }
    }.takeIf { it.isNotEmpty() }
}

private fun JSONObject.nullableString(name: String): String? {
    // A missing key and an explicit JSON null are both treated as absent.
    if (!has(name) || isNull(name)) return null

    // A blank string also counts as absent, so "  " reads as null.
    return optString(name).takeIf { it.isNotBlank() }
}

private fun JSONObject.nullableDouble(name: String): Double? {
    // Only a missing key or JSON null gives null. A value that is present but not numeric, such as
    // "x", reads as NaN rather than null.
    return if (!has(name) || isNull(name)) null else optDouble(name)
}
