/*
 * Lists five sync strategies as plain constants with no attached data.
 */
package com.android.inkako.bluetooth

enum class StandardApplicationSyncMode {
    FIRST_BASELINE,
    INCREMENTAL,
    REBUILD_AFTER_DELETION,
    RESEND_ALL,
    CLEAR_ALL
}
