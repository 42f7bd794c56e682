/*
 * Works out which standard e-ink model a device is from its advertised names, which wire protocol
 * it needs, and which screen profile to use. `identify` is the basis for the rest.
 * `wireProtocolFor` and `resolve` combine it with the device family and any live screen profile or
 * screen code. `resolve` produces the single routing result, and it falls back to built-in E54 and
 * E64 profiles when no live profile has arrived. The reconnect and NEB helpers compare names or
 * pick a stable name without changing routing.
 */
package com.android.inkako.bluetooth

/**
 * Routing rules for standard e-ink models (NDB, NEB, E54, E64).
 *
 * Model detection and wire-path selection live here so profile resolution stays centralized.
 */
object StandardEinkRoutingPolicy {
    /**
     * This profile is used by `resolve` only when an E54 device has no live profile.
     */
    val E54_DEFAULT_PROFILE =
        StandardEinkScreenProfile(528, 768, 4, 5)

    val E64_DEFAULT_PROFILE =
        StandardEinkScreenProfile(552, 768, 6, 10)

    /**
     * Case, surrounding spaces and punctuation are dropped, so " e54-ab " and "E54AB" compare
     * equal. Null gives an empty string.
     */
    fun normalizeModelIdentifier(value: String?): String =
        value
            .orEmpty()
            .trim()
            .uppercase()
            .filter { it.isLetterOrDigit() }

    /**
     * Normalized identifiers considered while reconnecting the same logical device.
     *
     * A trailing `FINDMY` is also stripped. Names of the shape `S<digits><4 hex characters>` also
     * get a shortened alias keeping only the last two hex characters. The full name is always
     * retained as a candidate.
     */
    fun reconnectNameIdentities(value: String?): Set<String> {
        // A name that normalizes to empty has no identities, so it never matches anything in
        // `reconnectNamesMatch`.
        val requested = normalizeModelIdentifier(value)
        if (requested.isEmpty()) return emptySet()
        val aliases = linkedSetOf(requested)
        // A name that is only "FINDMY" strips to empty, and that empty alias is not added.
        val source = requested.removeSuffix("FINDMY")
        if (source != requested && source.isNotEmpty()) aliases += source

        if (!source.startsWith("S")) return aliases
        val remainder = source.drop(1)
        // At least one model digit plus four suffix characters are needed after the S.
        if (remainder.length < 5) return aliases

        // For example, "S12ABCD" splits into model digits "12" and suffix "ABCD".
        val modelDigits = remainder.dropLast(4)
        val macSuffix = remainder.takeLast(4)
        if (modelDigits.isEmpty()) return aliases
        if (!modelDigits.all(Char::isDigit)) return aliases
        if (!macSuffix.all(::isHexDigit)) return aliases

        // This adds "S12CD" in the example, so "S12ABCDFINDMY" yields {"S12ABCDFINDMY", "S12ABCD",
        // "S12CD"}.
        aliases += "S${modelDigits}${macSuffix.takeLast(2)}"
        return aliases
    }

    fun reconnectNamesMatch(left: String?, right: String?): Boolean {
        val leftIdentities = reconnectNameIdentities(left)
        val rightIdentities = reconnectNameIdentities(right)
        // Two names match when any of their aliases match, so a full name matches its shortened or
        // FINDMY-free form.
        return leftIdentities.intersect(rightIdentities).isNotEmpty()
    }

    private fun isHexDigit(value: Char): Boolean =
        value.isDigit() || value.uppercaseChar() in 'A'..'F'

    fun identify(modelCandidates: Iterable<String>): StandardEinkModelIdentity {
        val normalized =
            modelCandidates
                .map(::normalizeModelIdentifier)
                .filter { it.isNotEmpty() }
        // The checks run in priority order: if candidates include both an E54 and an E64 name, E64
        // wins. Empty and unmatched candidates give OTHER.
        return when {
            normalized.any { it.startsWith("E64") } -> StandardEinkModelIdentity.E64
            normalized.any { it.startsWith("E54") } -> StandardEinkModelIdentity.E54
            normalized.any { it.startsWith("NDB") } -> StandardEinkModelIdentity.NDB
            normalized.any { it.startsWith("NEB") } -> StandardEinkModelIdentity.NEB
            else -> StandardEinkModelIdentity.OTHER
        }
    }

    /** Returns the specific NEB compatibility identity, if any. NDB is not mapped to NEB. */
    fun stableNebIdentity(existing: String?, modelCandidates: Iterable<String>): String? {
        val normalizedExisting = normalizeModelIdentifier(existing)
        // An existing name longer than the bare prefix, such as "NEB42", is kept as is, ahead of
        // any candidate.
        if (normalizedExisting.startsWith("NEB") && normalizedExisting.length > 3) return normalizedExisting

        // Among NEB candidates the longest is chosen. Ties keep the first one found.
        val neb =
            modelCandidates
                .map(::normalizeModelIdentifier)
                .filter { it.startsWith("NEB") }
                .maxByOrNull { it.length }
        if (neb != null) return neb

        // If nothing more specific exists, a bare "NEB" existing name is still returned.
        // `concreteNebIdentity` then turns that into null.
        return normalizedExisting.takeIf { it.startsWith("NEB") }
    }

    /** Like [stableNebIdentity], but only when the identity is longer than the bare NEB prefix. */
    fun concreteNebIdentity(existing: String?, modelCandidates: Iterable<String>): String? =
        stableNebIdentity(existing, modelCandidates)?.takeIf { it.length > 3 }

    /** Wire protocol for one concrete panel; [screenCode] is the firmware screen code when known. */
    fun wireProtocolFor(
        family: BluetoothDeviceFamily,
        modelCandidates: Iterable<String>,
        screenCode: Int?,
    ): StandardEinkWireProtocolVersion? {
        // Devices that are not standard e-ink never get a wire protocol.
        if (family != BluetoothDeviceFamily.STANDARD_EINK) return null

        // Codes outside one byte are treated as unknown.
        val normalizedScreenCode =
            screenCode
                ?.takeIf { it in 0x0..0xFF }

        // Screen code 0x0B selects V2 whatever model the names suggest, including E54.
        if (normalizedScreenCode == 0x0B) {
            return StandardEinkWireProtocolVersion.V2
        }

        return when (identify(modelCandidates)) {
            StandardEinkModelIdentity.E54 -> StandardEinkWireProtocolVersion.V1
            StandardEinkModelIdentity.E64 -> StandardEinkWireProtocolVersion.V2
            // NDB and NEB get no protocol until a valid screen code is known. After that they use
            // V1.
            StandardEinkModelIdentity.NDB,
            StandardEinkModelIdentity.NEB,
            -> normalizedScreenCode?.let { StandardEinkWireProtocolVersion.V1 }
            StandardEinkModelIdentity.OTHER -> StandardEinkWireProtocolVersion.V1
        }
    }

    fun defaultProfileFor(identity: StandardEinkModelIdentity): StandardEinkScreenProfile? =
        when (identity) {
            StandardEinkModelIdentity.E54 -> E54_DEFAULT_PROFILE
            StandardEinkModelIdentity.E64 -> E64_DEFAULT_PROFILE
            StandardEinkModelIdentity.NDB,
            StandardEinkModelIdentity.NEB,
            StandardEinkModelIdentity.OTHER,
            -> null
        }

    fun resolve(
        family: BluetoothDeviceFamily,
        modelCandidates: Iterable<String>,
        liveProfile: StandardEinkScreenProfile?,
    ): StandardEinkRoutingResult {
        val identity = identify(modelCandidates)
        // Identity is still reported for other families, but no profile, protocol or waiting state
        // is set.
        if (family != BluetoothDeviceFamily.STANDARD_EINK) {
            return StandardEinkRoutingResult(
                standardBle = false,
                identity = identity,
                wireProtocol = null,
                screenProfile = null,
                profileSource = StandardEinkProfileSource.NONE,
                awaitingLiveProfile = false,
            )
        }

        // A live profile always takes precedence over the built-in E54 and E64 defaults.
        val profile = liveProfile ?: defaultProfileFor(identity)
        val profileSource =
            when {
                liveProfile != null -> StandardEinkProfileSource.LIVE
                identity == StandardEinkModelIdentity.E54 -> StandardEinkProfileSource.E54_DEFAULT
                identity == StandardEinkModelIdentity.E64 -> StandardEinkProfileSource.E64_DEFAULT
                else -> StandardEinkProfileSource.NONE
            }
        // The protocol is derived from the live profile's screen code. Before a live profile
        // arrives, NDB and NEB therefore have a null protocol.
        return StandardEinkRoutingResult(
            standardBle = true,
            identity = identity,
            wireProtocol = wireProtocolFor(family, modelCandidates, liveProfile?.screenCode),
            screenProfile = profile,
            profileSource = profileSource,
            awaitingLiveProfile =
                when (identity) {
                    // Only NDB and NEB wait for a live profile. E54 and E64 have defaults, and
                    // OTHER proceeds without a profile.
                    StandardEinkModelIdentity.NDB,
                    StandardEinkModelIdentity.NEB,
                    -> liveProfile == null
                    StandardEinkModelIdentity.E54,
                    StandardEinkModelIdentity.E64,
                    StandardEinkModelIdentity.OTHER,
                    -> false
                },
        )
    }
}
