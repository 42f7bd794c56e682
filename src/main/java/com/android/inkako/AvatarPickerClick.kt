/*
 * Wraps the four avatar-picker inputs in a no-argument function object, so a click handler can be
 * passed as () -> Unit that forwards them to launchAvatarPicker.
 */
package com.android.inkako

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest

/** 头像选择器点击处理器 */
internal class AvatarPickerClick(
    private val avatarBusy: Boolean,
    private val fallbackAvatarPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val context: Context,
    private val preferredGalleryAvatarPicker: ManagedActivityResultLauncher<Unit, Uri?>
) : () -> Unit {
    /**
     * avatarBusy is a value fixed at construction, so a changed busy state needs a new instance
     * before a click can see it.
     */
    override fun invoke() = launchAvatarPicker(avatarBusy, fallbackAvatarPicker, context, preferredGalleryAvatarPicker)
}
