/*
 * Lists the two button sizes; the shared samples pass Compact.
 */
package com.android.inkako.ui.components

enum class InkakoButtonSize {
  Compact,
  Regular,
}
