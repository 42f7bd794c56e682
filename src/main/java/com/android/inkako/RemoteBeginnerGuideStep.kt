/*
 * One sortable beginner guide step carrying image, video or link content.
 */
package com.android.inkako

// 功能说明：定义新手引导分步内容。
data class RemoteBeginnerGuideStep(
    val id: Int,
    val title: String,
    val subtitle: String,
    val imageUrl: String,
    val mediaType: String,
    val videoUrl: String,
    val linkUrl: String,
    val sortOrder: Int
) {
    fun isVideo(): Boolean {
        // A step counts as video if its type is "video" in any letter case, or if videoUrl is
        // non-blank.
        return mediaType.equals("video", ignoreCase = true) || videoUrl.isNotBlank()
    }
}
