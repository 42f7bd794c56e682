package com.android.inkako.bluetooth

/** How a standard e-ink screen profile was supplied after routing. */
enum class StandardEinkProfileSource {
    LIVE,
    E54_DEFAULT,
    E64_DEFAULT,
    /**
     * Neither a live profile nor a built-in default applied.
     */
    NONE,
}
