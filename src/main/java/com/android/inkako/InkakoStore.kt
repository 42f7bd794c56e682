/*
 * Keeps the app's local state in one private SharedPreferences file: the signed-in user session,
 * favorite cards, a capped list of NFC devices with a pointer to the current one, and developer
 * settings. Lists are stored as JSON array strings. Each list change reads the whole stored list,
 * builds a new list in memory and writes the full string back with apply(). Canvas favorites also
 * own PNG files in a private directory under filesDir, and their cards hold file URIs to those
 * PNGs. Reads drop canvas cards whose file is gone, and writes delete the files of canvas cards
 * that leave the list.
 */
package com.android.inkako

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Each public method reads or writes preferences directly, with no in-memory cache, so two
 * instances over the same context see the same data. Favorite and device writes overwrite the
 * whole stored list with the list they just built.
 */
internal class InkakoStore(context: Context) {
    /**
     * Only the application context is kept, and it is used solely to locate filesDir for canvas
     * PNGs.
     */
    private val appContext = context.applicationContext
    private val prefs = context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
    /**
     * True only when the running package name equals MoteePackageName; it enables the root-URL
     * rewrite in readDeveloperSettings.
     */
    private val isMoteeBuild = context.packageName == MoteePackageName
    /**
     * Marks that the one-time hiding of profile entries has run; once it is true,
     * readDeveloperSettings stops forcing those entries off.
     */
    private val profileEntryDefaultsHiddenKey = "developer.profileEntryDefaultsHidden.v1"

    /**
     * Missing keys give empty strings, id 0 and score 0, so a cleared or never-saved session reads
     * back as an all-empty session rather than null.
     */
    fun readSession(): AndroidUserSession =
        AndroidUserSession(
            token = prefs.getString("session.token", null).orEmpty(),
            id = prefs.getLong("session.user.id", 0L),
            nickname = prefs.getString("session.user.nickname", "").orEmpty(),
            account = prefs.getString("session.user.account", "").orEmpty(),
            avatar = prefs.getString("session.user.avatar", "").orEmpty(),
            score = prefs.getInt("session.user.score", 0)
        )

    /**
     * All six fields go into one editor, so they are committed together; apply() updates the
     * in-memory preferences at once and writes to disk in the background.
     */
    fun saveSession(session: AndroidUserSession) {
        prefs.edit()
            .putString("session.token", session.token)
            .putLong("session.user.id", session.id)
            .putString("session.user.nickname", session.nickname)
            .putString("session.user.account", session.account)
            .putString("session.user.avatar", session.avatar)
            .putInt("session.user.score", session.score)
            .apply()
    }

    /**
     * Removes exactly the keys saveSession writes, so a following readSession returns the empty
     * defaults.
     */
    fun clearSession() {
        prefs.edit()
            .remove("session.token")
            .remove("session.user.id")
            .remove("session.user.nickname")
            .remove("session.user.account")
            .remove("session.user.avatar")
            .remove("session.user.score")
            .apply()
    }

    /**
     * Stored data that is not a valid JSON array makes runCatching return an empty list instead of
     * throwing.
     */
    fun readFavoriteCards(): List<RemoteCard> {
        val raw = prefs.getString("favorites.remoteCards", "[]").orEmpty()
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                val title = item.optString("title").trim()
                // A card with a blank title after trimming is treated as unusable and left out.
                if (title.isBlank()) return@mapNotNull null
                RemoteCard(
                    id = item.optInt("id", 0),
                    title = title,
                    subtitle = item.optString("subtitle"),
                    imageUrl = item.optString("imageUrl"),
                    width = item.optInt("width", 250),
                    height = item.optInt("height", 128),
                    localKey = item.optString("localKey")
                )
            }.distinctBy { it.favoriteKey }.filter(::isAvailableFavoriteCard)
        }.getOrDefault(emptyList())
    }

    /**
     * Returns true when the card was added and false when it was removed, so callers can update
     * their favorite state from the result.
     */
    fun toggleFavoriteCard(card: RemoteCard): Boolean {
        val cards = readFavoriteCards()
        val exists = cards.any { it.favoriteKey == card.favoriteKey }
        val next = if (exists) {
            // On removal the stored copy of the card is passed, not the argument, so the file URI
            // that is deleted is the one that was saved.
            cards.firstOrNull { it.favoriteKey == card.favoriteKey }?.let(::deleteManagedCanvasFavorite)
            cards.filterNot { it.favoriteKey == card.favoriteKey }
        } else {
            (listOf(card) + cards.filterNot { it.favoriteKey == card.favoriteKey }).take(100)
        }
        saveFavoriteCards(next)
        return !exists
    }

    /**
     * Writes the bitmap as a PNG and adds or replaces the canvas favorite for projectId. It throws
     * before any preference change on a blank id, an empty bitmap, a missing directory that cannot
     * be created, or an encode or move failure. So a failed call leaves the stored favorites as
     * they were.
     */
    fun addCanvasFavorite(projectId: String, title: String, bitmap: Bitmap) {
        val id = projectId.takeIf(String::isNotBlank) ?: throw IllegalArgumentException("画布项目标识为空")
        if (bitmap.width <= 0 || bitmap.height <= 0) throw IllegalArgumentException("画布图片无效")
        val directory = canvasFavoriteDirectory()
        if (!directory.exists() && !directory.mkdirs()) throw IOException("无法创建收藏图片目录")
        // The SHA-256 of the project id, as 64 lowercase hex digits, puts the project into the
        // file name without using the raw id as a path part.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(id.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // The random UUID gives each save its own file name, so a new save never overwrites the
        // file an older card still points to. The old files are removed below.
        val destination = File(directory, "canvas-$digest-${UUID.randomUUID()}.png")
        // The PNG is written to a temporary file first and then moved into place.
        val temporary = File.createTempFile("canvas-favorite-", ".png", directory)
        try {
            // use closes the stream even when compress fails, and the exception then reaches the
            // finally block that removes the temporary file.
            temporary.outputStream().buffered().use { output ->
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    throw IllegalStateException("画布 PNG 编码失败")
                }
            }
            try {
                // The first attempt asks for an atomic rename. The fallback runs only when the
                // file system cannot do that, and it still replaces any existing destination.
                Files.move(
                    temporary.toPath(),
                    destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
                )
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(
                    temporary.toPath(),
                    destination.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
                )
            }
        } finally {
            // After a successful move the temporary path no longer exists, so this delete does
            // nothing. After a failure it removes the partial file.
            temporary.delete()
        }
        // The key is CanvasFavoritePrefix plus the raw project id, so every save of the same
        // project maps to one favorite entry.
        val localKey = "$CanvasFavoritePrefix$id"
        val card = RemoteCard(
            id = 0,
            title = title.ifBlank { "画布作品" },
            subtitle = "画布作品",
            imageUrl = Uri.fromFile(destination).toString(),
            width = bitmap.width,
            height = bitmap.height,
            localKey = localKey
        )
        val existing = readFavoriteCards()
        // Earlier entries for this project are removed and the new card goes first, again capped
        // at 100.
        val next = (listOf(card) + existing.filterNot { it.localKey == localKey }).take(100)
        // Each older entry for this project points at an older PNG, because every save makes a new
        // file name, so those files are deleted here.
        existing
            .filter { it.localKey == localKey && it.imageUrl != card.imageUrl }
            .forEach(::deleteManagedCanvasFavorite)
        // Deletes the files of entries that the 100-entry cap pushed out of the new list.
        // deleteManagedCanvasFavorite ignores non-canvas cards, so remote favorites lose nothing
        // but their list slot.
        existing
            .filter { old -> next.none { retained -> retained.favoriteKey == old.favoriteKey } }
            .forEach(::deleteManagedCanvasFavorite)
        // Preferences are written only after the cleanup, so the stored list never points at a
        // file this call has not finished writing.
        saveFavoriteCards(next)
    }

    /**
     * Writes the same seven fields readFavoriteCards reads, in the given order, replacing the
     * whole stored array.
     */
    private fun saveFavoriteCards(cards: List<RemoteCard>) {
        val array = JSONArray()
        cards.forEach { card ->
            array.put(
                JSONObject()
                    .put("id", card.id)
                    .put("title", card.title)
                    .put("subtitle", card.subtitle)
                    .put("imageUrl", card.imageUrl)
                    .put("width", card.width)
                    .put("height", card.height)
                    .put("localKey", card.localKey)
            )
        }
        prefs.edit().putString("favorites.remoteCards", array.toString()).apply()
    }

    /**
     * A fixed subdirectory of the app's private filesDir; the availability check and the deletion
     * both compare file paths against it.
     */
    private fun canvasFavoriteDirectory(): File =
        File(appContext.filesDir, CanvasFavoriteDirectoryName)

    /**
     * Cards without the canvas prefix are always kept, because their images are not managed here.
     */
    private fun isAvailableFavoriteCard(card: RemoteCard): Boolean {
        if (!card.localKey.startsWith(CanvasFavoritePrefix)) return true
        val uri = Uri.parse(card.imageUrl)
        // Only file URIs can point into the managed directory, so any other scheme marks the
        // canvas card as unavailable.
        if (!uri.scheme.equals(ContentResolver.SCHEME_FILE, true)) return false
        val path = uri.path ?: return false
        return runCatching {
            // Canonical paths resolve "..", so a path that leaves the directory fails the parent
            // check. The file must sit directly in the canvas directory, not in a subfolder, and
            // must not be empty. Any I/O error counts as unavailable.
            val candidate = File(path).canonicalFile
            val parent = canvasFavoriteDirectory().canonicalFile
            candidate.parentFile == parent && candidate.isFile && candidate.length() > 0L
        }.getOrDefault(false)
    }

    /**
     * Deletes a canvas favorite's PNG only when its URI resolves directly inside the canvas
     * directory. Any other card or path is ignored.
     */
    private fun deleteManagedCanvasFavorite(card: RemoteCard) {
        if (!card.localKey.startsWith(CanvasFavoritePrefix)) return
        val uri = Uri.parse(card.imageUrl)
        if (!uri.scheme.equals(ContentResolver.SCHEME_FILE, true)) return
        val path = uri.path ?: return
        // Errors and the result of delete are ignored, so a missing or locked file does not stop
        // the list update that follows.
        runCatching {
            val file = File(path).canonicalFile
            val parent = canvasFavoriteDirectory().canonicalFile
            if (file.parentFile == parent) file.delete()
        }
    }

    /**
     * Bad JSON gives an empty list; non-object entries are skipped. Missing fields get the
     * defaults in toAndroidNfcDevice.
     */
    fun readNfcDevices(): List<AndroidNfcDevice> {
        val raw = prefs.getString(NfcDevicesKey, "[]").orEmpty()
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { index ->
                array.optJSONObject(index)?.toAndroidNfcDevice()
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Returns null when no current device is set, when the pointer was cleared, or when it names a
     * device that is no longer stored.
     */
    fun readCurrentNfcDevice(): AndroidNfcDevice? {
        val devices = readNfcDevices()
        // An absent key means no choice has ever been stored, so the first stored device, the
        // newest after saveNfcDevice's sort, becomes current and is saved.
        if (!prefs.contains(CurrentNfcDeviceIdKey)) {
            return devices.firstOrNull()?.also {
                prefs.edit().putString(CurrentNfcDeviceIdKey, it.id).apply()
            }
        }
        // A present but blank id means the choice was cleared on purpose, so null is returned and
        // no device is picked again.
        val currentId = prefs.getString(CurrentNfcDeviceIdKey, "").orEmpty()
        return if (currentId.isBlank()) null else devices.firstOrNull { it.id == currentId }
    }

    fun saveNfcDevice(device: AndroidNfcDevice, selectAsCurrent: Boolean = false) {
        // A device with the same id is replaced. The list is sorted newest first by
        // discoveredAtMillis and capped at MaxNfcDevices. With 12 newer devices already stored, a
        // device with an older timestamp is not kept.
        val next = (listOf(device) + readNfcDevices().filterNot { it.id == device.id })
            .sortedByDescending { it.discoveredAtMillis }
            .take(MaxNfcDevices)
        val array = JSONArray()
        next.forEach { array.put(it.toJson()) }
        prefs.edit()
            .putString(NfcDevicesKey, array.toString())
            .apply {
                if (selectAsCurrent) putString(CurrentNfcDeviceIdKey, device.id)
            }
            .apply()
    }

    /**
     * Deleting an id that is not stored still rewrites the list unchanged.
     */
    fun deleteNfcDevice(deviceId: String) {
        val next = readNfcDevices().filterNot { it.id == deviceId }
        val array = JSONArray()
        next.forEach { array.put(it.toJson()) }
        val editor = prefs.edit().putString(NfcDevicesKey, array.toString())
        if (prefs.getString(CurrentNfcDeviceIdKey, "").orEmpty() == deviceId) {
            // The pointer is set to an empty string, not removed, so readCurrentNfcDevice returns
            // null instead of picking the first remaining device.
            editor.putString(CurrentNfcDeviceIdKey, "")
        }
        editor.apply()
    }

    fun clearCurrentNfcDevice() {
        // Stores an empty id rather than removing the key, for the same reason as in
        // deleteNfcDevice.
        prefs.edit().putString(CurrentNfcDeviceIdKey, "").apply()
    }

    fun readDeveloperSettings(): DeveloperSettings {
        // Profile entries are hidden once by default, the first time settings are read.
        if (!prefs.getBoolean(profileEntryDefaultsHiddenKey, false)) {
            // Turns the six profile-entry flags off and sets the marker in one write. Any earlier
            // values for those flags are overwritten once, and later saves are kept.
            prefs.edit()
                .putBoolean(DeveloperMessagesEntryEnabledKey, false)
                .putBoolean(DeveloperFavoritesEntryEnabledKey, false)
                .putBoolean(DeveloperMyGalleryEntryEnabledKey, false)
                .putBoolean(DeveloperCloudGalleryEntryEnabledKey, false)
                .putBoolean(DeveloperCastHistoryEntryEnabledKey, false)
                .putBoolean(DeveloperGuideEntryEnabledKey, false)
                .putBoolean(profileEntryDefaultsHiddenKey, true)
                .apply()
        }
        var savedRootUrl = prefs.getString(DeveloperRootUrlKey, null).orEmpty().trim()
        // A blank or missing root URL gives DefaultRootUrl without storing it, so the stored value
        // stays empty.
        if (savedRootUrl.isBlank()) {
            savedRootUrl = DefaultRootUrl
        } else if (isMoteeBuild && savedRootUrl.trimEnd('/') == DefaultRootUrl) {
            prefs.edit().putString(DeveloperRootUrlKey, DefaultRootUrl).apply()
            savedRootUrl = DefaultRootUrl
        }
        // Defaults for missing keys: the account system, the canvas favorite and export buttons,
        // device API logging and the three NFC device-support flags are on. Other flags are off,
        // retries 10, timeout 60 seconds and home mode "gallery".
        return DeveloperSettings(
            enabled = prefs.getBoolean(DeveloperEnabledKey, false),
            rootUrl = savedRootUrl,
            accountSystemEnabled = prefs.getBoolean(DeveloperAccountSystemEnabledKey, true),
            googleLoginEnabled = prefs.getBoolean(DeveloperGoogleLoginEnabledKey, false),
            scoreFeatureEnabled = prefs.getBoolean(DeveloperScoreFeatureEnabledKey, false),
            messagesEntryEnabled = prefs.getBoolean(DeveloperMessagesEntryEnabledKey, false),
            favoritesEntryEnabled = prefs.getBoolean(DeveloperFavoritesEntryEnabledKey, false),
            myGalleryEntryEnabled = prefs.getBoolean(DeveloperMyGalleryEntryEnabledKey, false),
            cloudGalleryEntryEnabled = prefs.getBoolean(DeveloperCloudGalleryEntryEnabledKey, false),
            castHistoryEntryEnabled = prefs.getBoolean(DeveloperCastHistoryEntryEnabledKey, false),
            guideEntryEnabled = prefs.getBoolean(DeveloperGuideEntryEnabledKey, false),
            canvasFavoriteButtonEnabled = prefs.getBoolean(DeveloperCanvasFavoriteButtonEnabledKey, true),
            canvasExportButtonEnabled = prefs.getBoolean(DeveloperCanvasExportButtonEnabledKey, true),
            canvasFreeDragEnabled = prefs.getBoolean(DeveloperCanvasFreeDragEnabledKey, false),
            deviceApiLoggingEnabled = prefs.getBoolean(DeveloperDeviceApiLoggingEnabledKey, true),
            guangyaoNfcDeviceSupportEnabled = prefs.getBoolean(DeveloperGuangyaoNfcDeviceSupportEnabledKey, true),
            meikaiNfcDeviceSupportEnabled = prefs.getBoolean(DeveloperMeikaiNfcDeviceSupportEnabledKey, true),
            jiaxianNfcDeviceSupportEnabled = prefs.getBoolean(DeveloperJiaxianNfcDeviceSupportEnabledKey, true),
            homeDisplayMode = prefs.getString(DeveloperHomeDisplayModeKey, "gallery").orEmpty(),
            sendRetryCount = prefs.getInt(DeveloperSendRetryCountKey, 10),
            autoConnectTimeoutSeconds = prefs.getInt(DeveloperAutoConnectTimeoutSecondsKey, 60),
            themeColorKey = prefs.getString(DeveloperThemeColorKey, "violet")
                ?.takeIf { it.isNotBlank() } ?: "violet",
            developerPassword = prefs.getString(DeveloperPasswordKey, "").orEmpty(),
            googleWebClientId = prefs.getString(DeveloperGoogleWebClientIdKey, "").orEmpty()
        )
    }

    /**
     * Writes every field in one editor, including rootUrl as given. It does not touch the
     * profile-entry marker, so the one-time hiding in readDeveloperSettings does not run again.
     */
    fun saveDeveloperSettings(settings: DeveloperSettings) {
        prefs.edit()
            .putBoolean(DeveloperEnabledKey, settings.enabled)
            .putString(DeveloperRootUrlKey, settings.rootUrl)
            .putBoolean(DeveloperAccountSystemEnabledKey, settings.accountSystemEnabled)
            .putBoolean(DeveloperGoogleLoginEnabledKey, settings.googleLoginEnabled)
            .putBoolean(DeveloperScoreFeatureEnabledKey, settings.scoreFeatureEnabled)
            .putBoolean(DeveloperMessagesEntryEnabledKey, settings.messagesEntryEnabled)
            .putBoolean(DeveloperFavoritesEntryEnabledKey, settings.favoritesEntryEnabled)
            .putBoolean(DeveloperMyGalleryEntryEnabledKey, settings.myGalleryEntryEnabled)
            .putBoolean(DeveloperCloudGalleryEntryEnabledKey, settings.cloudGalleryEntryEnabled)
            .putBoolean(DeveloperCastHistoryEntryEnabledKey, settings.castHistoryEntryEnabled)
            .putBoolean(DeveloperGuideEntryEnabledKey, settings.guideEntryEnabled)
            .putBoolean(DeveloperCanvasFavoriteButtonEnabledKey, settings.canvasFavoriteButtonEnabled)
            .putBoolean(DeveloperCanvasExportButtonEnabledKey, settings.canvasExportButtonEnabled)
            .putBoolean(DeveloperCanvasFreeDragEnabledKey, settings.canvasFreeDragEnabled)
            .putBoolean(DeveloperDeviceApiLoggingEnabledKey, settings.deviceApiLoggingEnabled)
            .putBoolean(
                DeveloperGuangyaoNfcDeviceSupportEnabledKey,
                settings.guangyaoNfcDeviceSupportEnabled
            )
            .putBoolean(
                DeveloperMeikaiNfcDeviceSupportEnabledKey,
                settings.meikaiNfcDeviceSupportEnabled
            )
            .putBoolean(
                DeveloperJiaxianNfcDeviceSupportEnabledKey,
                settings.jiaxianNfcDeviceSupportEnabled
            )
            .putString(DeveloperHomeDisplayModeKey, settings.homeDisplayMode)
            .putInt(DeveloperSendRetryCountKey, settings.sendRetryCount)
            .putInt(DeveloperAutoConnectTimeoutSecondsKey, settings.autoConnectTimeoutSeconds)
            .putString(DeveloperThemeColorKey, settings.themeColorKey)
            .putString(DeveloperPasswordKey, settings.developerPassword)
            .putString(DeveloperGoogleWebClientIdKey, settings.googleWebClientId)
            .apply()
    }

    /**
     * Null properties passed to put remove the key from the JSON object, so they come back as null
     * through the isNull-based readers.
     */
    private fun AndroidNfcDevice.toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("serialNumber", serialNumber)
            .put("name", name)
            .put("model", model)
            .put("screenWidth", screenWidth)
            .put("screenHeight", screenHeight)
            .put("manufacturerCode", manufacturerCode)
            .put("manufacturerName", manufacturerName)
            .put("colorSupportCode", colorSupportCode)
            .put("scanMode", scanMode)
            .put("imageCount", imageCount)
            .put("versionCode", versionCode)
            .put("checkPin", checkPin)
            .put("pin", pin)
            .put("hasPower", hasPower)
            .put("supportCompress", supportCompress)
            .put("compressAlgo", compressAlgo)
            .put("transMode", transMode)
            .put("writeImageCount", writeImageCount)
            .put("nfcCombineType", nfcCombineType)
            .put("imageAlgo", imageAlgo)
            .put("isZhiHuiXin", isZhiHuiXin)
            .put("rawDeviceConfigData", rawDeviceConfigData)
            .put("styleBlockData", styleBlockData)
            .put("preflightCheckResponse", preflightCheckResponse)
            .put("preflightCheckStatus", preflightCheckStatus)
            .put("styleBlockStatus", styleBlockStatus)
            .put("styleBlockError", styleBlockError)
            .put("tlvFields", tlvFields.toJsonObject())
            .put("extendedNfc", extendedNfc.toJsonObject())
            .put("firmwareVersion", firmwareVersion)
            .put("panelStyle", panelStyle?.toJson())
            .put("discoveredAtMillis", discoveredAtMillis)

    /**
     * Rebuilds a device from the fields toJson writes. Missing id and text fields become empty
     * strings, the name gets a fixed default, and the screen size falls back to NfcScreenWidth and
     * NfcScreenHeight.
     */
    private fun JSONObject.toAndroidNfcDevice(): AndroidNfcDevice =
        AndroidNfcDevice(
            id = optString("id"),
            serialNumber = nullableString("serialNumber"),
            name = optString("name", "Inkako NFC 设备"),
            model = optString("model"),
            screenWidth = optInt("screenWidth", NfcScreenWidth),
            screenHeight = optInt("screenHeight", NfcScreenHeight),
            manufacturerCode = optString("manufacturerCode"),
            manufacturerName = optString("manufacturerName"),
            colorSupportCode = optString("colorSupportCode", "20"),
            scanMode = optInt("scanMode", 0),
            imageCount = nullableInt("imageCount"),
            versionCode = nullableInt("versionCode"),
            checkPin = nullableBoolean("checkPin"),
            pin = nullableString("pin"),
            hasPower = nullableBoolean("hasPower"),
            supportCompress = nullableBoolean("supportCompress"),
            compressAlgo = nullableInt("compressAlgo"),
            transMode = nullableInt("transMode"),
            writeImageCount = nullableInt("writeImageCount"),
            nfcCombineType = nullableString("nfcCombineType"),
            imageAlgo = nullableInt("imageAlgo"),
            isZhiHuiXin = nullableBoolean("isZhiHuiXin"),
            rawDeviceConfigData = optString("rawDeviceConfigData"),
            styleBlockData = nullableString("styleBlockData"),
            preflightCheckResponse = nullableString("preflightCheckResponse"),
            preflightCheckStatus = nullableString("preflightCheckStatus"),
            styleBlockStatus = nullableString("styleBlockStatus"),
            styleBlockError = nullableString("styleBlockError"),
            tlvFields = toStringMap(optJSONObject("tlvFields")),
            extendedNfc = toStringMap(optJSONObject("extendedNfc")),
            firmwareVersion = nullableString("firmwareVersion"),
            panelStyle = optJSONObject("panelStyle")?.toRemoteDeviceStyleFromStore(),
            discoveredAtMillis = optLong("discoveredAtMillis", System.currentTimeMillis())
        )

    /** Null when the key is missing or holds JSON null. */
    private fun JSONObject.nullableString(name: String): String? =
        if (isNull(name)) null else optString(name)

    /**
     * A key that holds a non-numeric value is not null, so it reads as 0.
     */
    private fun JSONObject.nullableInt(name: String): Int? =
        if (isNull(name)) null else optInt(name)

    /**
     * A key that holds a value that is not a boolean reads as false, not null.
     */
    private fun JSONObject.nullableBoolean(name: String): Boolean? =
        if (isNull(name)) null else optBoolean(name)

    /** A missing object gives an empty map; every value is read as a string. */
    private fun toStringMap(json: JSONObject?): Map<String, String> =
        json?.keys()?.asSequence()?.associateWith { json.optString(it) } ?: emptyMap()

    /** Inverse of toStringMap. */
    private fun Map<String, String>.toJsonObject(): JSONObject = JSONObject(this)

    /**
     * Nested model data is written with its own toJson, and a null model leaves out the "model"
     * key.
     */
    private fun RemoteDeviceStyle.toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("blockData", blockData)
            .put("modelId", modelId)
            .put("name", name)
            .put("src", src)
            .put("thumb", thumb)
            .put("width", width)
            .put("height", height)
            .put("screenX", screenX)
            .put("screenY", screenY)
            .put("screenWidth", screenWidth)
            .put("screenHeight", screenHeight)
            .put("sendRotationDegrees", sendRotationDegrees)
            .put("screenPixelWidth", screenPixelWidth)
            .put("screenPixelHeight", screenPixelHeight)
            .put("colorMapping", colorMapping)
            .put("model", model?.toJson())

    /**
     * The shape matches the nested object that toRemoteDeviceStyleFromStore rebuilds, field for
     * field.
     */
    private fun RemoteDevicePanelModel.toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("model", model)
            .put("hardwareModel", hardwareModel)
            .put("width", width)
            .put("height", height)
            .put("screenX", screenX)
            .put("screenY", screenY)
            .put("screenWidth", screenWidth)
            .put("screenHeight", screenHeight)
            .put("screenPixelWidth", screenPixelWidth)
            .put("screenPixelHeight", screenPixelHeight)
            .put("colorCount", colorCount)
            .put("sendRotationDegrees", sendRotationDegrees)

    /**
     * Missing whole-number fields read as 0, while the pixel sizes, the rotation and colorMapping
     * stay null when absent.
     */
    private fun JSONObject.toRemoteDeviceStyleFromStore(): RemoteDeviceStyle =
        RemoteDeviceStyle(
            id = optInt("id", 0),
            blockData = optString("blockData"),
            modelId = optInt("modelId", 0),
            name = optString("name"),
            src = optString("src"),
            thumb = optString("thumb"),
            width = optInt("width", 0),
            height = optInt("height", 0),
            screenX = optInt("screenX", 0),
            screenY = optInt("screenY", 0),
            screenWidth = optInt("screenWidth", 0),
            screenHeight = optInt("screenHeight", 0),
            sendRotationDegrees = nullableInt("sendRotationDegrees"),
            model = optJSONObject("model")?.let {
                // The nested panel model is built inline, so it exists only when a "model" object
                // was stored.
                RemoteDevicePanelModel(
                    id = it.optInt("id", 0),
                    model = it.optString("model"),
                    hardwareModel = it.optString("hardwareModel"),
                    width = it.optInt("width", 0),
                    height = it.optInt("height", 0),
                    screenX = it.optInt("screenX", 0),
                    screenY = it.optInt("screenY", 0),
                    screenWidth = it.optInt("screenWidth", 0),
                    screenHeight = it.optInt("screenHeight", 0),
                    screenPixelWidth = it.nullableInt("screenPixelWidth"),
                    screenPixelHeight = it.nullableInt("screenPixelHeight"),
                    colorCount = it.optInt("colorCount", 0),
                    sendRotationDegrees = it.nullableInt("sendRotationDegrees")
                )
            },
            screenPixelWidth = nullableInt("screenPixelWidth"),
            screenPixelHeight = nullableInt("screenPixelHeight"),
            colorMapping = nullableString("colorMapping")
        )

    private companion object {
        private const val PreferencesName = "inkako_android"
        private const val MoteePackageName = "vip.moyi.motee"
        private const val DefaultRootUrl = "https://api3.backend.example"
        // A localKey starting with this prefix marks a favorite whose PNG this class owns and may
        // delete.
        private const val CanvasFavoritePrefix = "creative-canvas:"
        private const val CanvasFavoriteDirectoryName = "canvas-favorites"

        private const val NfcDevicesKey = "nfc.devices"
        private const val CurrentNfcDeviceIdKey = "nfc.currentDeviceId"
        // Upper bound on stored devices, enforced in saveNfcDevice after sorting by discovery
        // time.
        private const val MaxNfcDevices = 12
        // Screen size given to stored devices that lack width or height.
        private const val NfcScreenWidth = 250
        private const val NfcScreenHeight = 128

        private const val DeveloperEnabledKey = "developer.enabled"
        private const val DeveloperRootUrlKey = "developer.rootUrl"
        private const val DeveloperAccountSystemEnabledKey = "developer.accountSystemEnabled"
        private const val DeveloperGoogleLoginEnabledKey = "developer.googleLoginEnabled"
        private const val DeveloperScoreFeatureEnabledKey = "developer.scoreFeatureEnabled"
        private const val DeveloperMessagesEntryEnabledKey = "developer.messagesEntryEnabled"
        private const val DeveloperFavoritesEntryEnabledKey = "developer.favoritesEntryEnabled"
        private const val DeveloperMyGalleryEntryEnabledKey = "developer.myGalleryEntryEnabled"
        private const val DeveloperCloudGalleryEntryEnabledKey = "developer.cloudGalleryEntryEnabled"
        private const val DeveloperCastHistoryEntryEnabledKey = "developer.castHistoryEntryEnabled"
        private const val DeveloperGuideEntryEnabledKey = "developer.guideEntryEnabled"
        private const val DeveloperCanvasFavoriteButtonEnabledKey = "developer.canvasFavoriteButtonEnabled"
        private const val DeveloperCanvasExportButtonEnabledKey = "developer.canvasExportButtonEnabled"
        private const val DeveloperCanvasFreeDragEnabledKey = "developer.canvasFreeDragEnabled"
        private const val DeveloperDeviceApiLoggingEnabledKey = "developer.deviceApiLoggingEnabled"
        private const val DeveloperGuangyaoNfcDeviceSupportEnabledKey = "developer.guangyaoNfcDeviceSupportEnabled"
        private const val DeveloperMeikaiNfcDeviceSupportEnabledKey = "developer.meikaiNfcDeviceSupportEnabled"
        private const val DeveloperJiaxianNfcDeviceSupportEnabledKey = "developer.jiaxianNfcDeviceSupportEnabled"
        private const val DeveloperHomeDisplayModeKey = "developer.homeDisplayMode"
        private const val DeveloperSendRetryCountKey = "developer.sendRetryCount"
        private const val DeveloperAutoConnectTimeoutSecondsKey = "developer.autoConnectTimeoutSeconds"
        private const val DeveloperThemeColorKey = "developer.themeColorKey"
        private const val DeveloperPasswordKey = "developer.password"
        private const val DeveloperGoogleWebClientIdKey = "developer.googleWebClientId"
    }
}
