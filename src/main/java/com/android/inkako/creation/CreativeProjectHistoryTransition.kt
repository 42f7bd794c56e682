/*
 * Pairs the record to show with the history left after an undo or redo.
 */
package com.android.inkako.creation

data class CreativeProjectHistoryTransition(
    val project: CreativeProjectRecord,
    val history: CreativeProjectHistory,
)
