/*
 * A banner record made of id, title, subtitle, image URL and link strings.
 */
package com.android.inkako

internal data class RemoteBanner(
    val id: String,
    val title: String,
    val subtitle: String,
    val imageUrl: String,
    val link: String,
)
