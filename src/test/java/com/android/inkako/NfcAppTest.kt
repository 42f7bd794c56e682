package com.android.inkako

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.tech.TagTechnology
import android.provider.Settings
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.android.inkako.gallery.StubImageProvider
import com.android.inkako.nfc.JiaxianNfcProtocol
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The NFC jobs from the app: MainActivity started as the host starts it, its reader mode handed a
 * stand-in card as the phone hands it a tag.
 */
@Config(shadows = [StandInIsoDepShadow::class, StandInNfcAShadow::class, StandInMifareUltralightShadow::class])
abstract class NfcAppDriving {
    private val server = InkakoStandInServer().start()

    @Before
    fun setUp() {
        AppDriver.prepare(rootUrl = server.rootUrl)
        shadowOf(AppDriver.context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(AppDriver.context)).setEnabled(true)
        Robolectric.setupContentProvider(StubImageProvider::class.java, StubImageProvider.AUTHORITY)
    }

    @After
    fun stop() = server.close()

    private fun hex(value: String): ByteArray = JiaxianNfcProtocol.hexToBytes(value)

    // C1 display id, A0 vendor 8F / colour 30 / height 128 / width 296, B3 powered; the writable preflight answer.
    protected val card = GuangyaoStandInCard(
        hex("04A1B2C3"), hex("C104DEADBEEF" + "A0078F003000800128" + "B30101"), hex("5345303339384E30320000000000" + "9000"),
    )

    // A scan's animation runs without end, so the looper is never idle while it shows: run only the due tasks.
    protected fun AppDriver.pumpUntil(done: () -> Boolean) {
        repeat(500) {
            if (done()) return
            Snapshot.sendApplyNotifications()
            runDueTasks()
            Thread.sleep(10)
        }
    }

    // The clickable node holding [text], or null while it shows disabled (a preview still being prepared).
    protected fun AppDriver.enabled(text: String): SemanticsNode? =
        clickableWith(text)?.takeIf { it.config.getOrNull(SemanticsProperties.Disabled) == null }

    protected fun AppDriver.tap(text: String) {
        pumpUntil { enabled(text) != null }
        enabled(text)!!.config[SemanticsActions.OnClick].action!!.invoke()
        runDueTasks()
    }

    // Waits for reader mode, as the phone does, then hands it the card.
    protected fun AppDriver.present(card: StandInNfcCard) {
        val adapter = shadowOf(activity.nfcAdapter)
        pumpUntil { adapter.isInReaderMode }
        assertTrue(adapter.isInReaderMode)
        adapter.dispatchTagDiscovered(card.tag())
    }

}

@RunWith(RobolectricTestRunner::class)
class NfcAppTest : NfcAppDriving() {
    @Test
    fun nfcSwitchedOnThenACardScannedBecomesTheCurrentDeviceAndASharedImageIsProjectedToItAfterAStopAndADroppedLinkUntilItIsRemoved() {
        // NFC switched off: the state card says so and opens the system setting; back from it, switched on, it is gone.
        shadowOf(NfcAdapter.getDefaultAdapter(AppDriver.context)).setEnabled(false)
        val app = AppDriver.start()
        app.click("连接设备")
        app.click("添加 NFC 设备")
        assertTrue(app.hasText("NFC 未开启"))
        app.click("打开系统 NFC 设置")
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(app.activity).nextStartedActivity.action)
        shadowOf(app.activity.nfcAdapter).setEnabled(true)
        app.controller.pause().resume()
        app.idle()
        assertFalse(app.hasText("NFC 未开启"))
        app.tap("连接 NFC 设备")
        app.present(card)
        app.pumpUntil { app.hasText("识别成功") }
        assertEquals("deadbeef", InkakoStore(AppDriver.context).readCurrentNfcDevice()?.id)

        app.controller.newIntent(AppDriver.share("share.png"))
        // Stopped while it waits for a card: reader mode goes off and sending can start again.
        val adapter = shadowOf(app.activity.nfcAdapter)
        app.tap("发送到NFC")
        app.pumpUntil { adapter.isInReaderMode }
        app.tap("停止投屏")
        app.pumpUntil { !adapter.isInReaderMode }
        assertFalse(adapter.isInReaderMode)
        card.received.clear()
        app.tap("发送到NFC")
        // The link drops at the first image APDU; the projection waits for the card again and then completes.
        app.present(DroppingOnce(card))
        app.pumpUntil { app.hasText("NFC 通信被系统打断，正在自动重新监听") }
        assertTrue(app.hasText("NFC 通信被系统打断，正在自动重新监听"))
        card.received.clear()
        app.present(card)
        app.pumpUntil { app.hasText("投屏指令已发送完成") }
        assertTrue(app.hasText("投屏指令已发送完成"))
        assertEquals(listOf("00D1000000", "F0D8000005000000000E"), card.received.take(2))
        assertEquals("F0D4810000", card.received.last())

        // Back on the device list the share came to, removed there, the device is no longer current, and a share asks
        // for a device first.
        app.back()
        app.click("删除")
        assertEquals(null, InkakoStore(AppDriver.context).readCurrentNfcDevice())
        app.controller.newIntent(AppDriver.share("again.png"))
        app.pumpUntil { app.hasText("请先连接设备") }
        assertTrue(app.hasText("请先连接设备"))
    }
}

// Its own class, so its own process like the other app-level classes.
@RunWith(RobolectricTestRunner::class)
class NfcJiaxianAppTest : NfcAppDriving() {
    @Test
    fun aMeikaiCardStopsAtItsBlankHandshakeThenAJiaxianCardIsBoundWithItsChosenModelAndAnImageIsProjectedToIt() {
        val jiaxian = JiaxianStandInCard(JiaxianNfcProtocol.hexToBytes("04C0FFEE"))
        val meikai = MeikaiStandInCard(JiaxianNfcProtocol.hexToBytes("04ABCDEF"), width = 200, height = 200, colorDepth = 1)
        val app = AppDriver.start()
        app.click("连接设备")
        app.click("添加 NFC 设备")
        app.tap("连接 NFC 设备")
        // A Meikai card is read over NfcA; its handshake stops after the random number, at the channel token whose
        // tables the code leaves blank, and the scan shows the failure.
        app.present(meikai)
        app.pumpUntil { app.texts().any { it.startsWith("NFC 设备读取失败") } }
        assertTrue(app.texts().any { it.startsWith("NFC 设备读取失败") })
        assertEquals(1, meikai.received.size)
        app.tap("重新扫描")
        app.present(jiaxian)
        app.tap("152 x 152")
        app.tap("黑白红")
        app.tap("添加设备")
        app.pumpUntil { InkakoStore(AppDriver.context).readCurrentNfcDevice() != null }
        assertEquals(152, InkakoStore(AppDriver.context).readCurrentNfcDevice()?.screenWidth)

        app.controller.newIntent(AppDriver.share("share.png"))
        jiaxian.received.clear()
        app.tap("发送到NFC")
        app.present(jiaxian)
        app.pumpUntil { app.hasText("投屏指令已发送完成") }
        assertTrue(app.hasText("投屏指令已发送完成"))
        assertTrue(jiaxian.received.size > 3)
    }
}

// [card] whose link drops once, at its first image APDU, as a card moved off the phone drops it.
private class DroppingOnce(private val card: GuangyaoStandInCard) :
    StandInNfcCard(card.id, intArrayOf(TagTechnology.NFC_A, TagTechnology.ISO_DEP)) {
    private var dropped = false

    override fun answer(command: ByteArray): ByteArray {
        if (!dropped && card.received.size == 2) {
            dropped = true
            throw IOException("Tag was lost.")
        }
        return card.exchange(command)
    }
}

// Its own class, so its own process like the other app-level classes: a second test starting the app in one process did not navigate.
@RunWith(RobolectricTestRunner::class)
class NfcApduAppTest : NfcAppDriving() {
    @Test
    fun apduDebugSendsTheTypedCommandsAndShowsTheirAnswersItsCappedDebugLogAndAFailedStatusWord() {
        val store = InkakoStore(AppDriver.context)
        store.saveDeveloperSettings(store.readDeveloperSettings().copy(enabled = true))
        val app = AppDriver.start()
        app.clickLast("我的")
        // The row lies below the fold of the profile list.
        app.scrollToEnd()
        app.click("NFC APDU 调试")
        app.type("APDU 命令（每行一条）", "00D1000000")
        app.tap("发送 APDU")
        app.present(card)
        app.pumpUntil { app.texts().any { "00D1000000 ->" in it } }
        assertEquals(listOf("00D1000000"), card.received)
        assertTrue(app.texts().any { "1. 00D1000000 ->" in it && "9000" in it })

        // The debug log beside it, newest first, and cleared.
        val line = { part: String -> app.texts().indexOfFirst { part in it } }
        assertTrue(line("startNfcApduTest commands=00D1000000") > line("IsoDep connected"))
        assertTrue(line("IsoDep connected") >= 0)
        app.tap("清空")
        app.idleUntil { app.hasText("暂无日志") }
        assertEquals(-1, line("IsoDep connected"))

        // Forty commands log more than 80 lines; the log keeps the newest 80.
        app.type("APDU 命令（每行一条）", List(40) { "00D1000000" }.joinToString("\n"))
        app.tap("发送 APDU")
        app.present(card)
        app.pumpUntil { app.texts().any { "40. 00D1000000 ->" in it } }
        assertEquals(80, app.texts().count { it.matches(Regex("\\d\\d:\\d\\d:\\d\\d\\.\\d{3} .*")) })
        assertTrue(line("APDU test result 40/40") >= 0)

        // A status word other than 9000 fails the test with that word: a Jiaxian card answers the query with 6D00.
        app.tap("发送 APDU")
        app.present(JiaxianStandInCard(JiaxianNfcProtocol.hexToBytes("04C0FFEE")))
        app.pumpUntil { app.hasText("APDU 测试失败：命令 00D1000000 响应状态异常：6D00") }
        assertTrue(app.hasText("APDU 测试失败：命令 00D1000000 响应状态异常：6D00"))
    }
}
