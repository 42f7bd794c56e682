/*
 * Lists the two selectable colour-matching modes; the entries carry no data.
 */
package com.android.inkako.image

enum class ProjectionColorMatching {
    IOS_WEIGHTED_LAB,
    NRF_EPD_COMPAT,
}
