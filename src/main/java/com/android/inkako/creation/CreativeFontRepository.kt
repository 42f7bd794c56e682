/*
 * Manages the fonts a creative project can use: one fixed system entry, fonts the user imports
 * into app storage, and server fonts that are listed from JSON and downloaded when needed, each
 * turned into an Android Typeface. Imported fonts are listed in a JSON records file that is read
 * and rewritten only under a lock shared by every instance, and their binaries sit in a custom
 * folder. Downloaded server faces are cached as files whose names encode id, face, weight, style
 * and cache key, so later lookups can pick the closest file without the server list. Built
 * typefaces and preview bitmaps are kept in process-wide maps keyed by string, and importing or
 * deleting a font evicts that font's typefaces.
 */
package com.android.inkako.creation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.provider.MediaStore
import com.android.inkako.localization.InkakoLanguageRuntime
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * rootUrl is the server base: when it is blank, fetchServerSchemes returns an empty list and
 * relative asset paths are left unchanged.
 */
class CreativeFontRepository(
    context: Context,
    private val rootUrl: String = "",
) {
    private val appContext = context.applicationContext
    /**
     * Everything lives under filesDir/creative-fonts: imported binaries in custom, downloaded
     * faces in server, and the records list next to them.
     */
    private val fontRoot = File(appContext.filesDir, "creative-fonts")
    private val customRoot = File(fontRoot, "custom")
    private val serverRoot = File(fontRoot, "server")
    private val customRecordsFile = File(fontRoot, "custom-fonts.json")

    fun systemSchemes(): List<CreativeFontScheme> = systemFontSchemes

    /**
     * Rebuilds the list from the records file on every call and drops any record whose file is
     * missing or cannot be loaded as a Typeface, so a stale record never shows up. Blank titles
     * and family names fall back to the file name without its extension.
     */
    fun localSchemes(): List<CreativeFontScheme> =
        synchronized(recordsLock) {
            readCustomRecords().mapNotNull { record ->
                val fileName = record.optString("fileName")
                val file = File(customRoot, fileName)
                if (!file.isFile || !isUsableFont(file)) return@mapNotNull null
                CreativeFontScheme(
                    id = record.optString(""),
                    title = record.optString("title").ifBlank { file.nameWithoutExtension },
                    familyName = record.optString("familyName").ifBlank { file.nameWithoutExtension },
                    previewUrl = "",
                    source = CreativeFontSource.Local,
                    localFileName = fileName,
                    fileSize = record.optLong("fileSize").takeIf { it > 0L },
                    createdAt = record.optLong("createdAt").takeIf { it > 0L },
                )
            }
        }

    /**
     * The order is fixed: the system entry first, then local imports, then whatever server list
     * the caller passes, with no de-duplication.
     */
    fun availableSchemes(serverSchemes: List<CreativeFontScheme> = emptyList()): List<CreativeFontScheme> =
        systemSchemes() + localSchemes() + serverSchemes

    /**
     * Blocks the calling thread on HTTP. Results are cached by normalized URL across all
     * instances, and a cached bitmap that has been recycled is skipped and fetched again. A
     * non-2xx status, a failed decode or an exception inside the try all return null and cache
     * nothing.
     */
    fun loadPreviewBitmap(previewUrl: String): Bitmap? {
        val url = normalizeAssetUrl(previewUrl)
        if (url.isBlank()) return null
        previewBitmapCache[url]?.takeIf { !it.isRecycled }?.let { return it }

        // The URL is parsed and opened before the try, so a malformed URL throws to the caller
        // instead of returning null.
        val connection = (URL(url).openConnection() as HttpURLConnection)
        return try {
            connection.connectTimeout = 12_000
            connection.readTimeout = 15_000
            connection.useCaches = false
            connection.setRequestProperty("Accept", "image/*")
            connection.setRequestProperty("X-App-Platform", "android")
            val code = connection.responseCode
            if (code !in 200..299) return null
            val bitmap = connection.inputStream.use(BitmapFactory::decodeStream)
            if (bitmap != null) previewBitmapCache[url] = bitmap
            bitmap
        } catch (_: Exception) {
            null
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Marked suspend, but the I/O is blocking and runs on whatever dispatcher the caller uses.
     * Trailing slashes are trimmed from the root before the path is appended. Unlike the preview
     * loader, failures propagate: a non-2xx status throws IllegalStateException carrying the code,
     * and a malformed body throws from JSONObject.
     */
    suspend fun fetchServerSchemes(): List<CreativeFontScheme> {
        val base = rootUrl.trimEnd('/')
        if (base.isBlank()) return emptyList()
        val url = "$base/api/app/fonts?delivery=${CreativeFontNetworkPolicy.DELIVERY_MODE}"
        val connection = (URL(url).openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 12_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Accept", "application/json")
            // The same current language tag is sent in three headers.
            val apiLanguage = InkakoLanguageRuntime.current.apiTag
            connection.setRequestProperty("X-App-Language", apiLanguage)
            connection.setRequestProperty("X-Language", apiLanguage)
            connection.setRequestProperty("Accept-Language", apiLanguage)
            connection.setRequestProperty("X-App-Platform", "android")
            val code = connection.responseCode
            if (code !in 200..299) throw IllegalStateException("${code}")
            val body = connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            return parseServerSchemes(JSONObject(body))
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Reads the list from data.items, and a missing data or items gives an empty list rather than
     * an error. Items without a usable id or a non-blank family_name are skipped. Scheme ids get a
     * "server-" prefix, which resolveTypeface later uses to send lookups to the server cache.
     */
    fun parseServerSchemes(envelope: JSONObject): List<CreativeFontScheme> {
        val data = envelope.optJSONObject("data") ?: JSONObject()
        val array = data.optJSONArray("items") ?: JSONArray()
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            // The id falls back to family_name, so an item that only has a family still gets an
            // id.
            val id = item.optString("").ifBlank { item.optString("family_name") }
            val family = item.optString("family_name").trim()
            if (id.isBlank() || family.isBlank()) return@mapNotNull null
            val facesArray = item.optJSONArray("faces") ?: JSONArray()
            // Faces with no download URL come back null and are dropped here.
            var faces = (0 until facesArray.length()).mapNotNull { faceIndex ->
                parseServerFace(facesArray.optJSONObject(faceIndex) ?: return@mapNotNull null)
            }
            val fallbackUrl = item.optString("font_url").takeIf { it.isNotBlank() }
            // When no face survives but the item has font_url, one weight-400 normal face is
            // created with id and cache key "legacy". With neither, the scheme is still returned
            // with no faces, and ensureTypeface then falls back to sans-serif.
            if (faces.isEmpty() && fallbackUrl != null) {
                faces = listOf(
                    CreativeFontFace(
                        id = "legacy",
                        weight = 400,
                        style = "normal",
                        downloadUrl = normalizeAssetUrl(fallbackUrl),
                        fileSize = item.optLong("file_size").takeIf { it > 0L },
                        fileExtension = normalizedExtension(item.optString(""), fallbackUrl),
                        sha256 = "",
                        cacheKey = "legacy",
                        namedStyles = emptyList(),
                    )
                )
            }
            CreativeFontScheme(
                id = "server-$id",
                title = item.optString("name").trim().ifBlank { family },
                familyName = family,
                previewUrl = normalizeAssetUrl(item.optString("preview_url")),
                source = CreativeFontSource.Server,
                faces = faces,
            )
        }
    }

    private fun parseServerFace(face: JSONObject): CreativeFontFace? {
        // Returns null only when both download_url and font_url are blank. Every other field has a
        // default.
        val rawUrl = face.optString("download_url").ifBlank { face.optString("font_url") }
        if (rawUrl.isBlank()) return null
        val namedInstancesArray = face.optJSONArray("named_instances") ?: JSONArray()
        // Keeps only instances whose values object has at least one finite number. optDouble reads
        // non-numeric values as NaN, and those are filtered out, so an instance whose only value
        // is a string is dropped entirely.
        val namedInstances = (0 until namedInstancesArray.length()).mapNotNull { index ->
            val instance = namedInstancesArray.optJSONObject(index) ?: return@mapNotNull null
            val values = instance.optJSONObject("values") ?: return@mapNotNull null
            val parsedValues = values.keys().asSequence()
                .associateWith { values.optDouble(it) }
                .filterValues(Double::isFinite)
            if (parsedValues.isEmpty()) return@mapNotNull null
            CreativeFontVariationStyle(
                name = instance.optString("name").ifBlank { "" },
                values = parsedValues,
            )
        }
        return CreativeFontFace(
            id = face.optString("").ifBlank { "legacy" },
            weight = face.optInt("font_weight", 400).coerceIn(1, 1000),
            style = face.optString("font_style", "normal").lowercase(Locale.ROOT),
            downloadUrl = normalizeAssetUrl(rawUrl),
            fileSize = face.optLong("file_size").takeIf { it > 0L },
            fileExtension = normalizedExtension(face.optString(""), rawUrl),
            sha256 = face.optString("sha256").trim().lowercase(Locale.ROOT),
            cacheKey = face.optString("cache_key").ifBlank { face.optString("", "legacy") },
            namedStyles = namedInstances,
        )
    }

    /**
     * Only server schemes can reach the network; every other source goes straight to
     * resolveTypeface. For server fonts it picks the closest face, downloads it if the cached file
     * is missing or fails validation, then builds and caches the typeface. The download blocks and
     * throws on failure, so callers get the error rather than a fallback.
     */
    suspend fun ensureTypeface(
        scheme: CreativeFontScheme,
        isBold: Boolean,
        isItalic: Boolean,
        variations: Map<String, Double>? = null,
    ): Typeface {
        if (scheme.source != CreativeFontSource.Server) {
            return resolveTypeface(
                fontId = scheme.id,
                familyName = scheme.familyName,
                isBold = isBold,
                isItalic = isItalic,
                variations = variations,
            )
        }
        val face = bestFace(scheme.faces, isBold, isItalic) ?: return fallbackTypeface(isBold, isItalic)
        val target = cachedServerFaceFile(scheme.id, face)
        if (!target.isFile || !isValidCachedFace(target, face)) {
            downloadFace(face, target)
        }
        val key = typefaceKey(scheme.id, isBold, isItalic, variations)
        // Bold forces 700; otherwise the face keeps its own weight, so a 300 face stays 300.
        val weight = if (isBold) 700 else face.weight
        val typeface = buildFileTypeface(target, weight, isItalic, variations)
        // A plain put, unlike resolveTypeface, so a freshly downloaded face replaces any typeface
        // cached earlier under this key from another file or from the family-name fallback.
        typefaceCache[key] = typeface
        return typeface
    }

    /**
     * graphicsFontFamily takes priority when it is non-blank; a null or blank value falls back to
     * fontFamily.
     */
    fun resolveTypeface(block: CreativeProjectBlock): Typeface =
        resolveTypeface(
            fontId = block.fontId,
            familyName = block.graphicsFontFamily?.ifBlank { null } ?: block.fontFamily,
            isBold = block.isBold,
            isItalic = block.isItalic,
            variations = block.fontVariations,
        )

    /**
     * Never touches the network. It serves from the typeface cache, the custom folder or server
     * files already on disk, and otherwise falls back to a platform family by name. A blank id is
     * treated as system-default.
     */
    fun resolveTypeface(
        fontId: String,
        familyName: String,
        isBold: Boolean,
        isItalic: Boolean,
        variations: Map<String, Double>? = null,
    ): Typeface {
        val id = fontId.trim().ifBlank { "system-default" }
        val key = typefaceKey(id, isBold, isItalic, variations)
        typefaceCache[key]?.let { return it }
        val resolved = when {
            id == "system-default" -> fallbackTypeface(isBold, isItalic)
            id.startsWith("custom-") -> {
                // Goes through localSchemes, which rereads and validates the records file, but
                // only on a cache miss.
                val scheme = localSchemes().firstOrNull { it.id == id }
                val file = scheme?.localFileName?.let { File(customRoot, it) }
                if (file != null && file.isFile) {
                    // Imported fonts carry no weight data, so 400 is assumed unless bold is
                    // requested.
                    buildFileTypeface(file, if (isBold) 700 else 400, isItalic, variations)
                } else {
                    fallbackTypeface(isBold, isItalic)
                }
            }
            id.startsWith("server-") -> {
                // Uses whatever server file is already on disk for this id, chosen by the weight
                // and style parsed from its name. If none exists yet, the family name is tried
                // instead, and a later ensureTypeface call overwrites that cache entry.
                val file = bestCachedServerFile(id, isBold, isItalic)
                if (file != null) {
                    val weight = if (isBold) 700 else cachedWeight(file)
                    buildFileTypeface(file, weight, isItalic, variations)
                } else {
                    createFamilyTypeface(familyName, isBold, isItalic)
                }
            }
            else -> createFamilyTypeface(familyName, isBold, isItalic)
        }
        // putIfAbsent keeps the first typeface stored under a key when two threads race, so both
        // callers get the same instance.
        return typefaceCache.putIfAbsent(key, resolved) ?: resolved
    }

    /**
     * Copies the content into a hidden .part file, rejects streams over the size cap and empty or
     * unloadable files, then names the stored file after the first 20 characters of its SHA-256
     * digest. Re-importing the same bytes therefore gives the same id and replaces the old record
     * instead of adding a second one.
     */
    fun importFont(uri: Uri): CreativeFontScheme {
        fontRoot.mkdirs()
        customRoot.mkdirs()
        val displayName = queryDisplayName(uri).ifBlank { "" }
        // A display name without a dot gives an empty extension.
        val extension = displayName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        if (extension !in setOf("", "")) throw IllegalArgumentException("".toString())
        // The random UUID keeps concurrent imports from writing to the same temporary file.
        val temporary = File(customRoot, ".${UUID.randomUUID()}.$extension.part")
        try {
            val input = appContext.contentResolver.openInputStream(uri)
                ?: throw IllegalArgumentException("字体文件读取失败")
            var total = 0L
            input.use { source ->
                temporary.outputStream().use { destination ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val count = source.read(buffer)
                        if (count < 0) break
                        total += count
                        // The limit is checked before each chunk is written, so no more than
                        // 33,554,432 bytes ever reach the temporary file.
                        if (total > MAX_CUSTOM_FONT_BYTES) {
                            throw IllegalArgumentException("".toString())
                        }
                        destination.write(buffer, 0, count)
                    }
                }
            }
            if (total <= 0L) throw IllegalArgumentException("字体文件为空")
            if (!isUsableFont(temporary)) throw IllegalArgumentException("字体文件无法解析")

            val id = "custom-${sha256(temporary).take(20)}"
            val storedName = "$id.$extension"
            val stored = File(customRoot, storedName)
            // A file with the same name holds the same content, so it is removed to free the name
            // for the rename.
            if (stored.exists()) stored.delete()
            if (!temporary.renameTo(stored)) throw IllegalArgumentException("字体文件保存失败")
            // The title is the display name without its extension, trimmed and capped at 80
            // characters, and it also becomes the family name.
            val title = displayName.substringBeforeLast('.').trim().ifBlank { "" }.take(80)
            val record = JSONObject()
                .put("", id)
                .put("title", title)
                .put("familyName", title)
                .put("fileName", storedName)
                .put("fileSize", total)
                .put("createdAt", System.currentTimeMillis())
            // Only the read-modify-write of the records runs under the lock; copying and hashing
            // happen outside it.
            synchronized(recordsLock) {
                val records = readCustomRecords().filterNot { it.optString("") == id }.toMutableList()
                records.add(record)
                writeCustomRecords(records)
            }
            // Cached typefaces for this id may be sans-serif fallbacks built while the file was
            // absent, so they are dropped.
            evictTypeface(id)
            return CreativeFontScheme(
                id = id,
                title = title,
                familyName = title,
                previewUrl = "",
                source = CreativeFontSource.Local,
                localFileName = storedName,
                fileSize = total,
                createdAt = record.optLong("createdAt"),
            )
        } finally {
            // After a successful rename the temporary file no longer exists, so this only cleans
            // up after a failure.
            if (temporary.exists()) temporary.delete()
        }
    }

    /**
     * Only the title changes; familyName keeps its import-time value. Typefaces are looked up by
     * id, so nothing is evicted. The title is trimmed and cut to 80 characters before the blank
     * check.
     */
    fun renameLocalFont(fontId: String, title: String) {
        val normalized = title.trim().take(80)
        if (normalized.isBlank()) throw IllegalArgumentException("字体名称不能为空")
        synchronized(recordsLock) {
            val records = readCustomRecords().toMutableList()
            val index = records.indexOfFirst { it.optString("") == fontId }
            if (index < 0) throw IllegalArgumentException("未找到字体记录")
            records[index].put("title", normalized)
            writeCustomRecords(records)
        }
    }

    /**
     * Throws when no record matches. The font file is deleted before the record is removed, and
     * the result of that delete is not checked. removeAll drops every record with the id, and
     * eviction runs after the lock is released.
     */
    fun deleteLocalFont(fontId: String) {
        synchronized(recordsLock) {
            val records = readCustomRecords().toMutableList()
            val record = records.firstOrNull { it.optString("") == fontId }
                ?: throw IllegalArgumentException("未找到字体记录")
            record.optString("fileName").takeIf { it.isNotBlank() }?.let { File(customRoot, it).delete() }
            records.removeAll { it.optString("") == fontId }
            writeCustomRecords(records)
        }
        evictTypeface(fontId)
    }

    private fun bestFace(
        faces: List<CreativeFontFace>,
        isBold: Boolean,
        isItalic: Boolean,
    ): CreativeFontFace? {
        val targetWeight = if (isBold) 700 else 400
        val targetStyle = if (isItalic) "italic" else "normal"
        // A style mismatch outweighs any weight difference.
        return faces.minByOrNull { face ->
            abs(face.weight - targetWeight) + if (face.style == targetStyle) 0 else 2_000
        }
    }

    /**
     * Streams the download into a uniquely named .part file next to the destination and moves it
     * into place only after validation, so the cache path never holds a partial or unverified
     * file. A non-2xx status, a failed validation or a failed rename all throw, and the finally
     * removes the temporary file in every case.
     */
    private fun downloadFace(face: CreativeFontFace, destination: File) {
        val url = face.downloadUrl
        if (url.isBlank()) throw IllegalArgumentException("字体下载地址无效")
        destination.parentFile?.mkdirs()
        val temporary = File(destination.parentFile, ".${destination.name}.${UUID.randomUUID()}.part")
        val connection = (URL(url).openConnection() as HttpURLConnection)
        try {
            connection.connectTimeout = 12_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Accept", "font/*,application/octet-stream,*/*")
            connection.setRequestProperty("X-App-Platform", "android")
            val code = connection.responseCode
            if (code !in 200..299) {
                throw IllegalStateException("字体文件下载失败（$code")
            }
            connection.inputStream.use { source ->
                temporary.outputStream().use { target -> source.copyTo(target) }
            }
            if (!isValidCachedFace(temporary, face)) {
                throw IllegalArgumentException("字体文件格式或校验信息无效")
            }
            if (destination.exists()) destination.delete()
            if (!temporary.renameTo(destination)) {
                throw IllegalArgumentException("".toString())
            }
        } finally {
            connection.disconnect()
            if (temporary.exists()) temporary.delete()
        }
    }

    /**
     * Checks in order: that the file loads as a Typeface, that its byte length matches exactly
     * when the server gave a positive size, and that its SHA-256 matches only when a checksum was
     * given.
     */
    private fun isValidCachedFace(file: File, face: CreativeFontFace): Boolean {
        if (!isUsableFont(file)) return false
        face.fileSize?.takeIf { it > 0L }?.let { expected ->
            if (file.length() != expected) return false
        }
        return face.sha256.isBlank() || sha256(file).equals(face.sha256, ignoreCase = false)
    }

    /**
     * Decides by actually creating a Typeface from the file, and it runs for every file on each
     * listing and cache scan.
     */
    private fun isUsableFont(file: File): Boolean =
        file.isFile && file.length() > 0L && runCatching {
            Typeface.createFromFile(file)
        }.isSuccess

    /**
     * Typeface.Builder applies the exact weight, italic flag and variation axes. If that throws,
     * the file is loaded plainly and only a bold or italic style is applied, with weight 600 or
     * more counting as bold, so 650 gives BOLD. If even the plain load fails, sans-serif is
     * returned.
     */
    private fun buildFileTypeface(
        file: File,
        weight: Int,
        isItalic: Boolean,
        variations: Map<String, Double>?,
    ): Typeface =
        runCatching {
            Typeface.Builder(file).run {
                setWeight(weight.coerceIn(1, 1000))
                setItalic(isItalic)
                variationSettings(variations).takeIf { it.isNotBlank() }?.let { setFontVariationSettings(it) }
                build()
            }
        }.getOrElse {
            val base = runCatching { Typeface.createFromFile(file) }.getOrNull()
                ?: return fallbackTypeface(weight >= 600, isItalic)
            Typeface.create(base, typefaceStyle(weight >= 600, isItalic))
        }

    /**
     * cachedWeight reads field 2 and cachedStyle reads field 3 after splitting the name on "__".
     * For example, scheme "server-Roboto", face "r1", weight 400, style "normal" and cache key
     * "abc" produce "server-Roboto__r1__400__normal__abc" plus the extension. A new cache key
     * produces a new name, so ensureTypeface downloads the face again.
     */
    private fun cachedServerFaceFile(fontId: String, face: CreativeFontFace): File {
        val safeId = sanitizedFileName(fontId)
        val safeStyle = sanitizedFileName(face.style.ifBlank { "normal" })
        val safeFace = sanitizedFileName(face.id.ifBlank { "legacy" })
        val hash = sanitizedFileName(face.cacheKey.ifBlank { face.sha256.ifBlank { "" } })
        return File(
            serverRoot,
            "${safeId}__${safeFace}__${face.weight}__${safeStyle}__$hash.${face.fileExtension}",
        )
    }

    /**
     * Scores candidates the same way as bestFace but from names on disk, so it works before the
     * server list has been fetched. The prefix ends in "__", so files for "server-AB" never match
     * "server-A".
     */
    private fun bestCachedServerFile(fontId: String, isBold: Boolean, isItalic: Boolean): File? {
        if (!serverRoot.isDirectory) return null
        val prefix = "${sanitizedFileName(fontId)}__"
        val targetWeight = if (isBold) 700 else 400
        val targetStyle = if (isItalic) "italic" else "normal"
        return serverRoot.listFiles()
            ?.filter { it.isFile && it.name.startsWith(prefix) && isUsableFont(it) }
            ?.minByOrNull { file ->
                abs(cachedWeight(file) - targetWeight) +
                    if (cachedStyle(file) == targetStyle) 0 else 2_000
            }
    }

    private fun cachedWeight(file: File): Int =
        file.name.split("__").getOrNull(2)?.toIntOrNull() ?: 400

    private fun cachedStyle(file: File): String =
        file.name.split("__").getOrNull(3)?.lowercase(Locale.ROOT) ?: "normal"

    /**
     * A protocol-relative "//" value gets https, absolute http(s) URLs pass through, and a value
     * starting with "/" is joined to rootUrl after its trailing slashes are trimmed. Anything
     * else, or any value when rootUrl is blank, is returned trimmed but otherwise unchanged.
     */
    private fun normalizeAssetUrl(raw: String): String {
        val value = raw.trim()
        if (value.isBlank()) return ""
        if (value.startsWith("//")) return "https:$value"
        if (value.startsWith("http://") || value.startsWith("https://")) return value
        val base = rootUrl.trimEnd('/')
        return if (base.isNotBlank() && value.startsWith('/')) "$base$value" else value
    }

    private fun normalizedExtension(raw: String, url: String): String {
        val value = raw.trim().trimStart('.').ifBlank { url.substringBefore('?').substringAfterLast('.', "") }
            .lowercase(Locale.ROOT)
        return if (value == "") "" else ""
    }

    /**
     * Any failure, null cursor or empty result gives an empty string.
     */
    private fun queryDisplayName(uri: Uri): String =
        runCatching {
            appContext.contentResolver.query(
                uri,
                arrayOf(MediaStore.MediaColumns.DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0).orEmpty() else ""
            }.orEmpty()
        }.getOrDefault("")

    /**
     * A missing or unparsable file reads as no records, and entries that are not objects are
     * skipped, so a corrupt file looks empty and the next write replaces it.
     */
    private fun readCustomRecords(): List<JSONObject> {
        if (!customRecordsFile.isFile) return emptyList()
        return runCatching {
            val array = JSONArray(customRecordsFile.readText(Charsets.UTF_8))
            (0 until array.length()).mapNotNull { array.optJSONObject(it) }
        }.getOrDefault(emptyList())
    }

    /**
     * Every caller holds recordsLock, so two writers cannot interleave. A failed rename throws,
     * and the finally removes the temporary file.
     */
    private fun writeCustomRecords(records: List<JSONObject>) {
        fontRoot.mkdirs()
        val array = JSONArray()
        records.forEach(array::put)
        // Written to a temporary file first, then moved over the records file.
        val temporary = File(fontRoot, ".custom-fonts-${UUID.randomUUID()}.json.part")
        try {
            temporary.writeText(array.toString(), Charsets.UTF_8)
            if (customRecordsFile.exists()) customRecordsFile.delete()
            if (!temporary.renameTo(customRecordsFile)) {
                throw IllegalArgumentException("".toString())
            }
        } finally {
            if (temporary.exists()) temporary.delete()
        }
    }

    private fun createFamilyTypeface(
        familyName: String,
        isBold: Boolean,
        isItalic: Boolean,
    ): Typeface {
        // A blank name or "System" maps to sans-serif; any other name is passed to
        // Typeface.create, which resolves it among platform families.
        val normalizedFamily = familyName.trim().takeIf { it.isNotBlank() && it != "System" }
        return Typeface.create(normalizedFamily ?: "sans-serif", typefaceStyle(isBold, isItalic))
    }

    private fun fallbackTypeface(isBold: Boolean, isItalic: Boolean): Typeface =
        Typeface.create("sans-serif", typefaceStyle(isBold, isItalic))

    /**
     * The key has four "|"-separated fields: id, 400 or 700, style, and the variation string, for
     * example "custom-x|700|italic|'wght' 650.0". evictTypeface depends on the id being the first
     * field.
     */
    private fun typefaceKey(
        fontId: String,
        isBold: Boolean,
        isItalic: Boolean,
        variations: Map<String, Double>?,
    ): String = "$fontId|${if (isBold) 700 else 400}|${if (isItalic) "italic" else "normal"}|${variationSettings(variations)}"

    /**
     * Keeps only four-character axis tags with finite values and sorts them by tag, so the same
     * map in any order gives the same string. For example, {wght=500.0, ital=1.0} becomes "'ital'
     * 1.0,'wght' 500.0".
     */
    private fun variationSettings(values: Map<String, Double>?): String =
        values.orEmpty()
            .filterKeys { it.length == 4 }
            .filterValues(Double::isFinite)
            .toSortedMap()
            .entries
            .joinToString(",") { "'${it.key}' ${it.value}" }

    /**
     * Streams the file through the digest in buffer-sized chunks rather than reading it whole.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        return digest.digest().joinToString("") { "".format(it) }
    }

    /**
     * "My Font!" becomes "My-Font-", which is trimmed to "My-Font". A value made only of symbols
     * becomes "font".
     */
    private fun sanitizedFileName(value: String): String =
        value.map { if (it.isLetterOrDigit() || it == '-' || it == '_') it else '-' }
            .joinToString("")
            .trim('-')
            .ifBlank { "font" }

    /**
     * Matching the id followed by "|" keeps "custom-ab" from evicting entries for "custom-abc".
     */
    private fun evictTypeface(fontId: String) {
        typefaceCache.keys
            .filter { it.startsWith("$fontId|") }
            .forEach(typefaceCache::remove)
    }

    private fun typefaceStyle(isBold: Boolean, isItalic: Boolean): Int =
        when {
            isBold && isItalic -> Typeface.BOLD_ITALIC
            isBold -> Typeface.BOLD
            isItalic -> Typeface.ITALIC
            else -> Typeface.NORMAL
        }

    /**
     * Everything here is shared by every repository instance in the process: the lock for the
     * records file and both caches, which have no size limit.
     */
    companion object {
        /**
         * 32 MiB, which is 33,554,432 bytes.
         */
        private const val MAX_CUSTOM_FONT_BYTES = 32L * 1024L * 1024L
        private val recordsLock = Any()
        private val typefaceCache = ConcurrentHashMap<String, Typeface>()
        private val previewBitmapCache = ConcurrentHashMap<String, Bitmap>()
        private val systemFontSchemes = listOf(
            CreativeFontScheme(
                id = "system-default",
                title = "",
                familyName = "System",
                previewUrl = "",
                source = CreativeFontSource.System,
            )
        )
    }
}
