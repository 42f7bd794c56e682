/*
 * An activity result contract that picks one image through the best-ranked gallery activity on the
 * device. The builder lists every default ACTION_PICK handler for external images and scores each
 * with galleryActivityScore. It keeps the highest positive score and targets that exact activity
 * with a copy of the probe. isAvailable and createIntent share this builder, and createIntent
 * throws when no candidate survives. parseResult prefers the data URI and falls back to the first
 * clip data item.
 */
package com.android.inkako.gallery

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContract
import java.util.Locale

class PreferredGallerySingleImage : ActivityResultContract<Unit, Uri?>() {

    override fun createIntent(context: Context, input: Unit): Intent =
        createPreferredGalleryIntent(context)
            ?: throw IllegalStateException("No compatible gallery activity")

    override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
        if (resultCode != Activity.RESULT_OK || intent == null) return null
        // For example, a result with no data but two clip items returns the first item's URI, and
        // an empty clip gives null.
        return intent.data ?: intent.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
    }

    companion object {
        fun isAvailable(context: Context): Boolean =
            createPreferredGalleryIntent(context) != null

        private fun createPreferredGalleryIntent(context: Context): Intent? {
            val packageManager = context.packageManager
            val probe = Intent(Intent.ACTION_PICK)
                .setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
            // Entries without activityInfo are skipped and non-positive scores are filtered out.
            // maxByOrNull keeps the first entry among equal top scores and returns null on an
            // empty list, which ends the builder with null.
            val hostMatch =
                packageManager
                    .queryIntentActivities(probe, PackageManager.MATCH_DEFAULT_ONLY)
                    .mapNotNull { resolveInfo ->
                        val activity = resolveInfo.activityInfo ?: return@mapNotNull null
                        val systemApp =
                            activity.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0
                        Triple(
                            activity.packageName,
                            activity.name,
                            galleryActivityScore(
                                packageName = activity.packageName,
                                activityName = activity.name,
                                systemApp = systemApp
                            )
                        )
                    }
                    .filter { it.third > 0 }
                    .maxByOrNull { it.third }
                    ?: return null

            // Relative activity names are resolved against their package.
            val activityName =
                if (hostMatch.second.startsWith('.')) {
                    "${hostMatch.first}${hostMatch.second}"
                } else {
                    hostMatch.second
                }
            // Copying the probe keeps the ACTION_PICK action, the external images URI and the
            // image type, and only adds an explicit component.
            val intent = Intent(probe).apply {
                setClassName(hostMatch.first, activityName)
                putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // If the chosen component cannot be resolved under MATCH_DEFAULT_ONLY, no intent is
            // returned.
            return intent.takeIf {
                packageManager.resolveActivity(it, PackageManager.MATCH_DEFAULT_ONLY) != null
            }
        }

        // Heuristic ranking of pick activities; non-positive scores are not galleries.
        internal fun galleryActivityScore(
            packageName: String,
            activityName: String,
            systemApp: Boolean
        ): Int {
            val normalizedPackage = packageName.lowercase(Locale.ROOT)
            val normalizedActivity = activityName.lowercase(Locale.ROOT)
            // Worked example: a non-system package "org.sample.photos" with activity
            // "org.sample.photos.PickActivity" scores 0 + 100 (photos) + 50 (photo) + 15 (pick) =
            // 165.
            var score = if (systemApp) 10 else 0

            // Only an exact match or a listed name followed by a dot gets the bonus, so
            // subpackages match but a longer name without a dot does not.
            if (preferredGalleryPackages.any {
                    normalizedPackage == it || normalizedPackage.startsWith("$it.")
                }
            ) {
                score += 200
            }
            if (normalizedPackage.contains("gallery") || normalizedPackage.contains("photos")) {
                score += 100
            }
            if (normalizedActivity.contains("gallery") ||
                normalizedActivity.contains("album") ||
                normalizedActivity.contains("photo")
            ) {
                score += 50
            }
            if (normalizedActivity.contains("select") || normalizedActivity.contains("pick")) {
                score += 15
            }
            if (normalizedPackage.contains("document") ||
                normalizedPackage.contains("filemanager") ||
                normalizedActivity.contains("document") ||
                normalizedActivity.contains("file") ||
                normalizedActivity.contains("camera")
            ) {
                // The 250 penalty exceeds the 175 that the system, package and activity bonuses
                // can add together, so a penalized activity stays positive only if its package is
                // in the preferred set.
                score -= 250
            }
            return score
        }

        /**
         * Names are compared against the lowercased package, so each entry must be lowercase to
         * match.
         */
        private val preferredGalleryPackages = setOf(
            "com.android.gallery3d",
            "com.huawei.photos",
            "com.google.android.apps.photos",
            "com.sec.android.gallery3d",
            "com.miui.gallery",
            "com.coloros.gallery3d",
            "com.oplus.gallery",
            "com.vivo.gallery"
        )
    }
}
