/*
 * State machine that holds an image payload across a disconnect and reconnect. begin stores the
 * packets and moves from IDLE to DISCONNECTING, and markDisconnected moves on to RECONNECTING.
 * takePayloadWhenChannelReady then hands the payload over once and returns to IDLE. Calls made out
 * of order return false or null and change nothing, while cancel clears everything from any stage.
 */
package com.android.inkako.bluetooth

internal class InkcardProjectionReconnectCoordinator {
    enum class Stage {
        IDLE,
        DISCONNECTING,
        RECONNECTING,
    }

    data class Payload(
        val packets: List<BleWritePacket>,
        val encodedSize: Int,
    )

    var stage: Stage = Stage.IDLE
        private set

    private var payload: Payload? = null

    fun begin(packets: List<BleWritePacket>, encodedSize: Int): Boolean {
        // Refuses while another cycle is running, or when there are no packets or the size is not
        // positive.
        if (stage != Stage.IDLE || packets.isEmpty() || encodedSize <= 0) return false
        payload = Payload(packets, encodedSize)
        stage = Stage.DISCONNECTING
        return true
    }

    fun markDisconnected(): Boolean {
        if (stage != Stage.DISCONNECTING || payload == null) return false
        stage = Stage.RECONNECTING
        return true
    }

    fun takePayloadWhenChannelReady(): Payload? {
        if (stage != Stage.RECONNECTING) return null
        val currentPayload = payload ?: return null
        payload = null
        stage = Stage.IDLE
        return currentPayload
    }

    fun cancel() {
        payload = null
        stage = Stage.IDLE
    }

    companion object {
        const val DISCONNECT_TIMEOUT_MS = 5_000L
        const val RECONNECT_TIMEOUT_MS = 18_000L
    }
}
