/*
 * Gets a block's typeface from the repository, passing the scheme along with the block's bold,
 * italic and variation settings.
 */
package com.android.inkako.creation

import android.graphics.Typeface

suspend fun ensureBlockTypeface(
    repository: CreativeFontRepository,
    scheme: CreativeFontScheme,
    block: CreativeProjectBlock
): Typeface {
    return repository.ensureTypeface(
        scheme,
        block.isBold,
        block.isItalic,
        block.fontVariations
    )
}
