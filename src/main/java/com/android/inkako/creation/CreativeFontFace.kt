/*
 * Describes one downloadable font face with its source, checksum, cache key and named variation
 * styles.
 */
package com.android.inkako.creation

data class CreativeFontFace(
    val id: String,
    val weight: Int,
    val style: String,
    val downloadUrl: String,
    val fileSize: Long?,
    val fileExtension: String,
    val sha256: String,
    val cacheKey: String,
    val namedStyles: List<CreativeFontVariationStyle>
)
