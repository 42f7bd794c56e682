/*
 * Keeps undo and redo stacks of project snapshots as an immutable value, so every call returns a
 * new history. recording pushes the current record only on a content change and clears redo. undo
 * and redo move the current record onto the other stack and hand back the popped one.
 */
package com.android.inkako.creation

data class CreativeProjectHistory(
    val undoProjects: List<CreativeProjectRecord> = emptyList(),
    val redoProjects: List<CreativeProjectRecord> = emptyList(),
) {
    val canUndo: Boolean
        get() = undoProjects.isNotEmpty()

    val canRedo: Boolean
        get() = redoProjects.isNotEmpty()

    fun recording(
        current: CreativeProjectRecord,
        next: CreativeProjectRecord,
    ): CreativeProjectHistory = if (!current.hasCreativeContentChange(next)) {
        // Edits that differ only in updatedAt or processingOutput add no step.
        this
    } else {
        // With 50 entries saved, a new push drops the oldest.
        copy(
            undoProjects = (undoProjects + current).takeLast(MAX_HISTORY_SIZE),
            redoProjects = emptyList(),
        )
    }

    fun undo(current: CreativeProjectRecord): CreativeProjectHistoryTransition? {
        // An empty stack yields null rather than a transition.
        val previous = undoProjects.lastOrNull() ?: return null
        return CreativeProjectHistoryTransition(
            project = previous,
            history = copy(
                undoProjects = undoProjects.dropLast(1),
                redoProjects = (redoProjects + current).takeLast(MAX_HISTORY_SIZE),
            ),
        )
    }

    fun redo(current: CreativeProjectRecord): CreativeProjectHistoryTransition? {
        val next = redoProjects.lastOrNull() ?: return null
        return CreativeProjectHistoryTransition(
            project = next,
            history = copy(
                undoProjects = (undoProjects + current).takeLast(MAX_HISTORY_SIZE),
                redoProjects = redoProjects.dropLast(1),
            ),
        )
    }

    private companion object {
        const val MAX_HISTORY_SIZE = 50
    }
}
