package com.android.inkako

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import android.view.WindowManager
import android.view.WindowManagerGlobal
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.android.inkako.gallery.StubImageProvider
import com.android.inkako.localization.AppLanguage
import com.android.inkako.localization.AppLanguagePreferences
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/**
 * Runs MainActivity the way the host does (create, start, resume) and reads and clicks its Compose
 * semantics, the activity's window and any dialog's.
 */
class AppDriver private constructor(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()

    fun idle() {
        repeat(3) {
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        // Nothing draws under Robolectric, and Compose lays out again on draw: lay out here, so
        // that lazy lists compose their items.
        roots().forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    // At most 2000 of the main looper's due tasks: an open popup (a dropdown menu) posts new ones
    // without end, so the looper is never idle while it shows.
    fun runDueTasks() {
        val looper = shadowOf(Looper.getMainLooper())
        var ran = 0
        while (!looper.isIdle && ran++ < 2000) looper.runOneTask()
        roots().forEach { it.measureAndLayoutForTest() }
    }

    private fun windows(): List<View> = listOf(activity.window.decorView) +
        ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }

    // Popups are windows of their own, added to the window manager on this activity's window token.
    private fun popups(): List<View> {
        val windows = windows()
        val token = activity.window.decorView.applicationWindowToken
        return ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews")
            .filter { view -> windows.none { it === view } && (view.layoutParams as? WindowManager.LayoutParams)?.token === token }
    }

    private fun roots(): List<RootForTest> {
        val views = windows() + popups()
        val found = mutableListOf<RootForTest>()
        fun walk(view: View) {
            if (view is RootForTest) found += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        views.forEach(::walk)
        return found
    }

    /** Every semantics node, depth first, with its depth. */
    fun nodes(): List<Pair<Int, SemanticsNode>> {
        val out = mutableListOf<Pair<Int, SemanticsNode>>()
        fun walk(node: SemanticsNode, depth: Int) {
            out += depth to node
            node.children.forEach { walk(it, depth + 1) }
        }
        roots().forEach { walk(it.semanticsOwner.rootSemanticsNode, 0) }
        return out
    }

    fun texts(): List<String> = nodes().flatMap { (_, node) -> node.texts() }

    fun hasText(text: String): Boolean = texts().any { it == text }

    /** The clickable node that holds [text] (itself or its nearest clickable ancestor). */
    fun clickableWith(text: String): SemanticsNode? =
        nodes().map { it.second }.firstOrNull { text in it.texts() && it.clickable() }
            ?: nodes().map { it.second }.firstOrNull { text in it.texts() }?.let { found ->
                generateSequence(found) { it.parent }.firstOrNull { it.clickable() }
            }

    fun click(text: String) {
        clickableWith(text)!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** The last clickable node that holds [text]: the bottom bar's tab where the page shows the same word. */
    fun clickLast(text: String) {
        clickables().last { text in it.texts() }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Scrolls the first scrollable list to its end (a list composes only what it shows). */
    fun scrollToEnd() {
        nodes().map { it.second }.first { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
            .config[SemanticsActions.ScrollBy].action!!.invoke(0f, 10_000f)
        idle()
    }

    fun clickables(): List<SemanticsNode> = nodes().map { it.second }.filter { it.clickable() }

    /**
     * Runs the main looper a frame (16 ms of its clock) at a time until [done], giving work on
     * other threads (IO) time to post back and frame-driven work (lazy lists, awaited frames) time to run.
     */
    fun idleUntil(done: () -> Boolean) {
        var waits = 0
        while (!done() && waits++ < 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(10)
        }
        idle()
    }

    /** The [index]-th clickable node that shows no text (icon buttons, images, a menu's button). */
    fun clickUntexted(index: Int) {
        untexted()[index].config[SemanticsActions.OnClick].action!!.invoke()
        runDueTasks()
    }

    /** The last clickable node that shows no text. */
    fun clickLastUntexted() = clickUntexted(untexted().lastIndex)

    private fun untexted(): List<SemanticsNode> = clickables().filter { it.texts().isEmpty() }

    /** Types into the first text field on screen (a dialog's only field). */
    fun typeFirst(value: String) {
        val field = nodes().map { it.second }.first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Types into the text field labelled [label]. */
    fun type(label: String, value: String) {
        val field = nodes().map { it.second }.first { node ->
            node.config.getOrNull(SemanticsActions.SetText) != null &&
                (label in node.texts() || node.children.any { label in it.texts() })
        }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    /** The screen as a person would read it: texts, with buttons marked. */
    fun describe(): String = nodes().mapNotNull { (depth, node) ->
        val texts = node.texts()
        when {
            node.clickable() -> "  ".repeat(depth) + "[" + texts.joinToString(" ") + "]"
            texts.isNotEmpty() -> "  ".repeat(depth) + texts.joinToString(" ")
            else -> null
        }
    }.joinToString("\n")

    companion object {
        val context: Context get() = RuntimeEnvironment.getApplication()

        /** Consent as a user gave it before, and the API root at an address of this machine. */
        fun prepare(consented: Boolean = true, rootUrl: String = "http://127.0.0.1:9/") {
            if (consented) {
                context.getSharedPreferences("inkako_privacy_consent", Context.MODE_PRIVATE)
                    .edit().putInt("accepted_policy_version", 2).commit()
            }
            // The user's language as chosen before: the source language, whatever the machine's locale.
            AppLanguagePreferences(context).save(AppLanguage.SimplifiedChinese)
            val store = InkakoStore(context)
            store.saveDeveloperSettings(store.readDeveloperSettings().copy(rootUrl = rootUrl))
        }

        /** An 8 x 6 PNG shared into the app, as another app's share sheet sends it; StubImageProvider must be set up. */
        fun share(name: String): Intent {
            val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", it) }
            return Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, StubImageProvider.addImage(context, name, png.toByteArray()))
        }

        fun start(intent: Intent? = null): AppDriver {
            val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            return AppDriver(controller).also { it.idle() }
        }
    }
}

private fun SemanticsNode.texts(): List<String> =
    (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
        (config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) } ?: emptyList()) +
        (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

private fun SemanticsNode.clickable(): Boolean = config.getOrNull(SemanticsActions.OnClick) != null
