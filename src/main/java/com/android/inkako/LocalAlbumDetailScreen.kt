/*
 * Shows one local album as a three-column grid of thumbnails and lets the user add images, open
 * one, remove it, or rename and delete the album. The album is looked up by id in the shared
 * localAlbums state on every recomposition, so any code that replaces that list redraws this
 * screen. The import and removal helpers at the bottom launch store work on the screen's coroutine
 * scope and write the reloaded list back into that same state. Rename and delete are only
 * requested here, through dialogs; the work itself belongs to the callbacks the caller passes in.
 * The image, rename and delete dialogs are driven by local flags and composed after the main
 * column, on top of it.
 */
package com.android.inkako

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.android.inkako.gallery.LocalAlbum
import com.android.inkako.gallery.LocalAlbumDeleteDialog
import com.android.inkako.gallery.LocalAlbumImageRef
import com.android.inkako.gallery.LocalAlbumMenuButton
import com.android.inkako.gallery.LocalAlbumMenuItems
import com.android.inkako.gallery.LocalAlbumNameDialog
import com.android.inkako.gallery.LocalAlbumStore
import com.android.inkako.gallery.PreferredGalleryMultipleImages
import com.android.inkako.localization.InkakoText
import com.android.inkako.localization.InkakoToast
import com.android.inkako.localization.inkakoFormat
import com.android.inkako.ui.components.InkakoButton
import com.android.inkako.ui.components.InkakoButtonSize
import com.android.inkako.ui.components.InkakoButtonVariant
import com.android.inkako.ui.theme.InkakoColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 本地图册详情：图册中的图片，从系统相册导入、移出图片，重命名与删除图册。
 *
 * The album shown is the one in [localAlbums] whose id is [selectedLocalAlbumId]; once it is gone
 * (deleted elsewhere) a notice stands in. Images are imported through the preferred gallery when
 * one is installed, otherwise through the system photo picker. Tapping an image opens it, with
 * the actions that hand it on ([onUseImageForCreation], [onProjectImage]) or remove it.
 */
@Composable
internal fun LocalAlbumDetailScreen(
    localAlbumStore: LocalAlbumStore,
    localAlbums: MutableState<List<LocalAlbum>>,
    selectedLocalAlbumId: String?,
    onBack: () -> Unit,
    onRenameAlbum: (LocalAlbum, String) -> Unit,
    onDeleteAlbum: (LocalAlbum) -> Unit,
    onUseImageForCreation: (Uri) -> Unit,
    onProjectImage: (Uri) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Looked up again on each recomposition rather than remembered, so a rename, import or removal
    // that replaces localAlbums shows here at once, and a deletion turns this into null.
    val album = localAlbums.value.firstOrNull { candidate -> candidate.id == selectedLocalAlbumId }
    // Kept as a MutableState rather than a delegated var because the menu button and the menu
    // items both read and write it: the button opens the menu and the items close it.
    val menuExpanded = remember { mutableStateOf(false) }
    var renamingAlbum by remember { mutableStateOf(false) }
    var deletingAlbum by remember { mutableStateOf(false) }
    // The image whose dialog is open; null means no dialog. It holds the reference taken at the
    // tap, so the dialog keeps showing that image even if a later reload changes the album.
    var openedImage by remember { mutableStateOf<LocalAlbumImageRef?>(null) }
    // Both pickers share this callback. A cancelled pick yields an empty list and is ignored. The
    // album check covers an album deleted while the picker was open, because the launcher calls
    // the latest version of this lambda.
    val onImagesPicked: (List<Uri>) -> Unit = { uris ->
        if (album != null && uris.isNotEmpty()) {
            importLocalAlbumImages(scope, localAlbumStore, localAlbums, context, album.id, uris)
        }
    }
    // The contract is remembered because the launcher is keyed on its contract; a new contract
    // object on every recomposition would register the launcher again.
    val preferredGalleryPicker = rememberLauncherForActivityResult(
        remember { PreferredGalleryMultipleImages() },
        onImagesPicked,
    )
    val fallbackPicker = rememberLauncherForActivityResult(
        remember { ActivityResultContracts.PickMultipleVisualMedia() },
        onImagesPicked,
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(InkakoColors.background)
            .statusBarsPadding()
            .padding(horizontal = 16.dp)
            .padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Back button, a title block taking the spare width, and the album menu only when the
        // album exists.
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            Column(modifier = Modifier.weight(1f)) {
                // With no album the title falls back to the destination's own title, so the header
                // still reads sensibly above the missing-album notice.
                InkakoText(
                    text = album?.title ?: AppDestination.LocalAlbumDetail.title,
                    color = InkakoColors.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (album != null) {
                    InkakoText(
                        text = inkakoFormat("%lld 张图片", album.imageCount),
                        color = InkakoColors.textSecondary,
                        fontSize = 12.sp,
                    )
                }
            }
            if (album != null) {
                Box {
                    LocalAlbumMenuButton(menuExpanded)
                    DropdownMenu(
                        expanded = menuExpanded.value,
                        onDismissRequest = { menuExpanded.value = false },
                    ) {
                        // No reorder action is passed on this page. Rename and delete only raise
                        // the local flags; the dialogs below do the asking.
                        LocalAlbumMenuItems(
                            onReorder = null,
                            menuExpanded = menuExpanded,
                            onRename = { renamingAlbum = true },
                            onDelete = { deletingAlbum = true },
                        )
                    }
                }
            }
        }
        if (album == null) {
            InkakoText(text = "图册不存在或已删除", color = InkakoColors.textSecondary, fontSize = 13.sp)
            // Ends the column's content early: with no album there is nothing to add to, so the
            // add button, empty hint and grid are not composed.
            return@Column
        }
        InkakoButton(
            text = "添加图片",
            onClick = {
                if (PreferredGalleryMultipleImages.isAvailable(context)) {
                    // The preferred gallery's contract takes no request, hence Unit. Availability
                    // is checked on every tap, so installing or removing that app takes effect
                    // without reopening the screen.
                    preferredGalleryPicker.launch(Unit)
                } else {
                    fallbackPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }
            },
            modifier = Modifier.fillMaxWidth(),
            icon = { Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(18.dp)) },
        )
        // The hint sits above the grid; the grid is still composed, just with no items.
        if (album.images.isEmpty()) {
            InkakoText(text = "图册里还没有图片", color = InkakoColors.textSecondary, fontSize = 13.sp)
        }
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Keyed by image id so thumbnails keep their loaded state when a reload inserts or
            // drops images before them. A decode bound of 360 pixels suits these small cells,
            // against 1080 in the dialog.
            items(album.images, key = { image -> image.id }) { image ->
                LocalAlbumThumbnail(
                    uri = image.uri,
                    targetSize = 360,
                    modifier = Modifier
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .clickable { openedImage = image },
                )
            }
        }
    }

    // The dialogs below all act on the album, so none of them is composed once it is gone.
    if (album == null) return
    // Every action first clears openedImage, so the dialog closes before the image is handed on or
    // the removal starts.
    openedImage?.let { image ->
        LocalAlbumImageDialog(
            image = image,
            onUseForCreation = {
                openedImage = null
                onUseImageForCreation(Uri.parse(image.uri))
            },
            onProject = {
                openedImage = null
                onProjectImage(Uri.parse(image.uri))
            },
            onRemove = {
                openedImage = null
                removeLocalAlbumImages(scope, localAlbumStore, localAlbums, context, album.id, setOf(image.id))
            },
            onDismiss = { openedImage = null },
        )
    }
    // Closes before calling onRenameAlbum; the new title appears here only once the caller
    // replaces localAlbums.
    if (renamingAlbum) {
        LocalAlbumNameDialog(
            title = "重命名图册",
            confirmLabel = "保存",
            initialName = album.title,
            onConfirm = { name ->
                renamingAlbum = false
                onRenameAlbum(album, name)
            },
            onDismiss = { renamingAlbum = false },
        )
    }
    // After onDeleteAlbum this screen stays until the caller navigates away; if localAlbums loses
    // the album first, the missing-album notice shows instead.
    if (deletingAlbum) {
        LocalAlbumDeleteDialog(
            album = album,
            onConfirm = {
                deletingAlbum = false
                onDeleteAlbum(album)
            },
            onDismiss = { deletingAlbum = false },
        )
    }
}

/**
 * One image, larger, with what can be done with it.
 */
@Composable
private fun LocalAlbumImageDialog(
    image: LocalAlbumImageRef,
    onUseForCreation: () -> Unit,
    onProject: () -> Unit,
    onRemove: () -> Unit,
    onDismiss: () -> Unit,
) {
    val width = image.width
    val height = image.height
    // Width over height from the stored size, or square when either is unknown. The preview clamps
    // it to 0.5..2: a 4000×3000 photo keeps 1.33, while a 1000×4000 one (0.25) is drawn at 0.5 and
    // cropped, so the box is never taller than twice its width.
    val aspectRatio = if (width != null && height != null) width.toFloat() / height else 1f
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            color = InkakoColors.surface,
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The same composable as the grid cells, decoded at the larger 1080-pixel bound
                // for the enlarged view.
                LocalAlbumThumbnail(
                    uri = image.uri,
                    targetSize = 1080,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(aspectRatio.coerceIn(0.5f, 2f))
                        .clip(RoundedCornerShape(14.dp)),
                )
                // The file-name line is left out when the image has no display name.
                image.displayName?.let { displayName ->
                    InkakoText(
                        text = displayName,
                        color = InkakoColors.textSecondary,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    InkakoButton(text = "用于创作", onClick = onUseForCreation, modifier = Modifier.weight(1f), size = InkakoButtonSize.Compact)
                    InkakoButton(text = "投屏", onClick = onProject, modifier = Modifier.weight(1f), size = InkakoButtonSize.Compact)
                }
                InkakoButton(
                    text = "移出图册",
                    onClick = onRemove,
                    modifier = Modifier.fillMaxWidth(),
                    variant = InkakoButtonVariant.Danger,
                    size = InkakoButtonSize.Compact,
                )
            }
        }
    }
}

/**
 * Adds picked images to the album. Store work runs on IO; the album list is replaced, or a toast
 * shown, back on the scope's dispatcher. URIs the app cannot keep reading are left out by the
 * store, without an error.
 */
internal fun importLocalAlbumImages(
    scope: CoroutineScope,
    localAlbumStore: LocalAlbumStore,
    localAlbums: MutableState<List<LocalAlbum>>,
    context: Context,
    albumId: String,
    uris: List<Uri>,
) {
    // Launched on the caller's scope. For the detail screen that scope is cancelled when the
    // screen leaves composition, and a result arriving afterwards is not written back.
    scope.launch {
        // The result carries a pair; only its second part, the reloaded album list, is used here.
        withContext(Dispatchers.IO) { importAlbumImages(localAlbumStore, albumId, uris) }
            .onSuccess { (_, albums) -> localAlbums.value = albums }
            .onFailure {
                // Any failure from the store ends in this single toast; localAlbums is only
                // written on success, so it is never left half updated.
                InkakoToast.makeText(context, "图片导入失败，请稍后重试", InkakoToast.LENGTH_SHORT).show()
            }
    }
}

/**
 * Removes images from the album (never from the device), the same way as the import.
 */
internal fun removeLocalAlbumImages(
    scope: CoroutineScope,
    localAlbumStore: LocalAlbumStore,
    localAlbums: MutableState<List<LocalAlbum>>,
    context: Context,
    albumId: String,
    imageIds: Set<String>,
) {
    // Same shape as the import: one launch, the store call and reload on IO, then either the new
    // list or a toast.
    scope.launch {
        // Takes a set so several images can go in one call; the image dialog passes a single id.
        withContext(Dispatchers.IO) { removeLocalAlbumImagesAndReload(localAlbumStore, albumId, imageIds) }
            .onSuccess { albums -> localAlbums.value = albums }
            .onFailure {
                InkakoToast.makeText(context, "图片移出失败，请稍后重试", InkakoToast.LENGTH_SHORT).show()
            }
    }
}
