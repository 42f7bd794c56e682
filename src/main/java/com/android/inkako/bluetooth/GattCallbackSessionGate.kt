/*
 * Accepts a callback only when its session is the very same instance as the active one.
 */
package com.android.inkako.bluetooth

internal object GattCallbackSessionGate {
    fun accepts(activeSession: Any?, callbackSession: Any): Boolean = activeSession === callbackSession
}
