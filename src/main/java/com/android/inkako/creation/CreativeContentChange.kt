@file:JvmName("CreativeProjectHistoryKt")

package com.android.inkako.creation

/** Compares two records while ignoring fields that change without a content edit. */
fun CreativeProjectRecord.hasCreativeContentChange(other: CreativeProjectRecord): Boolean {
    // Both sides get the same blank values, so only the remaining fields decide equality.
    return copy(updatedAt = 0, processingOutput = null) !=
        other.copy(updatedAt = 0, processingOutput = null)
}
