package com.android.inkako.creation

/**
 * Generation counter that lets only the latest open request be accepted.
 */
class CreativeCanvasOpenCoordinator(initialGeneration: Long = 0L) {
    private var currentGeneration = initialGeneration

    /**
     * Each call invalidates all earlier generations; check the returned value with accepts.
     */
    fun begin(): Long {
        currentGeneration = nextGeneration()
        return currentGeneration
    }

    /** Invalidates every generation handed out so far. */
    fun cancel() {
        currentGeneration = nextGeneration()
    }

    fun accepts(generation: Long): Boolean = generation == currentGeneration

    private fun nextGeneration(): Long {
        val current = currentGeneration
        // Wraps to 1 rather than overflowing to a negative value.
        return if (current == Long.MAX_VALUE) 1L else current + 1L
    }
}
