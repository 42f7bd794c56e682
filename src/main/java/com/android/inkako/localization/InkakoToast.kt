/*
 * Builds a Toast after passing its text and InkakoLanguageRuntime.current through
 * localizedKnownText, so the message follows the active language.
 */
package com.android.inkako.localization

import android.content.Context
import android.widget.Toast

object InkakoToast {
    val LENGTH_SHORT = Toast.LENGTH_SHORT
    val LENGTH_LONG = Toast.LENGTH_LONG

    fun makeText(context: Context, text: CharSequence?, duration: Int): Toast {
        // A null text becomes an empty string before the lookup.
        val source = text?.toString().orEmpty()
        return Toast.makeText(
            context,
            context.localizedKnownText(source, InkakoLanguageRuntime.current),
            duration,
        )
    }
}
