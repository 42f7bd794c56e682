/*
 * Tests CloudGalleryDetailScreen on its own in a plain ComponentActivity, with a session signed in
 * by SMS code while the test instance is built. The screen's images are found by content
 * description and compared, in order, with the titles the API returns for the account's first
 * gallery.
 */
package com.android.inkako

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AccountScreensStandInTest {
    private val server = InkakoStandInServer().start()
    /**
     * A bare activity, so only the screen under test is composed, without MainActivity's start
     * flow.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val api = InkakoApi(server.rootUrl, activity.applicationContext)
    /**
     * Runs on the test thread while the instance is constructed, so each test starts signed in.
     */
    private val session = runBlocking {
        api.sendSmsCode("13800000000")
        api.signInSms("13800000000", server.lastVerificationCode("13800000000")!!)
    }

    @After
    fun stop() = server.close()

    // Shows the screen and runs the main looper until [done] holds; its loads run against the stand-in on other threads.
    private fun showUntil(done: () -> Boolean, content: @Composable () -> Unit) {
        activity.setContent(content = content)
        // After 15 seconds it returns without failing, and the assertion that follows reports the
        // mismatch.
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            // Runs what other threads have posted, such as finished loads, before checking done.
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(20)
        }
    }

    private fun contentDescriptions(): List<String> {
        // Depth first, it returns the first view that is a Compose root, or null if there is none.
        fun root(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }
        fun walk(node: SemanticsNode): List<String> =
            node.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() } + node.children.flatMap(::walk)
        return walk(root(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
    }

    @Test
    fun cloudGalleryDetailShowsTheGallerysImages() {
        val gallery = runBlocking { api.myUserGalleries(session.token).items.first() }
        val titles = runBlocking { api.userGalleryImages(gallery.id, session.token).items }.map { it.title }
        // The title prefix keeps only image descriptions; list equality also checks their order.
        val shown = { contentDescriptions().filter { it.startsWith(gallery.title) } }
        showUntil({ shown() == titles }) { CloudGalleryDetailScreen(api, session, gallery) }
        assertEquals(titles, shown())
    }
}
