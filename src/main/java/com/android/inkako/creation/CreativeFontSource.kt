/*
 * Tags where a CreativeFontScheme comes from, as one of three fixed origins.
 */
package com.android.inkako.creation

enum class CreativeFontSource {
    System,
    Local,
    Server
}
