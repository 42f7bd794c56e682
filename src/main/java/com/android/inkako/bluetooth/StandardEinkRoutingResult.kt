/*
 * Records how a standard e-ink device was routed.
 */
package com.android.inkako.bluetooth

data class StandardEinkRoutingResult(
    val standardBle: Boolean,
    val identity: StandardEinkModelIdentity,
    val wireProtocol: StandardEinkWireProtocolVersion?,
    val screenProfile: StandardEinkScreenProfile?,
    val profileSource: StandardEinkProfileSource,
    val awaitingLiveProfile: Boolean,
) {
    /**
     * True only with standard BLE plus a known protocol and screen profile; awaitingLiveProfile
     * and profileSource are ignored here.
     */
    val readyForProjection: Boolean
        get() = standardBle && wireProtocol != null && screenProfile != null
}
