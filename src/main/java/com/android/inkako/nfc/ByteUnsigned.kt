/*
 * Maps a signed byte to its unsigned 0 to 255 value by masking the low eight bits.
 */
package com.android.inkako.nfc

private val Byte.unsigned: Int get() = toInt() and 0xff
