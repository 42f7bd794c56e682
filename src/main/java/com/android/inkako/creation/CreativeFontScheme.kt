package com.android.inkako.creation

/**
 * With no faces, variationStyles is empty; the dedup key ignores style names and map order, so two
 * names sharing wght=700 keep the first.
 */
data class CreativeFontScheme(
    val id: String,
    val title: String,
    val familyName: String,
    val previewUrl: String,
    val source: CreativeFontSource,
    val faces: List<CreativeFontFace> = emptyList(),
    val localFileName: String? = null,
    val fileSize: Long? = null,
    val createdAt: Long? = null
) {
    // Named styles of all faces; styles with identical axis values count once, the first one wins.
    val variationStyles: List<CreativeFontVariationStyle>
        get() = faces
            .flatMap { it.namedStyles }
            .distinctBy { style ->
                style.values.entries.sortedBy { it.key }.joinToString(";") { "${it.key}=${it.value}" }
            }
}
