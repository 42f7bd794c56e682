/*
 * Opens a transport to the tag for one operation, either reading the device configuration or
 * advancing a projection session by one step, and closes it when that operation returns or throws.
 */
package com.android.inkako.nfc

import android.nfc.Tag

internal class MeikaiMifareTagSessionController(
    private val transportFactory: MeikaiNfcTagTransportFactory = MeikaiNfcTagTransportFactory(),
    private val log: (String) -> Unit = {}
) {
    fun readConfiguration(
        tag: Tag,
        onStatus: (String) -> Unit = {}
    ): MeikaiMifareDeviceReader.Result = transportFactory.connect(tag).use {
        MeikaiMifareDeviceReader(log).readConfiguration(it, onStatus)
    }

    fun advanceProjection(
        tag: Tag,
        session: MeikaiMifareProjectionSession
    ): MeikaiMifareProjectionAction = transportFactory.connect(tag).use {
        session.advance(it)
    }
}
