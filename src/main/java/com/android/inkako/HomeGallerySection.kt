/*
 * Defines two sections, each with a fixed title string given to its constructor.
 */
package com.android.inkako

internal enum class HomeGallerySection(val title: String) {
    Recommend("推荐"),
    Gallery("图册"),
}
