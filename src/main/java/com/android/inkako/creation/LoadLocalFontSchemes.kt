/*
 * Delegates to the repository to list locally available font schemes.
 */
package com.android.inkako.creation

internal suspend fun loadLocalFontSchemes(
    fontRepository: CreativeFontRepository,
): List<CreativeFontScheme> = fontRepository.localSchemes()
