/*
 * Names the two wire protocol versions, V1 and V2.
 */
package com.android.inkako.bluetooth

enum class StandardEinkWireProtocolVersion {
    V1,
    V2,
}
