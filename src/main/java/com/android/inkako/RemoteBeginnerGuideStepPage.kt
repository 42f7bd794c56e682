/*
 * Holds one page of guide steps and whether more follow.
 */
package com.android.inkako

data class RemoteBeginnerGuideStepPage(
    val items: List<RemoteBeginnerGuideStep>,
    val more: Boolean
)
