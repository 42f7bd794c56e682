/*
 * Lists the four named model identities plus OTHER, with no attached logic.
 */
package com.android.inkako.bluetooth

enum class StandardEinkModelIdentity {
    E54,
    E64,
    NDB,
    NEB,
    OTHER
}
