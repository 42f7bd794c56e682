/*
 * Records a slot's content revision and whether it had content.
 */
package com.android.inkako.bluetooth

data class StandardApplicationSyncSlotSnapshot(
    val contentRevision: Long,
    val hadContent: Boolean
)
