/*
 * An activity result contract that opens the device's default gallery in multi-select mode and
 * returns the chosen image URIs. The private builder serves both isAvailable and createIntent. It
 * finds the default handler for an ACTION_PICK probe on external images and rejects the system
 * chooser and this app. It then builds a GET_CONTENT request pinned to that package. Callers
 * should check isAvailable first, because createIntent throws when the builder yields null.
 * parseResult merges the single data URI with every clip data item.
 */
package com.android.inkako.gallery

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContract

class PreferredGalleryMultipleImages : ActivityResultContract<Unit, List<Uri>>() {

    override fun createIntent(context: Context, input: Unit): Intent =
        createPreferredGalleryIntent(context)
            ?: throw IllegalStateException("No compatible gallery multi-select activity")

    override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> {
        // A cancelled pick or a missing result intent gives an empty list rather than an error.
        if (resultCode != Activity.RESULT_OK || intent == null) return emptyList()
        // The linked set keeps pick order and removes duplicates, so a URI that appears both as
        // data and as the first clip item is returned once.
        val uris = linkedSetOf<Uri>()
        intent.data?.let(uris::add)
        intent.clipData?.let { clipData ->
            repeat(clipData.itemCount) { index ->
                clipData.getItemAt(index).uri?.let(uris::add)
            }
        }
        return uris.toList()
    }

    companion object {
        fun isAvailable(context: Context): Boolean =
            createPreferredGalleryIntent(context) != null

        private fun createPreferredGalleryIntent(context: Context): Intent? {
            val packageManager = context.packageManager
            val probe = Intent(Intent.ACTION_PICK)
                .setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
            // With MATCH_DEFAULT_ONLY, only an activity that answers the default category counts;
            // when nothing resolves, the builder returns null and isAvailable reports false.
            val galleryActivity =
                packageManager
                    .resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY)
                    ?.activityInfo
                    ?: return null
            // Skip the system chooser and this app itself as the default handler.
            val galleryPackage =
                galleryActivity.packageName
                    ?.takeIf { it != "android" && it != context.packageName }
                    ?: return null

            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "image/*"
                addCategory(Intent.CATEGORY_OPENABLE)
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                setPackage(galleryPackage)
            }

            // Huawei galleries need their own extras to enable multi-selection.
            if (galleryActivity.name.startsWith(HUAWEI_GALLERY_ACTIVITY_PREFIX)) {
                intent.putExtra(HUAWEI_SUPPORT_MULTIPICK_ITEMS_EXTRA, true)
                intent.putExtra(HUAWEI_RETURN_URIS_FOR_MULTIPICK_EXTRA, true)
                intent.putExtra(HUAWEI_MIN_SELECT_COUNT_EXTRA, 1)
                // The selection range is set to at least one and at most HUAWEI_PUBLIC_PICKER_MAX
                // items.
                intent.putExtra(HUAWEI_MAX_SELECT_COUNT_EXTRA, HUAWEI_PUBLIC_PICKER_MAX)
            }
            // A package that handles ACTION_PICK may still not handle this GET_CONTENT request, so
            // the request is resolved once more and dropped if no activity matches.
            return intent.takeIf {
                packageManager.resolveActivity(it, PackageManager.MATCH_DEFAULT_ONLY) != null
            }
        }

        private const val HUAWEI_GALLERY_ACTIVITY_PREFIX = "com.huawei."
        private const val HUAWEI_SUPPORT_MULTIPICK_ITEMS_EXTRA = "support-multipick-items"
        private const val HUAWEI_RETURN_URIS_FOR_MULTIPICK_EXTRA = "return-uris-for-multipick"
        private const val HUAWEI_MIN_SELECT_COUNT_EXTRA = "min-select-count"
        private const val HUAWEI_MAX_SELECT_COUNT_EXTRA = "max-select-count"
        private const val HUAWEI_PUBLIC_PICKER_MAX = 500
    }
}
