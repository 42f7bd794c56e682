/*
 * Wraps the app's JSON-over-HTTP backend: most public suspend methods build a JSONObject payload,
 * send it through get or post into request, and map the envelope's data object into app models
 * using lenient opt reads with defaults. request runs on the IO dispatcher, prefixes each path
 * with rootUrl, adds language headers and an optional bearer token, and throws
 * IllegalStateException when the HTTP status or the envelope's code falls outside 200..299, so
 * mappers only see successful envelopes. Relative asset paths in responses become absolute through
 * assetUrl against the same rootUrl. Paged lists are fetched one page per call, and the all*
 * helpers merge pages while dropping repeats. Bluetooth firmware methods cover checking,
 * downloading, checksum verification and result reporting.
 */
package com.android.inkako

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Log
import com.android.inkako.bluetooth.BluetoothFirmwareCheckRequest
import com.android.inkako.bluetooth.BluetoothFirmwareCheckResult
import com.android.inkako.bluetooth.BluetoothFirmwareRemoteInfo
import com.android.inkako.gallery.shouldContinueCloudAlbumPagination
import com.android.inkako.localization.InkakoLanguageRuntime
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * rootUrl is the base for both API paths and relative asset URLs, with trailing slashes trimmed at
 * each use. appContext is handed to the image cache when loading bitmaps.
 */
internal class InkakoApi(
    val rootUrl: String,
    val appContext: Context
) {
    /**
     * Passes the current token into userFromEnvelope, so the returned session keeps that token
     * when the response carries no new one.
     */
    suspend fun check(token: String): AndroidUserSession {
        return userFromEnvelope(get("/api/user/check", token), token)
    }

    suspend fun updateProfile(token: String, nickname: String): AndroidUserSession {
        // The trimmed nickname is sent under both the username and nickname keys. The session is
        // rebuilt from the response, with the caller's token as the fallback.
        val trimmed = nickname.trim()
        val payload = JSONObject()
            .put("username", trimmed)
            .put("nickname", trimmed)
        return userFromEnvelope(post("/api/user/profile", payload, token), token)
    }

    suspend fun uploadAvatar(token: String, jpegData: ByteArray): AndroidUserSession {
        // The upload body runs on the IO dispatcher. The resulting session comes from
        // uploadAvatarBody.
        return withContext(Dispatchers.IO) {
            uploadAvatarBody(
                jpegData = jpegData,
                token = token
            )
        }
    }

    suspend fun recordProfileCompleted(token: String, userId: Long) {
        // Non-positive ids are ignored without a network call.
        if (userId <= 0) return
        // The idempotency key is derived from the ref id. For userId 42, ref_id is "user:42" and
        // the key is "profile_complete:user:42", so repeated calls for one user always post the
        // same key. The response is discarded, but a failed request still throws to the caller.
        val refId = "user:$userId"
        post(
            "/api/user/tasks/events",
            JSONObject()
                .put("event_code", "profile_complete")
                .put("ref_id", refId)
                .put("idempotency_key", "profile_complete:$refId")
                .put("source", "android"),
            token
        )
    }

    suspend fun appBootstrap(): RemoteAppBootstrap {
        // Unauthenticated call. A missing data object or a missing section becomes an empty
        // object, so feature flags read as off, archive retention reads as 0, and every login
        // method reads as enabled unless the server says otherwise.
        val data = dataObjectOrNull(get("/api/app/bootstrap", token = null)) ?: JSONObject()
        val rewardVideo = data.optJSONObject("reward_video") ?: JSONObject()
        val aiGeneration = data.optJSONObject("ai_generation") ?: JSONObject()
        val beta = data.optJSONObject("beta_application") ?: JSONObject()
        val loginMethods = data.optJSONObject("login_methods") ?: JSONObject()
        return RemoteAppBootstrap(
            rewardVideoEnabled = rewardVideo.optBoolean("enabled", false),
            aiGenerationEnabled = aiGeneration.optBoolean("enabled", false),
            aiGenerationArchiveRetentionDays = aiGeneration.optInt("archive_retention_days", 0),
            betaApplicationEnabled = beta.optBoolean("enabled", false),
            appleLoginEnabled = loginMethods.optBoolean("apple", true),
            smsLoginEnabled = loginMethods.optBoolean("sms", true),
            emailLoginEnabled = loginMethods.optBoolean("email", true),
            passwordLoginEnabled = loginMethods.optBoolean("password", true)
        )
    }

    suspend fun sendSmsCode(mobile: String): VerificationCodeSendResult {
        // The region is fixed to +86, and only the mobile number varies.
        return verificationCodeSendResult(
            post(
                "/api/sms/send/verify",
                JSONObject().put("region", "+86").put("mobile", mobile),
                token = null
            )
        )
    }

    suspend fun sendEmailCode(email: String): VerificationCodeSendResult {
        return verificationCodeSendResult(
            post(
                "/api/email/send/verify",
                JSONObject().put("email", email),
                token = null
            )
        )
    }

    private fun verificationCodeSendResult(response: JSONObject): VerificationCodeSendResult {
        // The message falls back to a default text when msg is absent or blank. The raw interval
        // value, of any JSON type or null, goes to normalizeVerificationCodeIntervalSeconds.
        return VerificationCodeSendResult(
            message = response.optString("msg", "验证码已发送").ifBlank { "验证码已发送" },
            intervalSeconds = normalizeVerificationCodeIntervalSeconds(
                response.optJSONObject("data")?.opt("interval_seconds")
            )
        )
    }

    suspend fun signInSms(mobile: String, code: String): AndroidUserSession {
        val payload = JSONObject()
            .put("region", "+86")
            .put("mobile", mobile)
            .put("verify_code", code)
        // No token is sent, and userFromEnvelope's default token is empty, so the session token
        // can only come from the response.
        return userFromEnvelope(post("/api/user/signin/sms", payload, token = null))
    }

    suspend fun signInEmail(email: String, code: String): AndroidUserSession {
        val payload = JSONObject()
            .put("email", email)
            .put("verify_code", code)
        return userFromEnvelope(post("/api/user/signin/email", payload, token = null))
    }

    suspend fun signInAccount(account: String, password: String): AndroidUserSession {
        val payload = JSONObject()
            .put("account", account)
            .put("password", password)
        return userFromEnvelope(post("/api/user/signin/account", payload, token = null))
    }

    suspend fun signInGoogle(payload: GoogleCredentialPayload): AndroidUserSession {
        // The Google credential fields are nested under google_info, tagged with provider google,
        // and sent without a token.
        val googleInfo = JSONObject()
            .put("id_token", payload.idToken)
            .put("", payload.id)
            .put("display_name", payload.displayName)
            .put("profile_picture_uri", payload.profilePictureUri)
            .put("phone_number", payload.phoneNumber)
            .put("provider", "google")
        val body = JSONObject().put("google_info", googleInfo)
        return userFromEnvelope(post("/api/user/signin/google", body, token = null))
    }

    suspend fun profileBanners(): List<RemoteBanner> {
        // Returns an empty list when the response has no data object. Array entries that are not
        // objects are skipped by orEmptyObjects.
        val data = dataObjectOrNull(get("/api/profile/banners", token = null)) ?: return emptyList()
        // A banner's id falls back to its title when the id value reads blank. Subtitle, image and
        // link each fall back to an alternate key (desc, cover_url, link_url) before settling on
        // an empty string.
        return data.optJSONArray("items").orEmptyObjects()
            .map { item ->
                RemoteBanner(
                    id = item.flexString("").ifBlank { item.optString("title") },
                    title = item.optString("title", "Inkako"),
                    subtitle = item.optString("subtitle", item.optString("desc", "")),
                    imageUrl = item.optString("image_url", item.optString("cover_url", "")),
                    link = item.optString("link", item.optString("link_url", ""))
                )
            }
    }

    suspend fun officialGalleries(page: Int = 1): List<RemoteGallery> {
        val payload = JSONObject().put("page", page)
        val response = post("/api/official-gallery/list", payload, token = null)
        // The list is read from data.list, or from a top-level data array when data is not an
        // object or has no list. That lets both response shapes work.
        val list = dataObjectOrNull(response)?.optJSONArray("list") ?: response.optJSONArray("data")
        // Each preview URL is the first non-blank of thumb_url, image_url and picture.url,
        // normalized by assetUrl. Entries that stay blank are dropped.
        return list.orEmptyObjects().map { item ->
            val previewUrls = item.optJSONArray("preview_images")
                .orEmptyObjects()
                .mapNotNull { preview ->
                    assetUrl(
                        firstNonBlank(
                            preview.optString("thumb_url"),
                            preview.optString("image_url"),
                            preview.optJSONObject("picture")?.optString("url").orEmpty()
                        )
                    ).takeIf { it.isNotBlank() }
                }
            // The cover tries the item's own image keys in order and ends with the first preview,
            // so a gallery with only previews still gets a cover.
            val cover = assetUrl(
                firstNonBlank(
                    item.optString("cover_url"),
                    item.optString("cover"),
                    item.optString("image_url"),
                    item.optString("thumb_url"),
                    item.optJSONObject("picture")?.optString("url").orEmpty(),
                    previewUrls.firstOrNull().orEmpty()
                )
            )
            // previewUrls appends the cover to the previews, removes blanks and duplicates, and
            // keeps at most five. For example, previews [a, b] with cover a give [a, b], and no
            // previews with cover c give [c]. imageCount defaults to the number of previews.
            RemoteGallery(
                id = item.optInt("", 0),
                title = item.optString("title", item.optString("name", "")),
                subtitle = item.optString("subtitle", item.optString("owner_name", "")),
                coverUrl = cover,
                imageCount = item.optInt("image_count", previewUrls.size),
                previewUrls = (previewUrls + cover)
                    .filter { it.isNotBlank() }
                    .distinct()
                    .take(5)
            )
        }
    }

    suspend fun officialGalleryImages(
        galleryId: Int,
        page: Int = 1,
        perPage: Int = 50
    ): RemoteGalleryImagePage {
        val payload = JSONObject()
            .put("", galleryId)
            .put("page", page)
            .put("per_page", perPage)
        // A missing data object gives an empty page with more false.
        val data = dataObjectOrNull(post("/api/official-gallery/detail", payload, token = null)) ?: JSONObject()
        // Images without a positive id or without any URL are dropped, then sorted by sort_order
        // ascending. sortedBy is stable, so equal orders keep the server's order.
        val images = data.optJSONArray("list").orEmptyObjects()
            .map { item ->
                RemoteGalleryImage(
                    id = item.optInt("", 0),
                    title = item.optString("title"),
                    subtitle = item.optString("subtitle"),
                    imageUrl = assetUrl(
                        firstNonBlank(
                            item.optString("image_url"),
                            item.optString("thumb_url"),
                            item.optString("url")
                        )
                    ),
                    sortOrder = item.optInt("sort_order", 0)
                )
            }
            .filter { it.id > 0 && it.imageUrl.isNotBlank() }
            .sortedBy { it.sortOrder }
        return RemoteGalleryImagePage(
            items = images,
            more = data.optBoolean("more", false)
        )
    }

    suspend fun myUserGalleries(
        token: String,
        page: Int = 1,
        perPage: Int = 20
    ): RemoteUserGalleryPage<RemoteUserGallery> {
        val payload = JSONObject()
            .put("page", page)
            .put("per_page", perPage)
        // Authenticated paged listing of the caller's own galleries. A missing data object gives
        // an empty page.
        val data = dataObjectOrNull(post("/api/user-galleries/my/list", payload, token)) ?: JSONObject()
        val galleries = data.optJSONArray("list").orEmptyObjects()
            .map { item ->
                val previews = item.optJSONArray("preview_images")
                    .orEmptyObjects()
                    .mapNotNull { preview ->
                        assetUrl(firstNonBlank(preview.optString("thumb_url"), preview.optString("image_url")))
                            .takeIf { it.isNotBlank() }
                    }
                // The cover falls back to the first preview when cover_url is blank. previewUrls
                // is then built the same way as for official galleries: previews plus cover,
                // deduplicated, at most five.
                val cover = assetUrl(firstNonBlank(item.optString("cover_url"), previews.firstOrNull().orEmpty()))
                // imageCount is clamped to zero or above. Galleries without a positive id are
                // filtered out after mapping.
                RemoteUserGallery(
                    id = item.optLong("", 0L),
                    title = item.optString("title").ifBlank { "" },
                    ownerName = item.optString("owner_name"),
                    coverUrl = cover,
                    imageCount = item.optInt("image_count", previews.size).coerceAtLeast(0),
                    previewUrls = (previews + cover).filter { it.isNotBlank() }.distinct().take(5),
                    updatedAt = item.optString("updated_at")
                )
            }
            .filter { it.id > 0L }
        return RemoteUserGalleryPage(
            items = galleries,
            more = data.optBoolean("more", false)
        )
    }

    suspend fun allMyUserGalleries(token: String, perPage: Int = 50): List<RemoteUserGallery> {
        // Fetches pages from 1 upward and keeps the first occurrence of each gallery id.
        // seenIds.add returns false for an id already kept, so a gallery repeated across pages is
        // counted once.
        val items = mutableListOf<RemoteUserGallery>()
        val seenIds = mutableSetOf<Long>()
        var page = 1
        var more: Boolean
        do {
            val pageResult = myUserGalleries(token = token, page = page, perPage = perPage)
            var added = 0
            pageResult.items.forEach { gallery ->
                if (seenIds.add(gallery.id)) {
                    items += gallery
                    added += 1
                }
            }
            // Whether to continue is decided by shouldContinueCloudAlbumPagination from the
            // server's more flag, the raw page size and how many galleries were new on this page.
            more = shouldContinueCloudAlbumPagination(
                remoteMore = pageResult.more,
                pageItemCount = pageResult.items.size,
                addedItemCount = added
            )
            // page is advanced before the loop condition is checked, so the cap test sees the
            // number of the next page to fetch.
            page += 1
        // Hard stop after 1000 pages in case the server keeps reporting more.
        } while (more && page <= 1000)
        return items
    }

    suspend fun userGalleryImages(
        galleryId: Long,
        token: String,
        page: Int = 1,
        perPage: Int = 30
    ): RemoteUserGalleryPage<RemoteUserGalleryImage> {
        // Unlike official galleries, the id is sent as gallery_id with the caller's token.
        val payload = JSONObject()
            .put("gallery_id", galleryId)
            .put("page", page)
            .put("per_page", perPage)
        val data = dataObjectOrNull(post("/api/user-galleries/detail", payload, token)) ?: JSONObject()
        // gallery_id falls back to the requested galleryId, and negative sizes clamp to 0. An
        // image is kept only with a positive id and at least one of imageUrl or thumbUrl.
        return RemoteUserGalleryPage(
            items = data.optJSONArray("list").orEmptyObjects()
                .map { item ->
                    RemoteUserGalleryImage(
                        id = item.optLong("", 0L),
                        galleryId = item.optLong("gallery_id", galleryId),
                        title = item.optString("title"),
                        imageUrl = assetUrl(item.optString("image_url")),
                        thumbUrl = assetUrl(item.optString("thumb_url")),
                        width = item.optInt("width", 0).coerceAtLeast(0),
                        height = item.optInt("height", 0).coerceAtLeast(0),
                        updatedAt = item.optString("updated_at")
                    )
                }
                .filter { it.id > 0L && (it.imageUrl.isNotBlank() || it.thumbUrl.isNotBlank()) },
            more = data.optBoolean("more", false)
        )
    }

    suspend fun deleteUserGalleryImage(
        galleryId: Long,
        imageId: Long,
        token: String
    ): RemoteUserGalleryDeletionResult {
        // A single id is wrapped in the image_ids array. defaultCount 1 reports one removal when
        // the server omits count.
        val payload = JSONObject()
            .put("gallery_id", galleryId)
            .put("image_ids", JSONArray().put(imageId))
        return userGalleryDeletionResult(
            response = post("/api/user-galleries/images/delete", payload, token),
            defaultCount = 1
        )
    }

    suspend fun clearUserGalleryImages(
        galleryId: Long,
        token: String
    ): RemoteUserGalleryDeletionResult {
        val payload = JSONObject().put("gallery_id", galleryId)
        // Clears every image of the gallery. With defaultCount 0, a response without count reports
        // nothing removed.
        return userGalleryDeletionResult(
            response = post("/api/user-galleries/images/clear", payload, token)
        )
    }

    suspend fun deleteUserGalleryWithResources(
        galleryId: Long,
        token: String
    ): RemoteUserGalleryDeletionResult {
        // Images are cleared before the gallery itself is deleted. If clearing throws, the delete
        // request is never sent.
        val resourceResult = clearUserGalleryImages(galleryId, token)
        val payload = JSONObject().put("gallery_id", galleryId)
        post("/api/user-galleries/delete", payload, token)
        // Returns the counts from the clearing step. The delete response is not read.
        return resourceResult
    }

    private fun userGalleryDeletionResult(
        response: JSONObject,
        defaultCount: Int = 0
    ): RemoteUserGalleryDeletionResult {
        // Counts are read from the data object, or from the top-level response when data is absent
        // or not an object.
        val data = dataObjectOrNull(response) ?: response
        // Every count is clamped to zero or above, so a server count of -3 becomes 0.
        return RemoteUserGalleryDeletionResult(
            removedCount = data.optInt("count", defaultCount).coerceAtLeast(0),
            storageDeleted = data.optInt("storage_deleted", 0).coerceAtLeast(0),
            storageFailed = data.optInt("storage_failed", 0).coerceAtLeast(0),
            storageSkipped = data.optInt("storage_skipped", 0).coerceAtLeast(0)
        )
    }

    suspend fun cardRecommendationPage(
        page: Int = 1,
        perPage: Int = 50
    ): RemoteCardPage {
        val payload = JSONObject()
            .put("page", page)
            .put("per_page", perPage)
        val response = post("/api/card-recommend/list", payload, token = null)
        val data = dataObjectOrNull(response)
        // Same list fallback as official galleries: data.list first, then a top-level data array.
        val list = data?.optJSONArray("list") ?: response.optJSONArray("data")
        // Card size defaults to 250 by 128 when the item omits width or height.
        val items = list.orEmptyObjects().map { item ->
            RemoteCard(
                id = item.optInt("", 0),
                title = item.optString("title", item.optString("name", "")),
                subtitle = item.optString("subtitle", item.optString("description", "")),
                imageUrl = assetUrl(
                    firstNonBlank(
                        item.optString("image_url"),
                        item.optString("thumb_url"),
                        item.optString("cover_url"),
                        item.optString("url"),
                        item.optJSONObject("picture")?.optString("url").orEmpty()
                    )
                ),
                width = item.optInt("width", 250),
                height = item.optInt("height", 128)
            )
        }
        // more is false when there is no data object, because comparing the null-safe read with
        // true treats null as false.
        return RemoteCardPage(
            items = items,
            more = data?.optBoolean("more", false) == true
        )
    }

    suspend fun cardRecommendations(page: Int = 1, perPage: Int = 20): List<RemoteCard> {
        // Single page of cards with a smaller default page size than cardRecommendationPage.
        return cardRecommendationPage(page, perPage).items
    }

    suspend fun allCardRecommendations(perPage: Int = 50): List<RemoteCard> {
        val cards = mutableListOf<RemoteCard>()
        // Cards are deduplicated by their recommendIdentity across all pages.
        val seen = mutableSetOf<Any>()
        var page = 1
        var more: Boolean
        do {
            val response = cardRecommendationPage(page, perPage)
            var accepted = false
            response.items.forEach { card ->
                if (seen.add(card.recommendIdentity)) {
                    cards += card
                    accepted = true
                }
            }
            // Stops when the server reports no more, when a page is empty, or when a page adds no
            // unseen card. A server that keeps repeating one page therefore ends the loop on the
            // second request. There is no page-count cap.
            more = response.more && response.items.isNotEmpty() && accepted
            page += 1
        } while (more)
        return cards
    }

    suspend fun beginnerGuides(page: Int = 1, perPage: Int = 20): RemoteBeginnerGuidePage {
        val payload = JSONObject()
            .put("page", page)
            .put("per_page", perPage)
        // Unauthenticated paged listing. Guides without a positive id are dropped, and the cover
        // is normalized while linkUrl is kept as sent.
        val data = dataObjectOrNull(post("/api/beginner-guides/list", payload, token = null)) ?: JSONObject()
        return RemoteBeginnerGuidePage(
            items = data.optJSONArray("list").orEmptyObjects()
                .map { item ->
                    RemoteBeginnerGuide(
                        id = item.optInt("", 0),
                        title = item.optString("title"),
                        subtitle = item.optString("subtitle"),
                        coverUrl = assetUrl(item.optString("cover_url")),
                        linkUrl = item.optString("link_url")
                    )
                }
                .filter { it.id > 0 },
            more = data.optBoolean("more", false)
        )
    }

    suspend fun beginnerGuideSteps(guideId: Int, page: Int = 1, perPage: Int = 50): RemoteBeginnerGuideStepPage {
        // The guide id is sent under category_id.
        val payload = JSONObject()
            .put("category_id", guideId)
            .put("page", page)
            .put("per_page", perPage)
        val data = dataObjectOrNull(post("/api/beginner-guides/detail", payload, token = null)) ?: JSONObject()
        // Image and video URLs go through assetUrl and linkUrl does not. Steps without a positive
        // id are dropped, and the rest are ordered by sort_order with ties kept in server order.
        val items = data.optJSONArray("list").orEmptyObjects()
            .map { item ->
                RemoteBeginnerGuideStep(
                    id = item.optInt("", 0),
                    title = item.optString("title"),
                    subtitle = item.optString("subtitle"),
                    imageUrl = assetUrl(item.optString("image_url")),
                    mediaType = item.optString("media_type"),
                    videoUrl = assetUrl(item.optString("video_url")),
                    linkUrl = item.optString("link_url"),
                    sortOrder = item.optInt("sort_order", 0)
                )
            }
            .filter { it.id > 0 }
            .sortedBy { it.sortOrder }
        return RemoteBeginnerGuideStepPage(
            items = items,
            more = data.optBoolean("more", false)
        )
    }

    suspend fun userMessages(token: String, page: Int = 1, pageSize: Int = 20): RemoteUserMessagePage {
        // Paging goes in the query string for this GET. A missing data object yields an empty page
        // that echoes the requested page and size.
        val payload = dataObjectOrNull(get("/api/user/messages?page=$page&page_size=$pageSize", token)) ?: JSONObject()
        // page and pageSize prefer the server's values over the requested ones. total and
        // unreadCount default to 0.
        return RemoteUserMessagePage(
            page = payload.optInt("page", page),
            pageSize = payload.optInt("page_size", pageSize),
            total = payload.optInt("total", 0),
            unreadCount = payload.optInt("unread_count", 0),
            items = payload.optJSONArray("items").orEmptyObjects()
                .map { item ->
                    RemoteUserMessage(
                        id = item.optLong("", 0),
                        messageId = item.optLong("message_id", 0),
                        category = item.optString("category"),
                        type = item.optString("type"),
                        title = item.optString("title"),
                        body = item.optString("body"),
                        deepLink = item.optString("deep_link"),
                        imageUrl = assetUrl(item.optString("image_url")),
                        readAt = item.nullableString("read_at"),
                        createdAt = item.optString("created_at")
                    )
                }
                .filter { it.id > 0L }
        )
    }

    suspend fun markUserMessageRead(token: String, id: Long) {
        // Posts an empty JSON object, so the request still carries a body and a JSON content type.
        // Success is signalled only by not throwing.
        post("/api/user/messages/$id/read", JSONObject(), token)
    }

    suspend fun markAllUserMessagesRead(token: String): Int {
        val payload = dataObjectOrNull(post("/api/user/messages/read-all", JSONObject(), token))
        // Returns the server's count of messages marked read, or 0 when there is no data object.
        return payload?.optInt("count", 0) ?: 0
    }

    suspend fun deleteAccount(token: String) {
        // Nothing is returned. A failure surfaces as the exception thrown by request.
        post("/api/user/delete", JSONObject(), token)
    }

    suspend fun scoreSummary(token: String): Int {
        val payload = dataObjectOrNull(get("/api/user/score", token)) ?: JSONObject()
        // Key presence decides the source, so a present balance of 0 wins over score. For example,
        // {balance: 0, score: 5} returns 0. balance_after is consulted only when neither key
        // exists.
        return when {
            payload.has("balance") -> payload.optInt("balance", 0)
            payload.has("score") -> payload.optInt("score", 0)
            else -> payload.optInt("balance_after", 0)
        }
    }

    suspend fun scoreLogs(token: String, page: Int = 1, pageSize: Int = 20): RemoteScoreLogPage {
        val payload = dataObjectOrNull(get("/api/user/score/logs?page=$page&page_size=$pageSize", token)) ?: JSONObject()
        val items = payload.optJSONArray("items").orEmptyObjects()
            .map { item ->
                RemoteScoreLog(
                    id = item.optLong("", 0L),
                    changeAmount = item.optInt("change_amount", 0),
                    balanceAfter = item.optInt("balance_after", 0),
                    scene = item.optString("scene"),
                    reason = item.optString("reason"),
                    remark = item.optString("remark"),
                    createdAt = item.optString("created_at")
                )
            }
        // Prefers balance, then score, then 0.
        val payloadBalance = payload.optInt("balance", payload.optInt("score", 0))
        // A payload balance of 0 is replaced by the first log's balanceAfter. For example, no
        // balance key with a first item at balance_after 120 gives 120, and no items gives 0.
        val balance = if (payloadBalance == 0) items.firstOrNull()?.balanceAfter ?: 0 else payloadBalance
        // permanentBalance falls back to the payload value, not to the derived balance. total
        // defaults to the number of parsed items.
        return RemoteScoreLogPage(
            balance = balance,
            permanentBalance = payload.optInt("permanent_balance", payloadBalance),
            packageBalance = payload.optInt("package_balance", 0),
            page = payload.optInt("page", page),
            pageSize = payload.optInt("page_size", pageSize),
            total = payload.optInt("total", items.size),
            items = items
        )
    }

    suspend fun taskCenter(token: String): RemoteTaskCenter {
        val payload = dataObjectOrNull(get("/api/user/tasks", token)) ?: JSONObject()
        // A missing checkin section reads as no streak, not claimed today and a zero reward.
        val checkin = payload.optJSONObject("checkin") ?: JSONObject()
        // Grouped tasks and the top-level task list are parsed independently through toTaskItems,
        // so a task can appear in both.
        return RemoteTaskCenter(
            balance = payload.optInt("balance", payload.optInt("score", 0)),
            streakCount = checkin.optInt("streak_count", 0),
            claimedToday = checkin.optBoolean("claimed_today", false),
            checkinReward = checkin.optInt("reward_score", 0),
            groups = payload.optJSONArray("groups").orEmptyObjects().map { group ->
                RemoteTaskGroup(
                    key = group.optString("key"),
                    title = group.optString("title"),
                    items = group.optJSONArray("items").toTaskItems()
                )
            },
            items = payload.optJSONArray("items").toTaskItems()
        )
    }

    suspend fun claimTask(token: String, code: String): RemoteTaskClaim {
        val body = JSONObject().put("source", "android")
        // The task code is trimmed and placed in the path. A missing data object gives zero for
        // all claim amounts.
        val data = dataObjectOrNull(post("/api/user/tasks/${code.trim()}/claim", body, token)) ?: JSONObject()
        return RemoteTaskClaim(
            balanceAfter = data.optInt("balance_after", 0),
            scoreAmount = data.optInt("score_amount", 0),
            bonusScore = data.optInt("bonus_score", 0)
        )
    }

    suspend fun matchDeviceStyle(device: AndroidNfcDevice, userId: Long): RemoteDeviceStyle? {
        val payload = toStyleMatchPayload(device, userId)
        // Unauthenticated match. Returns null when the response has no data object.
        val data = dataObjectOrNull(post("/api/device/style", payload, token = null)) ?: return null
        // The style may be nested under style or be the data object itself.
        val style = data.optJSONObject("style") ?: data
        return toRemoteDeviceStyle(style)
    }

    suspend fun matchBluetoothDeviceStyle(
        device: BluetoothNdbDevice,
        telemetry: BluetoothDeviceTelemetry,
        userId: Long
    ): RemoteDeviceStyle? {
        val payload = toStyleMatchPayload(device, telemetry, userId)
        // Same response handling as the NFC match; only the payload builder differs.
        val data = dataObjectOrNull(post("/api/device/style", payload, token = null)) ?: return null
        val style = data.optJSONObject("style") ?: data
        return toRemoteDeviceStyle(style)
    }

    suspend fun submitFeedback(content: String, contact: String, token: String): String {
        val payload = JSONObject()
            .put("content", content)
            .put("contact", contact)
        // Returns the server's msg, or a default thank-you text when msg is absent.
        return post("/api/feedback", payload, token).optString("msg", "感谢你的反馈，我们会尽快查看。")
    }


    suspend fun checkBleFirmwareUpdate(request: BluetoothFirmwareCheckRequest): BluetoothFirmwareCheckResult {
        Log.d(
            "InkakoBle",
            "Firmware OTA check started model=${request.model} target=${request.targetModel} " +
                "size=${request.screenPixelWidth}${request.screenPixelHeight} colors=${request.colorCount} current=${request.firmwareVersion}"
        )
        // id, model and transportType are always sent.
        val payload = JSONObject()
            .put("", request.id)
            .put("model", request.model)
            .put("transportType", request.transportType)
        // The remaining fields are added only when non-null, so absent device details are left out
        // of the payload.
        request.name?.let { payload.put("name", it) }
        request.serialNumber?.let { payload.put("serialNumber", it) }
        request.stableDeviceId?.let { payload.put("stableDeviceId", it) }
        request.hardwareModel?.let { payload.put("hardwareModel", it) }
        request.targetModel?.let { payload.put("targetModel", it) }
        request.screenPixelWidth?.let { payload.put("screenPixelWidth", it) }
        request.screenPixelHeight?.let { payload.put("screenPixelHeight", it) }
        request.colorCount?.let { payload.put("colorCount", it) }
        request.firmwareVersion?.let { payload.put("firmwareVersion", it) }
        request.softwareVersion?.let { payload.put("softwareVersion", it) }
        request.hardwareRevision?.let { payload.put("hardwareRevision", it) }
        request.manufacturerName?.let { payload.put("manufacturerName", it) }

        val response = post("/api/firmware/check", payload, token = null)
        // A response without a data object is treated as an error, with the server's msg or a
        // default text as the message.
        val data = dataObjectOrNull(response)
            ?: throw IllegalStateException(response.optString("msg", "固件版本数据为空"))
        val firmwareJson = data.optJSONObject("firmware")
        // firmware is null when the response has no firmware object. Nullable fields use
        // nullableString or nullableInt, so missing or JSON-null values stay null instead of
        // becoming defaults, and fileUrl is made absolute.
        val result = BluetoothFirmwareCheckResult(
            updateAvailable = data.optBoolean("update_available", false),
            currentVersion = data.nullableString("current_version"),
            currentVersionCode = data.nullableInt("current_version_code"),
            firmware = firmwareJson?.let {
                BluetoothFirmwareRemoteInfo(
                    id = it.optInt("", 0),
                    targetModel = it.nullableString("target_model"),
                    hardwareRevision = it.nullableString("hardware_revision"),
                    transportType = it.nullableString("transport_type"),
                    screenPixelWidth = it.nullableInt("screen_pixel_width"),
                    screenPixelHeight = it.nullableInt("screen_pixel_height"),
                    colorCount = it.nullableInt("color_count"),
                    version = it.optString("version"),
                    versionCode = it.nullableInt("version_code"),
                    fileUrl = assetUrl(it.optString("file_url")),
                    fileSize = it.nullableLong("file_size"),
                    checksum = it.nullableString("checksum"),
                    releaseNotes = it.nullableString("release_notes"),
                    forceUpdate = it.optBoolean("force_update", false)
                )
            }
        )
        Log.d(
            "InkakoBle",
            "Firmware OTA check result updateAvailable=${result.updateAvailable} firmwareId=${result.firmware?.id} " +
                "version=${result.firmware?.version} package=${result.firmware?.packageExtension}"
        )
        return result
    }

    suspend fun downloadBleFirmwarePackage(firmware: BluetoothFirmwareRemoteInfo): Uri {
        // The package download runs on the IO dispatcher. The work and the returned Uri come from
        // downloadBleFirmwarePackageBody.
        return withContext(Dispatchers.IO) {
            downloadBleFirmwarePackageBody(
                firmware = firmware
            )
        }
    }

    suspend fun reportBleFirmwareUpdateResult(
        request: BluetoothFirmwareCheckRequest,
        firmware: BluetoothFirmwareRemoteInfo,
        userId: String?,
        status: String,
        stage: String?,
        progress: Int,
        durationMs: Long?,
        errorMessage: String?
    ) {
        // Success is matched case-insensitively, and status is sent lowercased.
        val isSuccess = status.equals("success", ignoreCase = true)
        // On success, firmwareVersion reports the new version; otherwise it repeats the version
        // the device had. progress is clamped to 0..100, so 130 is sent as 100 and -5 as 0. In
        // org.json, putting a null value removes the key, so null stage, durationMs or
        // errorMessage are omitted.
        val payload = JSONObject()
            .put("", request.id)
            .put("model", request.model)
            .put("transportType", request.transportType)
            .put("firmwareId", firmware.id)
            .put("oldVersion", request.firmwareVersion)
            .put("newVersion", firmware.version)
            .put("newVersionCode", firmware.versionCode)
            .put("firmwareVersion", if (isSuccess) firmware.version else request.firmwareVersion)
            .put("status", status.lowercase())
            .put("stage", stage)
            .put("progress", progress.coerceIn(0, 100))
            .put("durationMs", durationMs)
            .put("errorMessage", errorMessage)
            .put("osVersion", Build.VERSION.RELEASE)
            .put("success", isSuccess)
        request.name?.let { payload.put("name", it) }
        request.serialNumber?.let { payload.put("serialNumber", it) }
        request.stableDeviceId?.let { payload.put("stableDeviceId", it) }
        request.hardwareModel?.let { payload.put("hardwareModel", it) }
        request.targetModel?.let { payload.put("targetModel", it) }
        request.screenPixelWidth?.let { payload.put("screenPixelWidth", it) }
        request.screenPixelHeight?.let { payload.put("screenPixelHeight", it) }
        request.colorCount?.let { payload.put("colorCount", it) }
        request.softwareVersion?.let { payload.put("softwareVersion", it) }
        request.hardwareRevision?.let { payload.put("hardwareRevision", it) }
        request.manufacturerName?.let { payload.put("manufacturerName", it) }
        // The user id is optional, and the report is sent without a token.
        userId?.let { payload.put("userId", it) }
        post("/api/firmware/update-result", payload, token = null)
        Log.d(
            "InkakoBle",
            "Firmware OTA result reported firmwareId=${firmware.id} status=${status.lowercase()} " +
                "stage=$stage progress=${progress.coerceIn(0, 100)}"
        )
    }

    fun verifyFirmwareChecksumIfRecognized(file: File, checksum: String?) {
        // Normalizes the checksum: trimmed, lowercased, anything up to the first colon removed,
        // then only hex digits kept. For example, " SHA256:ABCD… " becomes "abcd…". A value
        // without a colon is kept whole, and a null checksum becomes empty and is skipped.
        val expected = checksum
            ?.trim()
            ?.lowercase(Locale.ROOT)
            ?.substringAfter(':')
            ?.filter { it in '0'..'9' || it in 'a'..'f' }
            .orEmpty()
        // Only 32- or 64-digit hex checksums are verified; anything else is skipped.
        val algorithm = when (expected.length) {
            32 -> ""
            64 -> "SHA-256"
            else -> return
        }
        // The file is read in 16 KiB chunks and fed to the digest. The stream is closed by use
        // even when reading throws.
        val digest = MessageDigest.getInstance(algorithm)
        FileInputStream(file).buffered().use { input ->
            val buffer = ByteArray(16384)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read > 0) digest.update(buffer, 0, read)
            }
        }
        // Each digest byte is masked with 0xff to get 0..255 before being formatted, then the
        // parts are joined and compared with the normalized expected string.
        val actual = digest.digest().joinToString("") { "".format(it.toInt() and 0xff) }
        // Throws IllegalStateException on mismatch. Returning normally means the file matched or
        // the checksum form was not recognized.
        if (actual != expected) {
            throw IllegalStateException("固件校验和不匹配（$algorithm")
        }
    }


    suspend fun loadBitmap(url: String, maximumEdge: Int = RemoteImageCache.DEFAULT_DECODE_EDGE): Bitmap? {
        return withContext(Dispatchers.IO) {
            // Relative URLs are made absolute first. A blank URL returns null without touching the
            // cache.
            val normalizedUrl = assetUrl(url)
            if (normalizedUrl.isBlank()) {
                null
            } else {
                // Decoding and caching are left to RemoteImageCache, with maximumEdge passed
                // through.
                RemoteImageCache.load(appContext, normalizedUrl, maximumEdge)
            }
        }
    }

    private suspend fun get(path: String, token: String?): JSONObject {
        return request(method = "GET", path = path, body = null, token = token)
    }

    private suspend fun post(path: String, body: JSONObject, token: String?): JSONObject {
        return request(method = "POST", path = path, body = body, token = token)
    }

    private fun assetUrl(value: String): String {
        val trimmed = value.trim()
        // Blank input stays empty, so callers can test isNotBlank to drop missing images.
        if (trimmed.isBlank()) return ""
        // URLs with an http, https, content or file scheme are returned trimmed but otherwise
        // unchanged.
        if (
            trimmed.startsWith("http://") ||
            trimmed.startsWith("https://") ||
            trimmed.startsWith("content://") ||
            trimmed.startsWith("file://")
        ) {
            return trimmed
        }
        val root = rootUrl.trimEnd('/')
        // Joins with exactly one slash whether or not the path has a leading one. For example,
        // root "R/" with "img/a.png" or with "/img/a.png" gives "R/img/a.png".
        return if (trimmed.startsWith("/")) "$root$trimmed" else "$root/$trimmed"
    }

    private fun toStyleMatchPayload(device: AndroidNfcDevice, userId: Long): JSONObject {
        val nfcPayload = JSONObject()
        // Extended NFC entries are copied first, so the explicit fields below overwrite any entry
        // with the same key.
        device.extendedNfc.forEach { (key, value) -> nfcPayload.put(key, value) }
        // Style block data is passed through normalizeHex here and again in the top-level
        // styleBlockData field.
        device.styleBlockData?.let { nfcPayload.put("style_block_data", normalizeHex(it)) }
        device.preflightCheckResponse?.let { nfcPayload.put("preflight_check_response", it) }
        device.preflightCheckStatus?.let { nfcPayload.put("preflight_check_status", it) }
        device.styleBlockStatus?.let { nfcPayload.put("style_block_status", it) }
        device.styleBlockError?.let { nfcPayload.put("style_block_error", it) }
        device.nfcCombineType?.let { nfcPayload.put("combine_type", it) }
        // Optional numeric and boolean attributes are sent as strings and omitted when null.
        device.imageAlgo?.let { nfcPayload.put("image_algo", it.toString()) }
        device.checkPin?.let { nfcPayload.put("check_pin", it.toString()) }
        device.isZhiHuiXin?.let { nfcPayload.put("", it.toString()) }
        val tlvPayload = JSONObject()
        device.tlvFields.forEach { (key, value) -> tlvPayload.put(key, value) }
        val extendedFields = JSONObject()
            .put("nfc", nfcPayload)
            .put("", tlvPayload)
        // colorCount is derived from the device's color support code through nfcColorCount.
        val hardwareColorCount = nfcColorCount(device.colorSupportCode)

        // A non-positive userId is sent as 0. serialNumber and stableDeviceId fall back to the
        // device id. firmwareVersion falls back to versionCode as text when the version is blank.
        return JSONObject()
            .put("userId", userId.takeIf { it > 0L } ?: 0L)
            .put("", device.id)
            .put("name", device.name)
            .put("serialNumber", device.serialNumber ?: device.id)
            .put("stableDeviceId", device.serialNumber ?: device.id)
            .put("model", device.model)
            .put("hardwareModel", device.model)
            .put("targetModel", device.model)
            .put("screenWidth", device.screenWidth)
            .put("screenHeight", device.screenHeight)
            .put("screenPixelWidth", device.screenWidth)
            .put("screenPixelHeight", device.screenHeight)
            .put("colorCount", hardwareColorCount)
            .put("firmwareVersion", device.firmwareVersion.orEmpty().ifBlank { device.versionCode?.toString().orEmpty() })
            .put("transportType", "nfc")
            .put("manufacturerName", device.manufacturerName)
            .put("manufacturerCode", device.manufacturerCode)
            .put("styleBlockData", device.styleBlockData?.let { normalizeHex(it) }.orEmpty())
            .put("extendedFields", extendedFields)
    }

    private fun toStyleMatchPayload(
        device: BluetoothNdbDevice,
        telemetry: BluetoothDeviceTelemetry,
        userId: Long
    ): JSONObject {
        val profile = device.profile
        val model = profile.modelName
        // Screen size and color count come from the device profile, and identity fields fall back
        // to the Bluetooth address. hardwareModel falls back to the profile's model name.
        return JSONObject()
            .put("userId", userId.takeIf { it > 0L } ?: 0L)
            .put("", device.address)
            .put("name", device.name)
            .put("serialNumber", telemetry.serialNumber ?: device.address)
            .put("stableDeviceId", device.stableApplicationIdentity ?: device.address)
            .put("model", model)
            .put("hardwareModel", telemetry.hardwareModel ?: model)
            .put("targetModel", model)
            .put("screenWidth", profile.width)
            .put("screenHeight", profile.height)
            .put("screenPixelWidth", profile.width)
            .put("screenPixelHeight", profile.height)
            .put("colorCount", profile.colorMode.colorCount)
            .put("firmwareVersion", telemetry.firmwareVersion.orEmpty())
            .put("transportType", "ble")
            .put("manufacturerName", telemetry.manufacturerName)
    }

    private fun toRemoteDeviceStyle(data: JSONObject): RemoteDeviceStyle? {
        // An empty object means no style matched, so null is returned.
        if (data.length() == 0) return null
        // The nested model is parsed first so the style's layout fields can fall back to it.
        val model = data.optJSONObject("model")?.let {
            RemoteDevicePanelModel(
                id = it.optInt("", 0),
                model = it.optString("model"),
                hardwareModel = it.optString("hardware_model"),
                width = it.optInt("width", 0),
                height = it.optInt("height", 0),
                screenX = it.optInt("screen_x", 0),
                screenY = it.optInt("screen_y", 0),
                screenWidth = it.optInt("screen_width", 0),
                screenHeight = it.optInt("screen_height", 0),
                screenPixelWidth = it.nullableInt("screen_pixel_width"),
                screenPixelHeight = it.nullableInt("screen_pixel_height"),
                colorCount = it.optInt("color_count", 0),
                sendRotationDegrees = it.nullableInt("send_rotation_degrees")
            )
        }
        // Each layout field prefers the style's own value, then the model's, then 0. For example,
        // a style without width whose model has width 800 gets 800. Rotation prefers the style's
        // value and otherwise uses the model's, which may be null.
        return RemoteDeviceStyle(
            id = data.optInt("", 0),
            blockData = data.optString("block_data"),
            modelId = data.optInt("model_id", 0),
            name = data.optString("name"),
            src = assetUrl(data.optString("src")),
            thumb = assetUrl(data.optString("thumb")),
            width = data.optInt("width", model?.width ?: 0),
            height = data.optInt("height", model?.height ?: 0),
            screenX = data.optInt("screen_x", model?.screenX ?: 0),
            screenY = data.optInt("screen_y", model?.screenY ?: 0),
            screenWidth = data.optInt("screen_width", model?.screenWidth ?: 0),
            screenHeight = data.optInt("screen_height", model?.screenHeight ?: 0),
            sendRotationDegrees = data.nullableInt("send_rotation_degrees") ?: model?.sendRotationDegrees,
            model = model,
            screenPixelWidth = data.nullableInt("screen_pixel_width"),
            screenPixelHeight = data.nullableInt("screen_pixel_height"),
            colorMapping = data.nullableString("color_mapping")
        )
    }

    private suspend fun request(method: String, path: String, body: JSONObject?, token: String?): JSONObject {
        return withContext(Dispatchers.IO) {
            // The URL is the trimmed root with the path appended, so every path passed in must
            // start with a slash.
            val connection = (URL("${rootUrl.trimEnd('/')}$path").openConnection() as HttpURLConnection).apply {
                requestMethod = method
                // Connect and read timeouts are both 12 seconds.
                connectTimeout = 12_000
                readTimeout = 12_000
                setRequestProperty("Accept", "application/json")
                // The same language tag is sent under three header names.
                setRequestProperty("X-App-Language", InkakoLanguageRuntime.current.apiTag)
                setRequestProperty("X-Language", InkakoLanguageRuntime.current.apiTag)
                setRequestProperty("Accept-Language", InkakoLanguageRuntime.current.apiTag)
                // Authorization is added only for a non-blank token, so null and blank both mean
                // an anonymous request.
                if (!token.isNullOrBlank()) {
                    setRequestProperty("Authorization", "Bearer $token")
                }
                if (body != null) {
                    doOutput = true
                    // Headers must be set before outputStream is opened, because opening it
                    // connects and later header changes are rejected.
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
            }
            val code = connection.responseCode
            // Non-2xx responses are read from errorStream, which may be null. Missing or blank
            // text becomes an empty envelope.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
            // A non-empty body that is not a JSON object makes JSONObject throw JSONException.
            val envelope = if (text.isBlank()) JSONObject() else JSONObject(text)
            // Without a code field, the envelope code mirrors the HTTP result, so a 2xx response
            // counts as 200. For example, HTTP 200 with {"code": 401} still throws.
            val envelopeCode = envelope.optInt("code", if (code in 200..299) 200 else code)
            if (code !in 200..299 || envelopeCode !in 200..299) {
                // The error message is the server's msg when present, otherwise the HTTP and
                // envelope codes.
                throw IllegalStateException(envelope.optString("msg", "$code/$envelopeCode)"))
            }
            envelope
        }
    }

    /** Reads the signed-in user from `data` (or `data.user`); the token falls back to [token]. */
    fun userFromEnvelope(response: JSONObject, token: String = ""): AndroidUserSession {
        val data = dataObjectOrNull(response) ?: JSONObject()
        val user = data.optJSONObject("user") ?: data
        // Token precedence is data.token, then user.token, then the argument. id is 0 when absent.
        // account tries account, then mobile, then email, so a user with only an email gets it as
        // the account.
        return AndroidUserSession(
            token = firstNonBlank(data.optString("token"), user.optString("token"), token),
            id = user.optLong("id", 0L),
            nickname = firstNonBlank(user.optString("nickname"), user.optString("username")),
            account = firstNonBlank(user.optString("account"), user.optString("mobile"), user.optString("email")),
            avatar = assetUrl(firstNonBlank(user.optString("avatar"), user.optString("avatar_url"))),
            score = user.optInt("score", 0)
        )
    }

    /**
     * Returns data only when it is a JSON object. An array or a missing key gives null.
     */
    private fun dataObjectOrNull(response: JSONObject): JSONObject? = response.optJSONObject("data")

    private fun JSONArray?.orEmptyObjects(): List<JSONObject> {
        if (this == null) return emptyList()
        // A null array gives an empty list, and elements that are not objects are skipped.
        return (0 until length()).mapNotNull { optJSONObject(it) }
    }

    private fun JSONArray?.toTaskItems(): List<RemoteTaskItem> {
        // Shared by grouped and top-level tasks. A missing array gives no tasks, and absent counts
        // and flags default to 0 or false.
        return orEmptyObjects().map { item ->
            RemoteTaskItem(
                id = item.optLong("id", 0L),
                code = item.optString("code"),
                title = item.optString("title"),
                subtitle = item.optString("subtitle"),
                taskType = item.optString("task_type"),
                rewardScore = item.optInt("reward_score", 0),
                currentCount = item.optInt("current_count", 0),
                targetCount = item.optInt("target_count", 0),
                status = item.optString("status"),
                canClaim = item.optBoolean("can_claim", false),
                claimed = item.optBoolean("claimed", false)
            )
        }
    }

    /**
     * Returns the first non-blank argument, or an empty string when all are blank. For example,
     * ("", " ", "a") gives "a".
     */
    private fun firstNonBlank(vararg values: String): String = values.firstOrNull { it.isNotBlank() }.orEmpty()

    /** The value as text, numbers included; missing or null gives "". */
    private fun JSONObject.flexString(key: String): String {
        val value = opt(key)
        return if (value == null || value == JSONObject.NULL) "" else value.toString().trim()
    }

    /**
     * Null when the key is missing or JSON null. Otherwise optString returns the value as text, so
     * numbers also come back as strings.
     */
    private fun JSONObject.nullableString(key: String): String? = if (isNull(key)) null else optString(key)

    /**
     * Accepts numbers, truncating fractions so 2.9 becomes 2, and numeric strings with surrounding
     * whitespace. Other strings, booleans, JSON null and missing keys give null.
     */
    private fun JSONObject.nullableInt(key: String): Int? = when (val value = opt(key)) {
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull()
        else -> null
    }

    /**
     * Same rules as nullableInt, but widened to Long for values such as file sizes.
     */
    private fun JSONObject.nullableLong(key: String): Long? = when (val value = opt(key)) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull()
        else -> null
    }

}
