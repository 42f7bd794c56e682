/*
 * Models a pending NFC operation as one of three cases: a device scan, an image projection
 * carrying a session id, payload and optional Meikai Mifare session, or APDU command strings.
 */
package com.android.inkako

import com.android.inkako.nfc.MeikaiMifareProjectionSession

internal sealed interface PendingNfcOperation {
    data object ScanDevice : PendingNfcOperation
    data class Project(
        val sessionId: Long,
        val payload: ProjectionPayload,
        val meikaiMifareSession: MeikaiMifareProjectionSession? = null,
    ) : PendingNfcOperation

    data class ApduTest(val commands: List<String>) : PendingNfcOperation
}
