// Robolectric shadows of IsoDep, NfcA and MifareUltralight that send every transceive to the StandInNfcCard registered for the tag; add them with @Config(shadows = [...]).
package com.android.inkako

import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.MifareUltralight
import android.nfc.tech.NfcA
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBasicTagTechnology

/**
 * Shared part: the card is looked up from the tag given to the constructor (the platform
 * constructor, which reads the tag service, does not run); a handle must be connected to
 * transceive; timeouts are kept, and the length limit is [maxLength]. Robolectric takes the
 * methods of a technology only from its own shadow class, so each one below names them again.
 */
abstract class StandInTagTechnologyShadow(private val maxLength: Int) : ShadowBasicTagTechnology() {
    private lateinit var card: StandInNfcCard
    private var timeoutMillis = 0

    protected fun attach(tag: Tag) {
        card = StandInNfcCard.find(tag)
    }

    @Implementation
    override fun connect() {
        super.connect()
        card.connected()
    }

    protected fun storeTimeout(timeout: Int) {
        timeoutMillis = timeout
    }

    protected fun storedTimeout(): Int = timeoutMillis

    protected fun maxLength(): Int = maxLength

    @Throws(IOException::class)
    protected fun exchange(data: ByteArray): ByteArray {
        if (!isConnected()) throw IOException("not connected")
        return card.exchange(data)
    }
}

@Implements(IsoDep::class)
class StandInIsoDepShadow : StandInTagTechnologyShadow(261) {
    @Implementation protected fun __constructor__(tag: Tag) = attach(tag)
    @Implementation protected fun setTimeout(timeout: Int) = storeTimeout(timeout)
    @Implementation protected fun getTimeout(): Int = storedTimeout()
    @Implementation protected fun getMaxTransceiveLength(): Int = maxLength()
    @Implementation protected fun transceive(data: ByteArray): ByteArray = exchange(data)
}

@Implements(NfcA::class)
class StandInNfcAShadow : StandInTagTechnologyShadow(253) {
    @Implementation protected fun __constructor__(tag: Tag) = attach(tag)
    @Implementation protected fun setTimeout(timeout: Int) = storeTimeout(timeout)
    @Implementation protected fun getTimeout(): Int = storedTimeout()
    @Implementation protected fun getMaxTransceiveLength(): Int = maxLength()
    @Implementation protected fun transceive(data: ByteArray): ByteArray = exchange(data)
}

@Implements(MifareUltralight::class)
class StandInMifareUltralightShadow : StandInTagTechnologyShadow(253) {
    @Implementation protected fun __constructor__(tag: Tag) = attach(tag)
    @Implementation protected fun setTimeout(timeout: Int) = storeTimeout(timeout)
    @Implementation protected fun getTimeout(): Int = storedTimeout()
    @Implementation protected fun getMaxTransceiveLength(): Int = maxLength()
    @Implementation protected fun transceive(data: ByteArray): ByteArray = exchange(data)
}
