/*
 * Keeps per-device slot state in app-private storage: each normalized device key gets a directory
 * under filesDir holding a metadata.json and one PNG per filled slot. The updating methods each
 * reload state through configuration(), replace slot records with copy, save through persist
 * unless nothing changed, and return the saved value. configuration() also copies a legacy device
 * directory into the current key's directory when the current one has no metadata yet. Images and
 * metadata are written to a temp file and moved into place atomically, and image names carry the
 * slot and content revision. Sync state is tracked by comparing contentRevision with
 * lastSyncedRevision and by a hardware-baseline flag.
 */
package com.android.inkako.bluetooth

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal class StandardApplicationSlotStore(context: Context) {
    /**
     * The root directory is created at construction; each normalized device key gets a
     * subdirectory beneath it.
     */
    private val root = File(context.filesDir, "ble_application_slots").apply { mkdirs() }

    /**
     * Returns an empty configuration when no metadata exists or it cannot be parsed. Legacy keys
     * are normalized, the current key and duplicates are dropped, and any() stops at the first key
     * whose directory was copied. An exception during migration counts as no migration.
     */
    fun configuration(
        deviceKey: String,
        legacyDeviceKey: String? = null,
        additionalLegacyDeviceKeys: Iterable<String> = emptyList(),
    ): StandardApplicationSlotConfiguration {
        val normalizedDeviceKey = normalizeDeviceKey(deviceKey)
        val migratedFromLegacySlots = runCatching {
            (listOfNotNull(legacyDeviceKey) + additionalLegacyDeviceKeys)
                .asSequence()
                .map(::normalizeDeviceKey)
                .filterNot { it == normalizedDeviceKey }
                .distinct()
                .any { legacyKey -> migrateLegacyDirectoryIfNeeded(legacyKey, normalizedDeviceKey) }
        }.getOrDefault(false)
        // metadataFile goes through deviceDirectory, so even a plain read creates the device
        // directory.
        val metadataFile = metadataFile(normalizedDeviceKey)
        if (!metadataFile.isFile) {
            return StandardApplicationSlotConfiguration.empty(normalizedDeviceKey)
        }
        // Any exception while reading or parsing yields an empty configuration, including one
        // thrown by persist after a migration.
        return runCatching {
            val root = JSONObject(metadataFile.readText())
            // A missing "slots" reads as an empty array, and non-object entries are skipped. An
            // entry without slotIndex takes its array position.
            val slotArray = root.optJSONArray("slots") ?: JSONArray()
            val slots = buildList {
                for (index in 0 until slotArray.length()) {
                    val item = slotArray.optJSONObject(index) ?: continue
                    add(
                        StandardApplicationSlotRecord(
                            slotIndex = item.optInt("slotIndex", index),
                            applicationType = StandardApplicationType.fromStorage(
                                item.optString(
                                    "applicationType",
                                    StandardApplicationType.IMAGE.storageValue,
                                ),
                            ),
                            projectId = item.optNullableString("projectId"),
                            displayName = item.optNullableString("displayName"),
                            imageFileName = item.optNullableString("imageFileName"),
                            draftProjectRevision = item.optLong("draftProjectRevision", 0L),
                            confirmedOutputRevision = item.optLong("confirmedOutputRevision", 0L),
                            contentRevision = item.optLong("contentRevision", 0L),
                            lastSyncedRevision = item.optLong("lastSyncedRevision", 0L),
                            lastSyncedHadContent = item.optBoolean("lastSyncedHadContent", false),
                            lastSyncError = item.optNullableString("lastSyncError"),
                        ),
                    )
                }
            }
            // A lastSyncAtEpochMs stored as JSON null or 0 reads back as null through the 0
            // fallback and takeIf.
            StandardApplicationSlotConfiguration(
                deviceKey = normalizedDeviceKey,
                slots = slots,
                hasEstablishedHardwareBaseline = root.optBoolean(
                    "hasEstablishedHardwareBaseline",
                    false,
                ),
                lastSyncAtEpochMs = root.optLong("lastSyncAtEpochMs", 0L).takeIf { it > 0L },
            ).normalized().also { normalized ->
                if (migratedFromLegacySlots) {
                    // After a migration the loaded result is saved under the current key, so the
                    // copied metadata is rewritten with the new deviceKey. The legacy directory is
                    // left in place.
                    persist(normalized)
                }
            }
        }.getOrElse { StandardApplicationSlotConfiguration.empty(normalizedDeviceKey) }
    }

    /**
     * Order matters here: the new PNG is written first, then the metadata, and only then is the
     * old file deleted. A failure part way leaves the metadata pointing at an image that exists.
     */
    fun assign(
        deviceKey: String,
        slotIndex: Int,
        displayName: String,
        bitmap: Bitmap,
    ): StandardApplicationSlotConfiguration {
        require(slotIndex in 0 until StandardApplicationSlotConfiguration.SLOT_COUNT)
        val normalizedDeviceKey = normalizeDeviceKey(deviceKey)
        val configuration = configuration(normalizedDeviceKey)
        // Slots are indexed directly after the range check, so this relies on the loaded
        // configuration holding SLOT_COUNT entries.
        val current = configuration.slots[slotIndex]
        val nextRevision = nextRevision(current.contentRevision)
        // For example, slot 0 at revision 1000001 gives "slot-1-1000001.png". Each new revision
        // gives a new name, so the previous image is not overwritten before the metadata changes.
        val imageFileName = "slot-${slotIndex + 1}-$nextRevision.png"
        val directory = deviceDirectory(normalizedDeviceKey)
        writeSlotImage(bitmap, File(directory, imageFileName))
        val slots = configuration.slots.toMutableList()
        slots[slotIndex] = slots[slotIndex].copy(
            displayName = displayName.trim().ifBlank { "应用 ${slotIndex + 1}" },
            imageFileName = imageFileName,
            contentRevision = nextRevision,
            lastSyncError = null,
        )
        val updated = configuration.copy(slots = slots)
        persist(updated)
        // takeIf stops the just-written image from being deleted when the old and new names are
        // equal.
        current.imageFileName?.takeIf { it != imageFileName }?.let {
            File(directory, it).delete()
        }
        return updated
    }

    /**
     * Binds a project draft to the slot and sets its type to IMAGE. imageFileName and
     * contentRevision are left alone, so the slot's shown content and sync state do not change.
     */
    fun assignDraftProject(
        deviceKey: String,
        slotIndex: Int,
        projectId: String,
        draftRevision: Long,
        displayName: String? = null,
    ): StandardApplicationSlotConfiguration {
        require(slotIndex in 0 until StandardApplicationSlotConfiguration.SLOT_COUNT)
        val normalizedProjectId = projectId.trim()
        require(normalizedProjectId.isNotEmpty()) { "Project id must not be blank" }
        require(draftRevision > 0L) { "Draft revision must be positive" }
        val configuration = configuration(deviceKey)
        val current = configuration.slots[slotIndex]
        // A null or blank name keeps the stored name, and failing that the numbered default.
        val normalizedDisplayName = displayName?.trim()?.takeIf { it.isNotEmpty() }
        // For the same project stored at 7 with draftRevision 5, the result stays 7. For another
        // project with confirmedOutputRevision 10 and draftRevision 3, the result is 11, which
        // keeps the draft above the confirmed output.
        val nextDraftRevision = when {
            current.projectId == normalizedProjectId -> {
                maxOf(current.draftProjectRevision, draftRevision)
            }
            // Adding 1 to Long.MAX_VALUE would overflow, so this branch always yields
            // Long.MAX_VALUE.
            current.confirmedOutputRevision == Long.MAX_VALUE -> {
                maxOf(draftRevision, Long.MAX_VALUE)
            }
            else -> {
                maxOf(draftRevision, current.confirmedOutputRevision + 1L)
            }
        }
        val slots = configuration.slots.toMutableList()
        slots[slotIndex] = current.copy(
            applicationType = StandardApplicationType.IMAGE,
            projectId = normalizedProjectId,
            displayName = normalizedDisplayName
                ?: current.displayName
                ?: "应用 ${slotIndex + 1}",
            draftProjectRevision = nextDraftRevision,
        )
        val updated = configuration.copy(slots = slots)
        persist(updated)
        return updated
    }

    /**
     * Records a rendered output for a project. It saves previewBitmap as the slot image, raises
     * contentRevision, sets confirmedOutputRevision and clears any sync error, using the same
     * write-image, persist, delete-old order as assign.
     */
    fun confirmOutput(
        deviceKey: String,
        slotIndex: Int,
        projectId: String,
        draftRevision: Long,
        outputRevision: Long,
        displayName: String,
        previewBitmap: Bitmap,
    ): StandardApplicationSlotConfiguration {
        require(slotIndex in 0 until StandardApplicationSlotConfiguration.SLOT_COUNT)
        val normalizedProjectId = projectId.trim()
        require(normalizedProjectId.isNotEmpty()) { "Project id must not be blank" }
        require(draftRevision > 0L) { "Draft revision must be positive" }
        require(outputRevision > 0L) { "Output revision must be positive" }

        val normalizedDeviceKey = normalizeDeviceKey(deviceKey)
        val configuration = configuration(normalizedDeviceKey)
        val current = configuration.slots[slotIndex]
        // Equal revisions pass, so confirming the same output again still writes a new image and a
        // new content revision.
        require(outputRevision >= current.confirmedOutputRevision) {
            "Output revision must not move backwards"
        }

        val contentRevision = nextRevision(current.contentRevision)
        val imageFileName = "slot-${slotIndex + 1}-$contentRevision.png"
        val directory = deviceDirectory(normalizedDeviceKey)
        writeSlotImage(previewBitmap, File(directory, imageFileName))

        // The draft revision only ratchets forward for the same project. Switching projects takes
        // the caller's draftRevision as given, even if it is lower.
        val draftRevisionUpdate = if (current.projectId == normalizedProjectId) {
            maxOf(current.draftProjectRevision, draftRevision)
        } else {
            draftRevision
        }
        val slots = configuration.slots.toMutableList()
        slots[slotIndex] = current.copy(
            applicationType = StandardApplicationType.IMAGE,
            projectId = normalizedProjectId,
            displayName = displayName.trim().ifBlank { "应用 ${slotIndex + 1}" },
            imageFileName = imageFileName,
            draftProjectRevision = draftRevisionUpdate,
            confirmedOutputRevision = outputRevision,
            contentRevision = contentRevision,
            lastSyncError = null,
        )
        val updated = configuration.copy(slots = slots)
        persist(updated)
        current.imageFileName?.takeIf { it != imageFileName }?.let {
            File(directory, it).delete()
        }
        return updated
    }

    /**
     * Deletes the slot's image before saving, then resets the project and revision fields.
     * contentRevision still moves forward, so the cleared state counts as a new revision.
     */
    fun clearSlot(deviceKey: String, slotIndex: Int): StandardApplicationSlotConfiguration {
        require(slotIndex in 0 until StandardApplicationSlotConfiguration.SLOT_COUNT)
        val configuration = configuration(deviceKey)
        val current = configuration.slots[slotIndex]
        current.imageFileName?.let { File(deviceDirectory(configuration.deviceKey), it).delete() }
        val nextRevision = nextRevision(current.contentRevision)
        val clearedSlot = current.copy(
            applicationType = StandardApplicationType.IMAGE,
            projectId = null,
            displayName = null,
            imageFileName = null,
            draftProjectRevision = 0L,
            confirmedOutputRevision = 0L,
            contentRevision = nextRevision,
            lastSyncError = null,
        )
        // When the device last received content for this slot, the old lastSyncedRevision is kept
        // instead of being matched to nextRevision.
        val updatedSlot = if (current.lastSyncedHadContent) {
            clearedSlot
        } else {
            // Mark the cleared slot as synced, like a slot that has always
            // been blank.
            clearedSlot.copy(lastSyncedRevision = nextRevision)
        }
        val slots = configuration.slots.toMutableList()
        slots[slotIndex] = updatedSlot
        val updated = configuration.copy(slots = slots)
        persist(updated)
        return updated
    }

    /**
     * Clears indexes 0 until slotCount one at a time, and each clearSlot reloads and saves.
     * slotCount is clamped to 0..slots.size: a negative value changes nothing and a large one
     * clears every slot.
     */
    fun clearAll(
        deviceKey: String,
        slotCount: Int = StandardApplicationSlotConfiguration.SLOT_COUNT,
    ): StandardApplicationSlotConfiguration {
        var configuration = configuration(deviceKey)
        repeat(slotCount.coerceIn(0, configuration.slots.size)) { slotIndex ->
            configuration = clearSlot(deviceKey, slotIndex)
        }
        return configuration
    }

    /**
     * Returns null when the slot has no image name. Otherwise it decodes from this device's
     * directory, where BitmapFactory.decodeFile returns null for a missing or unreadable file.
     */
    fun bitmap(deviceKey: String, slot: StandardApplicationSlotRecord): Bitmap? {
        val imageFileName = slot.imageFileName ?: return null
        val imageFile = File(
            deviceDirectory(normalizeDeviceKey(deviceKey)),
            imageFileName,
        )
        return BitmapFactory.decodeFile(imageFile.absolutePath)
    }

    /**
     * Only the first slotCount records are eligible. A full rebuild marks all of them; otherwise
     * only the requested indexes among them are marked. Each marked slot takes the revision and
     * content flag from its snapshot when present, else its current values. Example: slotCount 4
     * with indexes {1, 5}, not rebuilding, marks only slot 1.
     */
    fun markSyncSucceeded(
        deviceKey: String,
        selection: StandardApplicationSyncSelection,
        slotCount: Int = StandardApplicationSlotConfiguration.SLOT_COUNT,
    ): StandardApplicationSlotConfiguration {
        val configuration = configuration(deviceKey)
        val currentSlots = configuration.slots.take(
            slotCount.coerceIn(0, configuration.slots.size),
        )
        val eligibleIndexes = currentSlots.map { it.slotIndex }.toSet()
        val completedIndexes = if (selection.rebuildsCompleteDeviceState) {
            eligibleIndexes
        } else {
            selection.slotIndexes.toSet().intersect(eligibleIndexes)
        }
        val slots = configuration.slots.map { slot ->
            if (slot.slotIndex !in completedIndexes) return@map slot
            val snapshot = selection.slotSnapshots[slot.slotIndex]
            slot.copy(
                lastSyncedRevision = snapshot?.contentRevision ?: slot.contentRevision,
                lastSyncedHadContent = snapshot?.hadContent ?: slot.hasContent,
                lastSyncError = null,
            )
        }
        // A full rebuild establishes the baseline, while a partial sync keeps the flag as it was.
        // The sync time is set on every call.
        val updated = configuration.copy(
            slots = slots,
            hasEstablishedHardwareBaseline = configuration.hasEstablishedHardwareBaseline ||
                selection.rebuildsCompleteDeviceState,
            lastSyncAtEpochMs = System.currentTimeMillis(),
        )
        persist(updated)
        return updated
    }

    /**
     * Sets message on the failed slots and leaves their revisions untouched. On a full rebuild,
     * dirty slots among the first slotCount also get the error and the baseline is dropped. A
     * partial failure keeps the baseline, and lastSyncAtEpochMs never changes here.
     */
    fun markSyncFailed(
        deviceKey: String,
        selection: StandardApplicationSyncSelection,
        message: String,
        slotCount: Int = StandardApplicationSlotConfiguration.SLOT_COUNT,
    ): StandardApplicationSlotConfiguration {
        val configuration = configuration(deviceKey)
        val currentSlots = configuration.slots.take(
            slotCount.coerceIn(0, configuration.slots.size),
        )
        val knownIndexes = currentSlots.map { it.slotIndex }.toSet()
        val failedIndexes = if (selection.rebuildsCompleteDeviceState) {
            (selection.slotIndexes.toSet() + currentSlots
                .filter { it.isDirty }
                .map { it.slotIndex }
                .toSet()).intersect(knownIndexes)
        } else {
            selection.slotIndexes.toSet().intersect(knownIndexes)
        }
        val slots = configuration.slots.map { slot ->
            if (slot.slotIndex !in failedIndexes) return@map slot
            slot.copy(lastSyncError = message)
        }
        val updated = configuration.copy(
            slots = slots,
            hasEstablishedHardwareBaseline = configuration.hasEstablishedHardwareBaseline &&
                !selection.rebuildsCompleteDeviceState,
        )
        persist(updated)
        return updated
    }

    fun invalidateHardwareBaseline(deviceKey: String): StandardApplicationSlotConfiguration {
        val configuration = configuration(deviceKey)
        // The write is skipped when the baseline is already false, and the loaded configuration is
        // returned as is.
        if (!configuration.hasEstablishedHardwareBaseline) {
            return configuration
        }
        val updated = configuration.copy(hasEstablishedHardwareBaseline = false)
        persist(updated)
        return updated
    }

    // Writes the PNG to a temp file beside imageFile (so ATOMIC_MOVE stays on one filesystem) and
    // moves it into place; after a failed write or move no temp file is left.
    private fun writeSlotImage(bitmap: Bitmap, imageFile: File) {
        val tempFile = File(imageFile.parentFile, ".${imageFile.name}.tmp")
        try {
            // check throws IllegalStateException when compress returns false, and the finally
            // block then removes the partial temp file. PNG is lossless, so the quality argument
            // has no effect.
            tempFile.outputStream().use { output ->
                check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    "Unable to persist slot image"
                }
            }
            Files.move(
                tempFile.toPath(),
                imageFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // After a successful move the temp path no longer exists, so this delete does nothing.
            tempFile.delete()
        }
    }

    /**
     * The configuration is normalized again before writing. schemaVersion is stored but
     * configuration() never reads it. Null fields become JSON null, which optNullableString and
     * the numeric fallbacks turn back into null or 0.
     */
    private fun persist(configuration: StandardApplicationSlotConfiguration) {
        val normalized = configuration.normalized()
        val root = JSONObject()
            .put("schemaVersion", 2)
            .put("deviceKey", normalized.deviceKey)
            .put(
                "hasEstablishedHardwareBaseline",
                normalized.hasEstablishedHardwareBaseline,
            )
            .put(
                "lastSyncAtEpochMs",
                normalized.lastSyncAtEpochMs ?: JSONObject.NULL,
            )
        val slots = JSONArray()
        normalized.slots.forEach { slot ->
            slots.put(
                JSONObject()
                    .put("slotIndex", slot.slotIndex)
                    .put("applicationType", slot.applicationType.storageValue)
                    .put("projectId", slot.projectId ?: JSONObject.NULL)
                    .put("displayName", slot.displayName ?: JSONObject.NULL)
                    .put("imageFileName", slot.imageFileName ?: JSONObject.NULL)
                    .put("draftProjectRevision", slot.draftProjectRevision)
                    .put("confirmedOutputRevision", slot.confirmedOutputRevision)
                    .put("contentRevision", slot.contentRevision)
                    .put("lastSyncedRevision", slot.lastSyncedRevision)
                    .put("lastSyncedHadContent", slot.lastSyncedHadContent)
                    .put("lastSyncError", slot.lastSyncError ?: JSONObject.NULL),
            )
        }
        root.put("slots", slots)
        val metadata = metadataFile(normalized.deviceKey)
        // The temp name is fixed per device directory. Writing it fully and then moving it
        // atomically means readers see either the whole old metadata or the whole new one.
        val temporary = File(metadata.parentFile, ".metadata.json.tmp")
        temporary.writeText(root.toString(2))
        Files.move(
            temporary.toPath(),
            metadata.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    }

    private fun metadataFile(deviceKey: String): File {
        return File(deviceDirectory(deviceKey), "metadata.json")
    }

    private fun deviceDirectory(deviceKey: String): File {
        // Normalizing again has no effect on an already-normalized key. The directory is created
        // on every call.
        return File(root, normalizeDeviceKey(deviceKey)).apply { mkdirs() }
    }

    /**
     * Uppercases first, then keeps letters and digits: "aa:bb-01" becomes "AABB01", and a key with
     * none, such as ":", becomes "UNKNOWN".
     */
    private fun normalizeDeviceKey(value: String): String {
        return value.uppercase(Locale.ROOT)
            .filter { it.isLetterOrDigit() }
            .ifBlank { "UNKNOWN" }
    }

    /**
     * Copies only when the target lacks metadata and the legacy directory has it.
     * copyRecursively's default error handler throws, and configuration() treats that as no
     * migration.
     */
    private fun migrateLegacyDirectoryIfNeeded(legacyKey: String, currentKey: String): Boolean {
        val target = File(root, currentKey)
        if (File(target, "metadata.json").isFile) return false
        val legacy = File(root, legacyKey)
        if (!File(legacy, "metadata.json").isFile) return false
        target.mkdirs()
        return legacy.copyRecursively(target)
    }

    /**
     * The result is always greater than current and at least the wall-clock time. With current 5
     * and a clock of 1000, it is 1000; with current 1000 and a clock that reads 900, it is 1001.
     */
    private fun nextRevision(current: Long): Long {
        return maxOf(current + 1L, System.currentTimeMillis())
    }

    /**
     * isNull is true for both a missing key and JSON null. Blank or whitespace-only strings also
     * come back as null.
     */
    private fun JSONObject.optNullableString(key: String): String? {
        if (isNull(key)) return null
        return optString(key).trim().takeIf { it.isNotEmpty() }
    }
}
