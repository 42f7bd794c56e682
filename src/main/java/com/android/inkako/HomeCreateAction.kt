/*
 * Lists three create actions, album, projection and camera, with no data attached.
 */
package com.android.inkako

internal enum class HomeCreateAction {
    Album,
    Projection,
    Camera,
}
