// Stand-in NFC cards (Guangyao and Jiaxian over IsoDep APDUs, Meikai over NfcA/MIFARE Ultralight frames) that answer the commands the app sends; reached through StandInNfcShadows.
package com.android.inkako

import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import java.util.concurrent.ConcurrentHashMap

/**
 * A card is found by the id of the tag it hands out: Robolectric builds a new IsoDep/NfcA object on
 * every get(tag), so the shadows look the card up here instead of holding it. Every command the
 * card receives is kept in [received] as uppercase hex, in order.
 */
abstract class StandInNfcCard(val id: ByteArray, private val techs: IntArray) {
    val received: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** A tag with this card's id and technologies, as reader mode hands it to onTagDiscovered. */
    fun tag(): Tag {
        cards[id.toHexString().uppercase()] = this
        val extras = Array(techs.size) { index ->
            Bundle().apply {
                if (techs[index] == TagTechnology.NFC_A) {
                    putShort("sak", 0)
                    putByteArray("atqa", byteArrayOf(0x44, 0x00))
                }
            }
        }
        return Tag.createMockTag(id, techs, extras, 0L)
    }

    internal fun exchange(command: ByteArray): ByteArray {
        received += command.toHexString().uppercase()
        return answer(command)
    }

    /** Called on every connect of a technology handle. */
    internal open fun connected() = Unit

    protected abstract fun answer(command: ByteArray): ByteArray

    companion object {
        private val cards = ConcurrentHashMap<String, StandInNfcCard>()

        internal fun find(tag: Tag): StandInNfcCard =
            cards[tag.id.toHexString().uppercase()] ?: error("no stand-in card for tag ${tag.id.toHexString()}")

        val OK: ByteArray = byteArrayOf(0x90.toByte(), 0x00)
    }
}

/**
 * Guangyao (光耀) card over ISO-DEP: the configuration query 00D1000000 returns [configuration]
 * (TLV records) + 9000, the PIN preflight F0D8000005000000000E returns [preflight] (data and status
 * word), the style block read F0D800000500001B000E returns [styleBlock] + 9000; every other APDU
 * (image data, refresh F0D4810000) gets 9000.
 */
class GuangyaoStandInCard(
    id: ByteArray,
    private val configuration: ByteArray,
    private val preflight: ByteArray = OK,
    private val styleBlock: ByteArray = byteArrayOf(),
) : StandInNfcCard(id, intArrayOf(TagTechnology.NFC_A, TagTechnology.ISO_DEP)) {
    override fun answer(command: ByteArray): ByteArray = when (command.toHexString().uppercase()) {
        "00D1000000" -> configuration + OK
        "F0D8000005000000000E" -> preflight
        "F0D800000500001B000E" -> styleBlock + OK
        else -> OK
    }
}

/**
 * Jiaxian (佳显) card over ISO-DEP: it does not know the configuration query 00D1000000 and answers
 * [configurationStatus] (6D00, instruction not supported); every other APDU (the probe F0DB020000,
 * the driver, the screen selection, image packets, the refresh) gets [status].
 */
class JiaxianStandInCard(
    id: ByteArray,
    private val configurationStatus: ByteArray = byteArrayOf(0x6D, 0x00),
    private val status: ByteArray = OK,
) : StandInNfcCard(id, intArrayOf(TagTechnology.NFC_A, TagTechnology.ISO_DEP)) {
    override fun answer(command: ByteArray): ByteArray =
        if (command.toHexString().uppercase() == "00D1000000") configurationStatus else status
}

/**
 * Meikai (美凯) card over NfcA/MIFARE Ultralight, no ISO-DEP. Frames are answered by their place
 * after connect, since their contents depend on the blanked protocol constants: 1 (random number)
 * 4 bytes [random]; 2-4 (secret verify, change channel, query encryption) 90 00; 5 (get token) a
 * 30-byte configuration, not 32 bytes so it is read without AES: [5] = 00, colour depth in the low
 * nibble of [20], width at 21-22 and height at 23-24 big-endian, the device token in the last 4
 * bytes; later frames 90 00.
 */
class MeikaiStandInCard(
    id: ByteArray,
    private val width: Int,
    private val height: Int,
    private val colorDepth: Int,
    private val random: ByteArray = byteArrayOf(0x12, 0x34, 0x56, 0x78),
) : StandInNfcCard(id, intArrayOf(TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT)) {
    @Volatile private var frame = 0

    override fun connected() {
        frame = 0
    }

    override fun answer(command: ByteArray): ByteArray = when (++frame) {
        1 -> random
        5 -> ByteArray(30).also {
            it[4] = 1
            "STANDIN".toByteArray().copyInto(it, 6)
            it[20] = colorDepth.toByte()
            it[21] = (width shr 8).toByte()
            it[22] = width.toByte()
            it[23] = (height shr 8).toByte()
            it[24] = height.toByte()
            byteArrayOf(0x0A, 0x0B, 0x0C, 0x0D).copyInto(it, 26)
        }
        else -> OK
    }
}
