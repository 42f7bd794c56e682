/*
 * Checks the undo history: it holds at most 50 undo steps, a new edit clears redo, and a
 * timestamp-only change records nothing.
 */
package com.android.inkako.creation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class CreativeProjectHistoryTest {
    /**
     * A minimal record with no blocks that the tests derive edits from.
     */
    private val blank = CreativeProjectRecord(
        id = "p", title = "t", createdAt = 0, updatedAt = 0, printDeviceType = "", printProtocol = "nfc",
        printImageWidth = 384, printBlockSize = 240, canvasDirection = "vertical", canvasPageWidth = 540.0,
        canvasPageHeight = 540.0, selectedBlockId = "", nextBlockIndex = 1, blocks = emptyList(),
    )

    @Test
    fun undoGoesBackFiftyStepsAndRedoEndsWithANewEdit() {
        var history = CreativeProjectHistory()
        var current = blank
        // Sixty edits give the titles t0 to t59; the history is replaced by each `recording` call.
        repeat(60) { step ->
            val next = current.copy(title = "t$step")
            history = history.recording(current, next)
            current = next
        }
        var undone = 0
        // Undo until it returns null; each transition carries both the new history and the
        // restored project.
        while (true) {
            val transition = history.undo(current) ?: break
            history = transition.history
            current = transition.project
            undone++
        }
        assertEquals(50, undone)
        // Fifty undos from t59 land on t9, so the ten oldest steps were dropped.
        assertEquals("t9", current.title)

        val redone = history.redo(current)!!
        assertEquals("t10", redone.project.title)
        // A new edit recorded after a redo leaves nothing to redo.
        history = redone.history.recording(redone.project, redone.project.copy(title = "x"))
        assertFalse(history.canRedo)
        assertNull(history.redo(current))
    }

    @Test
    fun anEditOfOnlyTheTimeOrOutputAddsNoStep() {
        val history = CreativeProjectHistory()
        // A change to `updatedAt` alone returns the same history instance.
        assertSame(history, history.recording(blank, blank.copy(updatedAt = 99)))
    }
}
