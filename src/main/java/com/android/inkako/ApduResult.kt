package com.android.inkako

private data class ApduResult(
    val data: ByteArray,
    val sw1: Int,
    val sw2: Int,
    val raw: ByteArray,
) {
    val statusHex: String get() = "%02X%02X".format(sw1, sw2)
    val dataHex: String get() = data.toHexString()
    /**
     * Only status word 9000 counts as success; every other pair fails.
     */
    val isSuccess: Boolean get() = sw1 == 0x90 && sw2 == 0x00
}
