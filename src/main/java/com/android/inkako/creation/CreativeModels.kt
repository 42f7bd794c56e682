/*
 * Prepares project records for saving and maps placeholder text to editable, display or render
 * strings. Placeholders in several languages are matched after trimming.
 */
package com.android.inkako.creation

fun CreativeProjectRecord.preparedForSave(
    applicationOutputMode: Boolean,
    lastSavedContentRevision: Long = contentRevision
): CreativeProjectRecord {
    if (!applicationOutputMode) return this
    // Moves past both revisions, so contentRevision 5 with lastSavedContentRevision 7 gives 8. At
    // Long.MAX_VALUE it stays there and does not overflow.
    val baseline = maxOf(contentRevision, lastSavedContentRevision)
    return copy(
        contentRevision = if (baseline == Long.MAX_VALUE) Long.MAX_VALUE else baseline + 1,
        canvasWorkMode = "applicationOutput"
    )
}

private val creativeTextPlaceholderValues = setOf(
    "输入文字",
    "输入文本",
    "Enter text",
    "文字を入力"
)

fun editableCreativeTextContent(text: String): String =
    if (text.trim() in creativeTextPlaceholderValues) "" else text

fun displayCreativeTextContent(text: String, placeholder: String = "输入文字"): String =
    editableCreativeTextContent(text).ifBlank { placeholder }

/**
 * Both placeholder and whitespace-only text render as an empty string.
 */
fun renderableCreativeTextContent(text: String): String =
    editableCreativeTextContent(text).takeIf { it.isNotBlank() }.orEmpty()
