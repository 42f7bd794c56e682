/*
 * Lists the five quantization algorithms a caller can choose; entries carry no data.
 */
package com.android.inkako.image

enum class ProjectionQuantizationAlgorithm {
    ATKINSON,
    SIERRA_LITE,
    NEAREST,
    TEXT_OPTIMIZED,
    FLOYD_STEINBERG,
}
