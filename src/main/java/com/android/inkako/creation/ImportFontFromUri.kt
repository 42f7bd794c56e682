/*
 * Thin wrapper that delegates font import from a Uri to the repository.
 */
package com.android.inkako.creation

import android.net.Uri

internal suspend fun importFontFromUri(
    repository: CreativeFontRepository,
    uri: Uri,
): CreativeFontScheme = repository.importFont(uri)
