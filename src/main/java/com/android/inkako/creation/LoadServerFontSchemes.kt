/*
 * Delegates to the repository to fetch font schemes from the server.
 */
package com.android.inkako.creation

internal suspend fun loadServerFontSchemes(
    fontRepository: CreativeFontRepository,
): List<CreativeFontScheme> = fontRepository.fetchServerSchemes()
