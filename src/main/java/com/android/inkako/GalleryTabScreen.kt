/*
 * Composes the gallery tab: a header with a create button, a section switch, and either
 * recommended thumbnails or the album grid, plus four dialogs driven by local state. Album order
 * is recomputed on each recomposition from the caller's albums and the locally held order keys.
 * The dialogs only set or clear their own state and delegate the work. The reorder dialog also
 * updates the local keys, so the grid re-sorts at once. LocalAlbumCard draws one album and owns
 * only its menu's open state.
 */
package com.android.inkako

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
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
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
import com.android.inkako.gallery.GalleryAlbumOrderDialog
import com.android.inkako.gallery.GalleryAlbumOrderItem
import com.android.inkako.gallery.GalleryAlbumOrderStore
import com.android.inkako.gallery.LocalAlbum
import com.android.inkako.gallery.LocalAlbumDeleteDialog
import com.android.inkako.gallery.LocalAlbumMenuButton
import com.android.inkako.gallery.LocalAlbumMenuItems
import com.android.inkako.gallery.LocalAlbumNameDialog
import com.android.inkako.gallery.LocalAlbumStore
import com.android.inkako.gallery.localAlbumOrderKey
import com.android.inkako.gallery.orderedHomeLocalRecommendations
import com.android.inkako.gallery.orderedLocalAlbums
import com.android.inkako.localization.InkakoText
import com.android.inkako.localization.inkakoFormat
import com.android.inkako.ui.components.InkakoButton
import com.android.inkako.ui.components.InkakoButtonSize
import com.android.inkako.ui.components.InkakoButtonVariant
import com.android.inkako.ui.theme.InkakoColors
import kotlinx.coroutines.launch

/**
 * 图册页：推荐的本地图片与本地图册（按用户保存的顺序），新建、重命名、删除与排序图册。
 *
 * The albums and the recommended set belong to the caller. Creating opens the new album
 * (CreateLocalAlbumAction sets [selectedLocalAlbumId] and [detail]); rename and delete go through
 * [onRenameAlbum] and [onDeleteAlbum]. The order is read from [galleryAlbumOrderStore] once and
 * written back on every move in the reorder dialog.
 */
@Composable
internal fun GalleryTabScreen(
    localAlbumStore: LocalAlbumStore,
    galleryAlbumOrderStore: GalleryAlbumOrderStore,
    localAlbums: MutableState<List<LocalAlbum>>,
    recommendedLocalAlbumIds: Set<String>,
    homeGallerySection: MutableState<HomeGallerySection>,
    selectedLocalAlbumId: MutableState<String?>,
    detail: MutableState<AppDestination?>,
    onOpenAlbum: (LocalAlbum) -> Unit,
    onRenameAlbum: (LocalAlbum, String) -> Unit,
    onDeleteAlbum: (LocalAlbum) -> Unit,
) {
    // Read here during composition because the create coroutine runs outside composition, where
    // composition locals cannot be read.
    val context = LocalContext.current
    // Tied to this composable, so a pending album creation is cancelled if the tab leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Seeded once on first composition; after that, only the reorder dialog's callback changes it.
    var orderKeys by remember { mutableStateOf(galleryAlbumOrderStore.readOrderKeys()) }
    var creatingAlbum by remember { mutableStateOf(false) }
    var reorderingAlbums by remember { mutableStateOf(false) }
    // A non-null value both opens the rename dialog and names the album it acts on. deletingAlbum
    // below works the same way.
    var renamingAlbum by remember { mutableStateOf<LocalAlbum?>(null) }
    var deletingAlbum by remember { mutableStateOf<LocalAlbum?>(null) }
    // Recomputed on every recomposition, so albums added or renamed in localAlbums show up at
    // once, placed by the current keys.
    val albums = orderedLocalAlbums(localAlbums.value, orderKeys)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(InkakoColors.background)
            .statusBarsPadding()
            .padding(horizontal = 16.dp)
            .padding(top = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            InkakoText(
                text = "图册",
                modifier = Modifier.weight(1f),
                color = InkakoColors.textPrimary,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
            InkakoButton(
                text = "新建图册",
                onClick = { creatingAlbum = true },
                size = InkakoButtonSize.Compact,
                icon = { Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(16.dp)) },
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One button per enum entry. The selected section uses the primary variant and the
            // others use ghost. The choice is written to the caller's holder, so it lives outside
            // this screen.
            HomeGallerySection.entries.forEach { section ->
                InkakoButton(
                    text = section.title,
                    onClick = { homeGallerySection.value = section },
                    variant = if (homeGallerySection.value == section) InkakoButtonVariant.Primary else InkakoButtonVariant.Ghost,
                    size = InkakoButtonSize.Compact,
                )
            }
        }
        when (homeGallerySection.value) {
            HomeGallerySection.Recommend -> {
                // Built from the already ordered album list together with the order keys and the
                // caller's recommended ids.
                val recommendations = orderedHomeLocalRecommendations(albums, orderKeys, recommendedLocalAlbumIds)
                // The placeholder is drawn above the grid; the grid itself is still composed and
                // simply has no items.
                if (recommendations.isEmpty()) {
                    InkakoText(text = "还没有推荐的本地图片", color = InkakoColors.textSecondary, fontSize = 13.sp)
                }
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(recommendations, key = { recommendation -> recommendation.key }) { recommendation ->
                        LocalAlbumThumbnail(
                            uri = recommendation.image.uri,
                            targetSize = 360,
                            modifier = Modifier
                                .aspectRatio(1f)
                                .clip(RoundedCornerShape(12.dp))
                                .clickable {
                                    // The album is looked up by id in the current ordered list
                                    // when the tile is tapped. If no album matches, the tap does
                                    // nothing.
                                    albums.firstOrNull { album -> album.id == recommendation.albumId }?.let(onOpenAlbum)
                                },
                        )
                    }
                }
            }
            HomeGallerySection.Gallery -> {
                if (albums.isEmpty()) {
                    InkakoText(text = "还没有图册，新建一个来整理本机图片", color = InkakoColors.textSecondary, fontSize = 13.sp)
                }
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Keyed by album id, so each card's remembered menu state follows its album
                    // when the order changes.
                    items(albums, key = { album -> album.id }) { album ->
                        LocalAlbumCard(
                            album = album,
                            onOpen = { onOpenAlbum(album) },
                            onReorder = { reorderingAlbums = true },
                            onRename = { renamingAlbum = album },
                            onDelete = { deletingAlbum = album },
                        )
                    }
                }
            }
        }
    }

    if (creatingAlbum) {
        LocalAlbumNameDialog(
            title = "新建图册",
            confirmLabel = "创建",
            initialName = "",
            onConfirm = { name ->
                creatingAlbum = false
                scope.launch {
                    // A new action is built with the caller's holders and invoked once inside the
                    // screen's scope.
                    CreateLocalAlbumAction(
                        localAlbumStore = localAlbumStore,
                        title = name,
                        context = context,
                        localAlbums = localAlbums,
                        selectedLocalAlbumId = selectedLocalAlbumId,
                        detail = detail,
                    )()
                }
            },
            onDismiss = { creatingAlbum = false },
        )
    }
    // Holds the album as it was when the menu was used, so the dialog starts from that title even
    // if the list changes meanwhile.
    renamingAlbum?.let { album ->
        LocalAlbumNameDialog(
            title = "重命名图册",
            confirmLabel = "保存",
            initialName = album.title,
            onConfirm = { name ->
                renamingAlbum = null
                onRenameAlbum(album, name)
            },
            onDismiss = { renamingAlbum = null },
        )
    }
    deletingAlbum?.let { album ->
        LocalAlbumDeleteDialog(
            album = album,
            onConfirm = {
                deletingAlbum = null
                onDeleteAlbum(album)
            },
            onDismiss = { deletingAlbum = null },
        )
    }
    // Items come from the current ordered list. Their keys are built by localAlbumOrderKey, which
    // is the form handed back in onOrderChange and saved.
    if (reorderingAlbums) {
        GalleryAlbumOrderDialog(
            items = albums.map { album ->
                GalleryAlbumOrderItem(
                    key = localAlbumOrderKey(album.id),
                    title = album.title,
                    subtitle = inkakoFormat("%lld 张图片", album.imageCount),
                    isOfficial = false,
                )
            },
            onOrderChange = { keys ->
                galleryAlbumOrderStore.saveOrderKeys(keys)
                orderKeys = keys
            },
            onDismiss = { reorderingAlbums = false },
        )
    }
}

/**
 * One album: its cover (the first image), title, image count and the album menu.
 */
@Composable
private fun LocalAlbumCard(
    album: LocalAlbum,
    onOpen: () -> Unit,
    onReorder: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    // Remembered inside a keyed grid item, so each album has its own open or closed menu state.
    val menuExpanded = remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(InkakoColors.surface)
            .clickable(onClick = onOpen),
    ) {
        // Without a cover, a same-size square placeholder is drawn so every card in a grid row
        // keeps the same height.
        val cover = album.coverImage
        if (cover != null) {
            // Requests a larger thumbnail than the three-column recommendation grid, which asks
            // for 360, because the cards are two to a row.
            LocalAlbumThumbnail(
                uri = cover.uri,
                targetSize = 480,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f),
            )
        } else {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .background(InkakoColors.screenPaper),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.PhotoLibrary,
                    contentDescription = null,
                    tint = InkakoColors.textMuted,
                    modifier = Modifier.size(28.dp),
                )
            }
        }
        Row(
            modifier = Modifier.padding(start = 12.dp, top = 4.dp, bottom = 4.dp, end = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted column takes the remaining width, which keeps the menu button at the
            // end. The title is limited to one line with an ellipsis.
            Column(modifier = Modifier.weight(1f)) {
                InkakoText(
                    text = album.title,
                    color = InkakoColors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                InkakoText(
                    text = inkakoFormat("%lld 张图片", album.imageCount),
                    color = InkakoColors.textSecondary,
                    fontSize = 11.sp,
                )
            }
            Box {
                // The same holder goes to the button and to the menu items, so the button can open
                // the menu and an item can close it after it is chosen.
                LocalAlbumMenuButton(menuExpanded)
                // Placing the menu in the same Box as the button anchors the dropdown to the
                // button's position.
                DropdownMenu(
                    expanded = menuExpanded.value,
                    onDismissRequest = { menuExpanded.value = false },
                ) {
                    LocalAlbumMenuItems(
                        onReorder = onReorder,
                        menuExpanded = menuExpanded,
                        onRename = onRename,
                        onDelete = onDelete,
                    )
                }
            }
        }
    }
}
