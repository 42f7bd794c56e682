/*
 * Holds the same four picker inputs as a file-private () -> Unit, and each invoke passes them
 * unchanged, in constructor order, to launchAvatarPicker.
 */
package com.android.inkako

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest

/** 头像选择器点击处理器 */
private class AvatarPickerClickAlt(
    private val avatarBusy: Boolean,
    private val fallbackAvatarPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val context: Context,
    private val preferredGalleryAvatarPicker: ManagedActivityResultLauncher<Unit, Uri?>
) : () -> Unit {
    /**
     * avatarBusy stays whatever value was given when this object was built, since it is a plain
     * Boolean and not read from state.
     */
    override fun invoke() = launchAvatarPicker(avatarBusy, fallbackAvatarPicker, context, preferredGalleryAvatarPicker)
}
