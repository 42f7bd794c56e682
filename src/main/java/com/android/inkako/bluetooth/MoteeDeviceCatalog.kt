/*
 * Maps model strings or numeric board ids to a MoteeDeviceProfile holding display size; strings
 * are normalized before matching, and unknown board ids fall back to string matching.
 */
package com.android.inkako.bluetooth

import java.util.Locale

object MoteeDeviceCatalog {
    val supportedProfiles: List<MoteeDeviceProfile> = listOf(
        MoteeDeviceProfile("", 212, 104),
        MoteeDeviceProfile("", 212, 104),
        MoteeDeviceProfile("MOEA", 250, 122),
        MoteeDeviceProfile("", 250, 122)
    )

    fun normalize(value: String?): String {
        // Null becomes empty, and " moea-1 " becomes "MOEA1", since spaces and separators are
        // removed.
        return value.orEmpty().trim().uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }
    }

    fun profileFor(modelCandidates: Iterable<String?>): MoteeDeviceProfile? {
        val normalizedCandidates = modelCandidates
            .map(::normalize)
            .filter { it.isNotEmpty() }
        // Profiles are tried in list order and the first match wins; blank candidates are ignored,
        // and a match needs a candidate to start with the code or contain MOTEE followed by it.
        return supportedProfiles.firstOrNull { profile ->
            normalizedCandidates.any { candidate ->
                candidate.startsWith(profile.modelCode) ||
                    candidate.contains("MOTEE${profile.modelCode}")
            }
        }
    }

    fun profileFor(value: String?): MoteeDeviceProfile? {
        return profileFor(listOf(value))
    }

    fun modelCodeForBoardId(
        boardId: Int?,
        fallbackCandidates: Iterable<String?> = emptyList()
    ): String? {
        // Each listed code is reached from two board ids; null or any other id defers to
        // profileFor and may give null.
        return when (boardId) {
            0x00, 0x30 -> ""
            0x01, 0x31 -> ""
            0x0a, 0x41 -> "MOEA"
            0x0b, 0x42 -> ""
            else -> profileFor(fallbackCandidates)?.modelCode
        }
    }
}
