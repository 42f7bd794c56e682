/*
 * Lists the icons a profile row can show; rows default to Generic.
 */
package com.android.inkako

internal enum class ProfileIcon {
    Messages, CastHistory, Devices, Favorites, MyGallery, CloudGallery, Guide, Feedback, Settings, Developer, Score, Generic
}
