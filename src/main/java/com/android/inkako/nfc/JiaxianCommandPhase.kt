package com.android.inkako.nfc

/**
 * Groups commands by phase: setup, image transfer, then display refresh.
 */
internal enum class JiaxianCommandPhase {
    INITIALIZATION,
    IMAGE_DATA,
    REFRESH
}
