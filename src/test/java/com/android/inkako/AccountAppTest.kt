/*
 * Drives MainActivity end to end through AppDriver against an InkakoStandInServer, with the
 * profile's account, message, gallery, score and guide entries switched on before each test. Most
 * tests either sign in through the UI or store a session through InkakoApi before the activity
 * starts. They then check what the screen shows, what InkakoStore holds, and what the server
 * recorded. To restart the app, a test destroys the controller and starts a new AppDriver; the
 * stored settings and session carry over.
 */
package com.android.inkako

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.android.inkako.gallery.StubImageProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The account and cloud jobs from the app, against the stand-in server, with the profile's entries switched on. */
@RunWith(RobolectricTestRunner::class)
class AccountAppTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own freshly started server,
     * which stop closes.
     */
    private val server = InkakoStandInServer().start()
    /**
     * A getter, so each read builds a new InkakoStore and sees whatever the app has written since.
     */
    private val store get() = InkakoStore(AppDriver.context)

    @Before
    fun setUp() {
        // Must run before any start. It stores consent and language and points the root URL at
        // this test's server.
        AppDriver.prepare(rootUrl = server.rootUrl)
        // The copy keeps the other developer settings and turns on only the entries these tests
        // visit.
        store.saveDeveloperSettings(
            store.readDeveloperSettings().copy(
                accountSystemEnabled = true, messagesEntryEnabled = true, cloudGalleryEntryEnabled = true,
                scoreFeatureEnabled = true, guideEntryEnabled = true,
            ),
        )
    }

    @After
    fun stop() = server.close()

    // Signed in before the app starts, as a stored session.
    private fun signedIn(mobile: String = "13800000000") = runBlocking {
        // Signs in through the API directly, without the UI, before any activity exists.
        val api = InkakoApi(server.rootUrl, AppDriver.context)
        api.sendSmsCode(mobile)
        // Uses the code the server recorded for this number; the !! fails the test at once if no
        // code was issued.
        store.saveSession(api.signInSms(mobile, server.lastVerificationCode(mobile)!!))
    }

    // The profile tab once the session is checked and the home content loaded, scrolled to its last entries so that
    // every entry is composed.
    private fun AppDriver.profile() {
        // Waiting for the home content first means the stored session has already been checked
        // when the profile opens.
        idleUntil { hasText("Hello card") }
        // clickLast picks the bottom bar's tab rather than an earlier node with the same text.
        clickLast("我的")
        // A lazy list composes only what it shows, so the later entries exist only after this
        // scroll.
        scrollToEnd()
    }

    /**
     * Picks the sign-in method, types the account into the field labelled field, and requests a
     * code. It then waits until the server has issued that code, types it, and waits until the
     * sign-in title is gone.
     */
    private fun AppDriver.signInWithCode(method: String, account: String, field: String) {
        click(method)
        type(field, account)
        click("获取验证码")
        idleUntil { server.lastVerificationCode(account) != null }
        type("验证码", server.lastVerificationCode(account)!!)
        click("登录")
        idleUntil { !hasText("注册/登录") }
    }

    @Test
    fun signInBySmsIsCheckedAgainAtTheNextStartAndSignOutEndsIt() {
        val app = AppDriver.start()
        app.idleUntil { app.hasText("Hello card") }
        app.clickLast("我的")
        app.click("登录/注册")
        app.signInWithCode("短信验证码", "13800000000", "手机号")
        // The account the session stores is the number typed in, not a display name.
        assertEquals("13800000000", store.readSession().account)
        // The new session's unread messages are counted on the profile's messages row.
        app.scrollToEnd()
        app.idleUntil { app.hasText("3 条未读消息") }
        assertTrue(app.hasText("3 条未读消息"))
        // Destroys the activity; the session stays in InkakoStore for the next start.
        app.controller.pause().stop().destroy()
        // The next start checks the stored session with the server and loads the home content.
        val next = AppDriver.start()
        next.idleUntil { next.hasText("Hello card") }
        next.clickLast("我的")
        // The signed-in name on the profile opens the page that holds 退出登录.
        next.click("User 0000")
        next.click("退出登录")
        // Signing out clears the stored session at once, with no wait.
        assertFalse(store.readSession().isLoggedIn)
        next.clickLast("我的")
        assertTrue(next.hasText("登录/注册"))
    }

    @Test
    fun signInByPasswordByEmailCodeWithItsCooldownAndByGoogle() {
        val app = AppDriver.start()
        app.clickLast("我的")
        app.click("登录/注册")
        app.click("账号密码")
        app.type("账号", "demo")
        app.type("密码", "demo1234")
        app.click("登录")
        // Waits on the store, not the screen, since success is recorded there.
        app.idleUntil { store.readSession().isLoggedIn }
        assertEquals("Demo", store.readSession().nickname)
        app.clickLast("我的")
        app.click("Demo")
        app.click("退出登录")
        app.clickLast("我的")
        app.click("登录/注册")
        app.click("邮箱验证码")
        app.type("邮箱", "luna@example.com")
        app.click("获取验证码")
        app.idleUntil { server.lastVerificationCode("luna@example.com") != null }
        // The code's button waits out the server's interval.
        assertTrue(app.texts().any { it.matches(Regex("\\d+s")) })
        app.type("验证码", server.lastVerificationCode("luna@example.com")!!)
        app.click("登录")
        app.idleUntil { store.readSession().isLoggedIn }
        assertEquals("luna@example.com", store.readSession().account)
        app.clickLast("我的")
        // For an email session the profile shows displayName, so the test clicks whatever the
        // store holds.
        app.click(store.readSession().displayName)
        app.click("退出登录")
        // Google's sign-in only where the developer settings switch it on with a web client id.
        app.clickLast("我的")
        app.click("登录/注册")
        // With the default settings the Google option is absent.
        assertFalse(app.hasText("使用 Google 登录"))
        app.back()
        // Saved while the app runs, so a restart is needed for the next start to read it.
        store.saveDeveloperSettings(store.readDeveloperSettings().copy(googleLoginEnabled = true, googleWebClientId = "client"))
        app.controller.pause().stop().destroy()
        val next = AppDriver.start()
        next.clickLast("我的")
        next.click("登录/注册")
        next.click("使用 Google 登录")
        next.idleUntil { store.readSession().isLoggedIn }
        assertEquals("Test account", store.readSession().nickname)
    }

    @Test
    fun theNicknameAndASquareCroppedAvatarAreSaved() {
        signedIn()
        // Registers the provider so that the content URI returned by AppDriver.share resolves.
        Robolectric.setupContentProvider(StubImageProvider::class.java, StubImageProvider.AUTHORITY)
        val app = AppDriver.start()
        app.clickLast("我的")
        app.click("User 0000")
        app.click("修改账号资料")
        app.type("账号名称", "Luna")
        app.click("保存账号名称")
        app.idleUntil { store.readSession().nickname == "Luna" }
        assertEquals("Luna", store.readSession().nickname)
        // The avatar, which shows no text.
        app.clickUntexted(0)
        val picker = shadowOf(app.activity).nextStartedActivityForResult
        // Answers the picker with an 8 x 6 PNG URI, as a gallery app would return it.
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(AppDriver.share("a.png").getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)))
        app.idleUntil { app.hasText("确认并上传") }
        app.click("确认并上传")
        app.idleUntil { store.readSession().avatar.isNotBlank() }
        // The uploaded, cropped avatar is stored as a path ending in .jpg.
        assertTrue(store.readSession().avatar.endsWith(".jpg"))
    }

    @Test
    fun openingAMessageMarksItReadAndMarkAllReadClearsTheRest() {
        signedIn()
        val app = AppDriver.start()
        app.profile()
        // The Profile tab's 我的消息 row tells the unread count from the start, and follows the messages screen.
        app.idleUntil { app.hasText("3 条未读消息") }
        assertTrue(app.hasText("3 条未读消息"))
        app.click("我的消息")
        app.idleUntil { app.hasText("Cloud albums") }
        app.click("Cloud albums")
        assertTrue(app.hasText("Your cloud albums are ready."))
        app.back()
        // Going back from the opened message lowers the count from 3 to 2.
        app.idleUntil { app.hasText("2 条未读消息") }
        app.back()
        assertTrue(app.hasText("2 条未读消息"))
        app.click("我的消息")
        app.idleUntil { app.hasText("2 条未读消息") }
        app.click("Mark all as read")
        app.idleUntil { !app.hasText("2 条未读消息") }
        // Any remaining unread line must start with 0; a nonzero count fails.
        assertFalse(app.texts().any { it.endsWith("条未读消息") && !it.startsWith("0") })
        app.back()
        assertTrue(app.hasText("通知与系统消息"))
    }

    @Test
    fun aDailyCheckInAndAClaimedTaskRaiseTheScoreAndItsLog() {
        signedIn()
        val session = store.readSession()
        // Records the completed profile before start, so the task centre offers a claimable task.
        runBlocking { InkakoApi(server.rootUrl, AppDriver.context).recordProfileCompleted(session.token, session.id) }
        val app = AppDriver.start()
        app.profile()
        app.click("任务中心")
        app.click("立即签到")
        // The check-in alone gives 5; the claim below brings it to 25, so the task adds 20.
        app.idleUntil { app.hasText("积分 5") }
        assertTrue(app.hasText("积分 5"))
        app.click("领取")
        app.idleUntil { app.hasText("积分 25") }
        assertTrue(app.hasText("积分 25"))
        app.back()
        app.profile()
        app.click("积分余额")
        app.idleUntil { app.hasText("Complete your profile") }
        // The log shows the balance and the check-in entry along with the task entry.
        assertTrue(app.hasText("25") && app.hasText("Daily check-in"))
    }

    @Test
    fun aCloudGallerysNextPageLoadsAndAnImageThenTheGalleryThenAllGalleriesAreDeleted() {
        signedIn()
        val app = AppDriver.start()
        app.profile()
        app.click("云端图册")
        app.idleUntil { app.hasText("4 个图册") }
        // Archive's 31 images come in two pages.
        app.click("Archive")
        app.idleUntil { app.hasText("Archive 1") }
        app.scrollToEnd()
        app.click("加载更多")
        // Scrolls inside the wait, because the next page's items are appended below what is
        // composed.
        app.idleUntil { app.scrollToEnd(); app.hasText("Archive 31") }
        assertTrue(app.hasText("Archive 31"))
        app.back()
        app.idleUntil { app.hasText("Travel") }
        app.click("Travel")
        app.idleUntil { app.hasText("Travel 5") }
        // The first Delete in tree order belongs to Travel 1, so Travel 1 goes and Travel 5 stays.
        app.click("Delete")
        // Confirms in the dialog; nothing is deleted before this.
        app.click("删除")
        app.idleUntil { !app.hasText("Travel 1") }
        assertFalse(app.hasText("Travel 1"))
        assertTrue(app.hasText("Travel 5"))
        app.back()
        app.idleUntil { app.hasText("Family") }
        // Back on the list, the first Delete is Travel's, which leaves 3 galleries.
        app.click("Delete")
        app.click("删除")
        app.idleUntil { app.hasText("3 个图册") }
        assertFalse(app.hasText("Travel"))
        // Deletes all the remaining galleries, after its own confirmation.
        app.click("删除全部")
        app.click("全部删除")
        app.idleUntil { !app.hasText("Family") }
        assertFalse(app.hasText("Family") || app.hasText("Cards"))
    }

    @Test
    fun theCloudGalleryListLoadsItsNextPage() {
        signedIn()
        // Adds 17 galleries to this account, so the list needs a second page for Album 17.
        server.addGalleries("13800000000", 17)
        val app = AppDriver.start()
        app.profile()
        app.click("云端图册")
        app.idleUntil { app.hasText("Travel") }
        app.scrollToEnd()
        assertFalse(app.hasText("Album 17"))
        app.click("加载更多")
        app.idleUntil { app.scrollToEnd(); app.hasText("Album 17") }
        assertTrue(app.hasText("Album 17"))
    }

    @Test
    fun officialRecommendationsBannersAndGuidesOpenWithTheirDetails() {
        val app = AppDriver.start()
        app.idleUntil { app.hasText("Hello card") }
        // Opens the full recommendation list from the home screen.
        app.click("查看全部")
        app.idleUntil { app.hasText("Quote card") }
        assertTrue(app.hasText("官网推荐"))
        app.back()
        app.profile()
        // The banner shows on the profile without any click.
        assertTrue(app.hasText("New cards"))
        app.click("新手引导")
        app.idleUntil { app.hasText("First projection") }
        app.click("First projection")
        app.idleUntil { app.hasText("Open the app") }
        assertTrue(app.hasText("新手引导详情"))
        assertTrue(app.hasText("Hold the card"))
    }

    @Test
    fun feedbackIsSentToTheServer() {
        val app = AppDriver.start()
        app.profile()
        app.click("问题反馈")
        app.type("问题描述", "The card stays blank")
        app.click("提交反馈")
        app.idleUntil { server.feedback.isNotEmpty() }
        // single also fails if more than one feedback entry was sent.
        assertEquals("The card stays blank", server.feedback.single().optString("content"))
    }

    @Test
    fun theAccountIsDeletedOnlyWithItsTypedConfirmation() {
        signedIn()
        val app = AppDriver.start()
        app.clickLast("我的")
        app.click("User 0000")
        app.click("注销账号")
        // A partial phrase leaves the confirm button disabled; the assertion checks its Disabled
        // property.
        app.type("确认文字", "注销")
        assertNotNull(app.clickableWith("确认注销")?.config?.getOrNull(SemanticsProperties.Disabled))
        // Only the full phrase enables the button.
        app.type("确认文字", "注销账号")
        app.click("确认注销")
        app.idleUntil { !store.readSession().isLoggedIn }
        assertFalse(store.readSession().isLoggedIn)
    }
}
