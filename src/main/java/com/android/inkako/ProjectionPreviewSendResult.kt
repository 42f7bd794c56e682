/*
 * A flag, visible only in this file, that records whether a preview send succeeded.
 */
package com.android.inkako

private data class ProjectionPreviewSendResult(val succeeded: Boolean)
