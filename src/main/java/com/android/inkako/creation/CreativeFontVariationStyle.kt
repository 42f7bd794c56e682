/*
 * A named style whose axis-value map decides duplicates in CreativeFontScheme.variationStyles.
 */
package com.android.inkako.creation

data class CreativeFontVariationStyle(
    val name: String,
    val values: Map<String, Double>
)
