package com.android.inkako

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric, its host here, and prints the screen it shows.
 * Run with: mvn -B -q test -Dtest=InkakoLauncher (see README).
 */
@RunWith(RobolectricTestRunner::class)
class InkakoLauncher {
    @Test
    fun start() {
        AppDriver.prepare(consented = false)
        val app = AppDriver.start()
        println(app.describe())
    }
}
