/*
 * Lists the four button styles; the shared samples pass only Secondary.
 */
package com.android.inkako.ui.components

enum class InkakoButtonVariant {
  Primary,
  Secondary,
  Ghost,
  Danger,
}
