/*
 * Names three phases: initialization, image data and refresh.
 */
package com.android.inkako.nfc

enum class JiaxianCommandPhase {
    INITIALIZATION,
    IMAGE_DATA,
    REFRESH
}
