/*
 * Compresses a byte array into an LZO-style stream of literal runs and back-references, ending
 * with the three-byte marker 0x11 0x00 0x00. compress splits the input into segments of at most
 * 0xc000 bytes and runs compressWorker on each with a fresh 16384-entry hash dictionary, so
 * matches never reach into an earlier segment. The worker does not write the bytes a segment
 * leaves unencoded near its end. Instead their count is carried into the next segment's call and
 * finally flushed by appendTrailingLiteral. Match headers leave the low two bits of their first
 * distance byte clear, so a following literal run of up to three bytes can be ORed into them.
 */
package com.android.inkako.nfc

private const val UINT32_MASK = 0xffffffffL
/**
 * Segment length per worker call. It fits in the 16 bits each dictionary slot keeps, since
 * positions are stored relative to the segment start.
 */
private const val MAX_SEGMENT_SIZE = 0xc000
/**
 * Slot count, matching the 14-bit index that dictionaryIndex produces.
 */
private const val DICTIONARY_SIZE = 0x4000

object MeikaiMiniLzo {
    fun compress(data: ByteArray): ByteArray? {
        // Empty input yields null rather than a stream holding only the end marker.
        if (data.isEmpty()) return null
        val result = ArrayList<Byte>()
        var offset = 0
        var length = data.size
        var trailingLiteralLength = 0
        // Inputs of 20 bytes or fewer skip the worker and are written as one literal run; 5 bytes
        // become the header 22, the 5 bytes, then the end marker.
        while (length > 20) {
            val chunkSize = minOf(length, MAX_SEGMENT_SIZE)
            val compressed = compressWorker(
                input = data,
                offset = offset,
                length = chunkSize,
                initialTrailingLiteralLength = trailingLiteralLength,
                dictionary = IntArray(DICTIONARY_SIZE),
            )
            result.addAll(compressed.bytes)
            trailingLiteralLength = compressed.trailingLiteralLength
            offset += chunkSize
            length -= chunkSize
        }
        // The carried bytes and the at most 20 bytes never handed to the worker sit together at
        // the end of data, hence the start index data.size - unwritten.
        val unwritten = trailingLiteralLength + length
        if (unwritten > 0) {
            appendTrailingLiteral(data, data.size - unwritten, unwritten, result)
        }
        // End-of-stream marker
        result.addLzoByte(0x11)
        result.addLzoByte(0x00)
        result.addLzoByte(0x00)
        return result.toByteArray()
    }

    private fun compressWorker(
        input: ByteArray,
        offset: Int,
        length: Int,
        initialTrailingLiteralLength: Int,
        dictionary: IntArray,
    ): CoreResult {
        val result = ArrayList<Byte>()
        val inputEnd = offset + length
        val ipEnd = inputEnd - 20
        // Pending literals start at ii - trailingLiteralLength; ip is pushed so that at least four
        // bytes, carried ones included, precede the first lookup.
        var ip = offset + (if (initialTrailingLiteralLength < 4) 4 - initialTrailingLiteralLength else 0)
        var ii = offset
        var trailingLiteralLength = initialTrailingLiteralLength

        while (true) {
            // The step grows by one for every 32 bytes since the last match, so unmatched data is
            // scanned faster; 64 such bytes give a step of 3.
            var step = (ip - ii shr 5) + 1
            while (true) {
                ip += step
                // Stops 20 bytes before the segment end and reports every byte since the last
                // match, carried ones included, as trailing literal.
                if (ip >= ipEnd) {
                    return CoreResult(bytes = result, trailingLiteralLength = inputEnd - (ii - trailingLiteralLength))
                }
                val value = readLittleEndian32(input, ip)
                val index = dictionaryIndex(value)
                // Empty slots hold 0 and so point at the segment start; the 4-byte comparison
                // below rejects such false hits.
                val reference = offset + dictionary[index]
                // Always overwritten with the current position, so later lookups find the nearest
                // earlier occurrence with this hash.
                dictionary[index] = ip - offset and 0xffff
                if (value == readLittleEndian32(input, reference)) {
                    var matchLength = 4
                    // Extension stops at the segment end, at ipEnd, or at the first differing
                    // byte.
                    do {
                        if (ip + matchLength >= inputEnd ||
                            reference + matchLength >= inputEnd ||
                            input[ip + matchLength] != input[reference + matchLength]
                        ) break
                        matchLength++
                    } while (ip + matchLength < ipEnd)
                    var distance = ip - reference

                    // Literal bytes from the end of the previous match, or from the carried bytes,
                    // up to this match are emitted before its header.
                    val callerLiteralRunLength = ip - (ii - trailingLiteralLength)
                    if (callerLiteralRunLength != 0) {
                        appendLiteral(input, ii - trailingLiteralLength, callerLiteralRunLength, result)
                    }

                    ip += matchLength
                    when {
                        // Short form: two bytes holding length-1 in the top three bits and
                        // distance-1 split across bits 2-4 and the next byte; length 5 at distance
                        // 100 gives 140 then 12.
                        matchLength <= 8 && distance <= 0x800 -> {
                            distance--
                            result.addLzoByte(((matchLength - 1) shl 5) or ((distance and 7) shl 2))
                            result.addLzoByte(distance shr 3)
                        }
                        distance <= 0x4000 -> {
                            distance--
                            if (matchLength <= 33) {
                                result.addLzoByte(0x20 or (matchLength - 2))
                            } else {
                                // Lengths above 33 use a zero length field, then a zero byte per
                                // extra 255, then the remainder; length 40 gives 0x20 then 7.
                                matchLength -= 33
                                result.addLzoByte(0x20)
                                while (matchLength > 255) {
                                    matchLength -= 255
                                    result.addLzoByte(0)
                                }
                                result.addLzoByte(matchLength)
                            }
                            // Distance bits 0-5 go into bits 2-7, leaving bits 0-1 clear for a
                            // later short literal count; toByte keeps only the low eight bits.
                            result.addLzoByte(distance shl 2)
                            result.addLzoByte(distance shr 6)
                        }
                        else -> {
                            // Far form: the distance is rebased by 0x4000, and its bit 14 goes
                            // into bit 3 of the header.
                            distance -= 0x4000
                            if (matchLength <= 9) {
                                result.addLzoByte(0x10 or (0x8 and (distance shr 11)) or (matchLength - 2))
                            } else {
                                matchLength -= 9
                                result.addLzoByte(0x10 or (0x8 and (distance shr 11)))
                                while (matchLength > 255) {
                                    matchLength -= 255
                                    result.addLzoByte(0)
                                }
                                result.addLzoByte(matchLength)
                            }
                            result.addLzoByte(distance shl 2)
                            result.addLzoByte(distance shr 6)
                        }
                    }
                    // Nothing is carried after a match, so the next literal run starts right after
                    // it.
                    trailingLiteralLength = 0
                    ii = ip
                    break
                }
                step = (ip - ii shr 5) + 1
            }
        }
    }

    private fun appendTrailingLiteral(input: ByteArray, offset: Int, length: Int, output: MutableList<Byte>) {
        when {
            // A run that opens the whole stream uses the single byte 17 + length; 10 bytes give
            // 27.
            output.isEmpty() && length <= 238 -> output.addLzoByte(17 + length)
            // Up to three bytes are counted in the low two bits of the last match's first distance
            // byte instead of in a separate header.
            length <= 3 && output.size >= 2 -> output.orLzoByte(output.size - 2, length)
            length <= 18 -> output.addLzoByte(length - 3)
            else -> {
                // Longer runs use a zero byte, a zero per further 255, then the remainder; 300
                // bytes give 0, 0, 27.
                var remaining = length - 18
                output.addLzoByte(0)
                while (remaining > 255) {
                    remaining -= 255
                    output.addLzoByte(0)
                }
                output.addLzoByte(remaining)
            }
        }
        input.copyInto(output, offset, length)
    }

    private fun appendLiteral(input: ByteArray, offset: Int, length: Int, output: MutableList<Byte>) {
        // Same length encoding as appendTrailingLiteral, without the stream-opening form.
        if (length <= 3 && output.size >= 2) {
            output.orLzoByte(output.size - 2, length)
        } else if (length <= 18) {
            output.addLzoByte(length - 3)
        } else {
            var remaining = length - 18
            output.addLzoByte(0)
            while (remaining > 255) {
                remaining -= 255
                output.addLzoByte(0)
            }
            output.addLzoByte(remaining)
        }
        input.copyInto(output, offset, length)
    }

    private fun dictionaryIndex(value: Long): Int =
        ((multiplyUInt32(0x1824429dL, value) shr 18) and 0x3fff).toInt()

    private fun readLittleEndian32(data: ByteArray, offset: Int): Long {
        // Reads that would run past the end of data or start below zero yield 0.
        if (offset < 0 || offset + 3 >= data.size) return 0
        return data.unsignedByte(offset).toLong() or
            (data.unsignedByte(offset + 1).toLong() shl 8) or
            (data.unsignedByte(offset + 2).toLong() shl 16) or
            (data.unsignedByte(offset + 3).toLong() shl 24)
    }

    private fun MutableList<Byte>.addLzoByte(value: Int) {
        add(value.toByte())
    }

    private fun MutableList<Byte>.orLzoByte(index: Int, value: Int) {
        // The existing byte is masked to unsigned before the OR, so only bits set in value change.
        this[index] = (this[index].toInt() and 0xff or value).toByte()
    }

    private fun ByteArray.copyInto(output: MutableList<Byte>, offset: Int, length: Int) {
        for (i in offset until offset + length) output.add(this[i])
    }

    private fun ByteArray.unsignedByte(index: Int) = (this[index].toInt() and 0xff)

    // Product of two 32-bit values, truncated to the low 32 bits
    private fun multiplyUInt32(left: Long, right: Long): Long {
        val leftLow = left and 0xffff
        val leftHigh = (left ushr 16) and 0xffff
        val rightLow = right and 0xffff
        val rightHigh = (right ushr 16) and 0xffff
        val lowResult = leftLow * rightLow
        // Only the low 16 bits of the cross terms survive the shift and the mask. High times high
        // affects only bits 32 and up, so it is left out.
        val middleResult = ((leftHigh * rightLow) + (leftLow * rightHigh)) and 0xffff
        return (lowResult + (middleResult shl 16)) and UINT32_MASK
    }

    /**
     * bytes is one segment's output; trailingLiteralLength counts the bytes left unencoded at its
     * end.
     */
    private data class CoreResult(val bytes: List<Byte>, val trailingLiteralLength: Int)
}
