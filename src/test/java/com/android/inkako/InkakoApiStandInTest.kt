/*
 * Drives InkakoApi against an InkakoStandInServer that is started before each test and closed
 * after it. The server's root URL reaches the API through the developer settings in InkakoStore
 * and is read back before the API is built. Each test that needs an account first asks for an SMS
 * code, then signs in with the code the server recorded. It then checks the API's answers against
 * the server's seeded data and against later calls made with the same token.
 */
package com.android.inkako

import android.app.Application
import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InkakoApiStandInTest {
    private lateinit var server: InkakoStandInServer
    private lateinit var rootUrl: String
    private lateinit var api: InkakoApi

    @Before
    fun pointTheAppAtTheStandIn() {
        server = InkakoStandInServer().start()
        val app: Application = RuntimeEnvironment.getApplication()
        // The developer root URL setting is what points the app at this machine.
        val store = InkakoStore(app)
        store.saveDeveloperSettings(store.readDeveloperSettings().copy(enabled = true, rootUrl = server.rootUrl))
        // The URL is taken from what the store reads back, not from the server, so the API and the
        // URL assertions both use the value that survives the settings round trip.
        rootUrl = store.readDeveloperSettings().rootUrl
        api = InkakoApi(rootUrl, app)
    }

    @After
    fun stop() = server.close()

    /**
     * sendSmsCode runs first so that the server holds a code for this number when
     * lastVerificationCode is read; the !! fails the test if it holds none.
     */
    private suspend fun signIn(mobile: String = "13800000000"): AndroidUserSession {
        api.sendSmsCode(mobile)
        return api.signInSms(mobile, server.lastVerificationCode(mobile)!!)
    }

    @Test
    fun smsSignInGivesASessionTheServerRecognises() = runBlocking {
        val sent = api.sendSmsCode("13800000001")
        assertEquals(InkakoStandInServer.CodeIntervalSeconds, sent.intervalSeconds)
        val session = api.signInSms("13800000001", server.lastVerificationCode("13800000001")!!)
        assertTrue(session.isLoggedIn)
        assertEquals("13800000001", session.account)
        // A check on the new token must give back a session equal to the one sign-in returned.
        assertEquals(session, api.check(session.token))
    }

    @Test
    fun profileUpdateAndAvatarUploadChangeTheSession() = runBlocking {
        val session = signIn()
        // The nickname goes in with surrounding spaces and comes back as "Luna", so it is trimmed
        // somewhere along the call.
        assertEquals("Luna", api.updateProfile(session.token, "  Luna ").nickname)
        // Encodes a 32 x 32 bitmap as JPEG at quality 90, so the upload carries real image bytes
        // rather than an arbitrary array.
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        val updated = api.uploadAvatar(session.token, jpeg)
        // The avatar string doubles as the failure message; the URL must sit under the root URL's
        // static avatars path.
        assertTrue(updated.avatar, updated.avatar.startsWith("$rootUrl/static/avatars/"))
        // A later check sees both changes, so they outlast the calls that made them.
        assertEquals("Luna", api.check(session.token).nickname)
        assertEquals(updated.avatar, api.check(session.token).avatar)
    }

    @Test
    fun theServersErrorsAndTheAvatarLimitReachTheCaller() = runBlocking {
        assertEquals("wrong account or password", runCatching { api.signInAccount("demo", "wrong") }.exceptionOrNull()?.message)
        val session = signIn()
        // 1_048_577 is 1024 x 1024 + 1 bytes; the upload fails with IllegalArgumentException, and
        // the check below shows the avatar still empty.
        val oversize = runCatching { api.uploadAvatar(session.token, ByteArray(1_048_577)) }.exceptionOrNull()
        assertTrue(oversize is IllegalArgumentException)
        assertEquals("", api.check(session.token).avatar)
    }

    @Test
    fun messagesCountUnreadAndMarkAllRead() = runBlocking {
        val session = signIn()
        val page = api.userMessages(session.token)
        assertEquals(3, page.unreadCount)
        api.markUserMessageRead(session.token, page.items.first().id)
        // One message is already read, so mark-all reports the two it changed.
        assertEquals(2, markAllUserMessagesReadResult(api, session).getOrThrow())
        val after = api.userMessages(session.token)
        assertEquals(0, after.unreadCount)
        assertTrue(after.items.all { it.readAt != null })
    }

    @Test
    fun checkInAndProfileTaskClaimsRaiseTheBalance() = runBlocking {
        val session = signIn()
        val center = api.taskCenter(session.token)
        assertFalse(center.claimedToday)
        val checkin = center.items.first { it.isCheckin }
        // The balance after the first claim equals the check-in reward, so a new account starts at
        // zero.
        assertEquals(checkin.rewardScore, api.claimTask(session.token, checkin.code).balanceAfter)
        assertTrue(api.taskCenter(session.token).claimedToday)
        // Recording the profile as complete is what makes the profile_complete task claimable.
        api.recordProfileCompleted(session.token, session.id)
        val profileTask = api.taskCenter(session.token).items.first { it.code == "profile_complete" }
        assertTrue(profileTask.canClaim)
        val claim = api.claimTask(session.token, profileTask.code)
        assertEquals(checkin.rewardScore + profileTask.rewardScore, claim.balanceAfter)
        assertEquals(claim.balanceAfter, api.scoreSummary(session.token))
        assertEquals(2, api.scoreLogs(session.token).items.size)
    }

    @Test
    fun cloudGalleriesPageAndDelete() = runBlocking {
        val session = signIn()
        // With two galleries per page, four galleries need at least two pages, and
        // allMyUserGalleries follows them to return all four.
        val galleries = api.allMyUserGalleries(session.token, perPage = 2)
        assertEquals(4, galleries.size)
        val travel = galleries.first()
        // Page 1 of size 3 reports more, and page 2 holds 2, so the first gallery has 5 images.
        val firstPage = api.userGalleryImages(travel.id, session.token, page = 1, perPage = 3)
        assertTrue(firstPage.more)
        assertEquals(2, api.userGalleryImages(travel.id, session.token, page = 2, perPage = 3).items.size)
        assertEquals(1, api.deleteUserGalleryImage(travel.id, firstPage.items.first().id, session.token).removedCount)
        // After one image is removed, deleting the gallery reports the remaining 4 as deleted from
        // storage.
        assertEquals(4, api.deleteUserGalleryWithResources(travel.id, session.token).storageDeleted)
        assertEquals(galleries.drop(1).map { it.id }, api.allMyUserGalleries(session.token).map { it.id })
    }

    @Test
    fun refreshKeepsTheSessionAndLoadsOfficialContent() = runBlocking {
        val session = signIn()
        // refreshRemoteContent returns the checked session, the loaded content and an error,
        // destructured here.
        val (checked, content, error) = refreshRemoteContent(session, api, rootUrl)
        assertNull(error)
        assertEquals(session, checked)
        assertEquals(2, content.banners.size)
        assertEquals(2, content.galleries.size)
        assertEquals(3, content.cards.size)
        assertTrue(content.bootstrap.smsLoginEnabled)
        // Cover URLs come back absolute, under the root URL's static path.
        assertTrue(content.galleries.first().coverUrl.startsWith("$rootUrl/static/"))
    }

    @Test
    fun aDeletedAccountsTokenIsRejectedAndRefreshSignsOut() = runBlocking {
        val session = signIn()
        api.deleteAccount(session.token)
        val rejected = runCatching { api.check(session.token) }.exceptionOrNull()
        assertNotNull(rejected)
        assertEquals("session expired, please sign in again", rejected!!.message)
        // Refresh turns the rejected token into a signed-out session plus an error instead of
        // throwing.
        val (checked, _, error) = refreshRemoteContent(session, api, rootUrl)
        assertFalse(checked.isLoggedIn)
        assertNotNull(error)
    }
}
