/*
 * Shows the device's saved creative projects from CreativeProjectStore, leaving out any whose
 * canvasWorkMode is "applicationOutput" (ignoring case). It also offers a card that starts a new
 * project. Three pieces of remembered state drive the screen: the filtered project list, the set
 * of selected ids, and the set of ids waiting for delete confirmation. Selection mode is not a
 * separate flag; it is on whenever the selected set is non-empty, and both the header and each
 * card's tap behaviour follow it. Deleting goes through a confirmation dialog, which calls the
 * store and then rereads the list with the same filter. Each grid cell draws a preview bitmap from
 * CreativeProjectRenderer and formats the project's updatedAt timestamp for display.
 */
package com.android.inkako.creation

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.inkako.localization.InkakoText
import com.android.inkako.localization.inkakoFormat
import com.android.inkako.localization.inkakoTranslatedText
import com.android.inkako.ui.components.InkakoButton
import com.android.inkako.ui.components.InkakoButtonSize
import com.android.inkako.ui.theme.InkakoColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 创作中心：自由创作入口与本机创作记录列表。 */
@Composable
internal fun CreativeHomeScreen(
    store: CreativeProjectStore,
    currentDevice: CreativeDeviceCanvasSnapshot?,
    brandColor: Color,
    onCreateProject: () -> Unit,
    onOpenProject: (CreativeProjectRecord) -> Unit,
) {
    // The list is read from the store only once, when this composable first enters composition,
    // because remember has no keys. The only place it is reassigned is the delete confirmation
    // below, and that must repeat this exact filter or hidden applicationOutput projects would
    // reappear.
    var projects by remember {
        mutableStateOf(store.listProjects().filter { !it.canvasWorkMode.equals("applicationOutput", ignoreCase = true) })
    }
    // Holds project ids, not records, so the selection survives the projects list being replaced.
    // Whether this set is empty decides the header row, the selection badges and what a tap on a
    // card does.
    var selectedProjectIds by remember { mutableStateOf(setOf<String>()) }
    // A non-empty value is what shows the confirmation dialog. It is a snapshot of the selection
    // taken when Delete is pressed, so the dialog's count and the ids it deletes stay fixed while
    // it is open.
    var pendingDeleteIds by remember { mutableStateOf(setOf<String>()) }
    // Keyed on store, so a different store instance gets a new renderer. Because the renderer is
    // also a key of each preview's remember, this causes every preview to be rendered again.
    val renderer = remember(store) { CreativeProjectRenderer(store) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(InkakoColors.background)
            .statusBarsPadding()
            .padding(horizontal = 16.dp)
            .padding(top = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            InkakoText(
                text = "创作中心",
                color = InkakoColors.textPrimary,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
            InkakoText(
                text = "添加文字、图片和贴纸，创作适合设备的画面",
                color = InkakoColors.textSecondary,
                fontSize = 13.sp,
            )
        }

        // The whole card is the tap target and invokes onCreateProject. No project record is
        // created here; that is left to the caller.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onCreateProject),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = brandColor),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(InkakoColors.surface.copy(alpha = 0.18f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Brush,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.size(22.dp),
                    )
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    InkakoText(
                        text = "自由创作",
                        color = Color.White,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // With a device snapshot the subtitle shows its dimensions. For example,
                    // screenWidth 400 and screenHeight 300 give "按 400 × 300 设备画布创建". When
                    // currentDevice is null, the blank-canvas text is used instead.
                    InkakoText(
                        text = currentDevice?.let { "按 ${it.screenWidth} × ${it.screenHeight} 设备画布创建" } ?: "从空白画布开始创作",
                        color = Color.White.copy(alpha = 0.82f),
                        fontSize = 12.sp,
                    )
                }
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(InkakoColors.surface),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Add,
                        contentDescription = inkakoTranslatedText("开始创作"),
                        tint = brandColor,
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
        }

        // The header swaps between a selection toolbar and the plain title, based only on whether
        // any id is selected.
        if (selectedProjectIds.isNotEmpty()) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                InkakoText(
                    text = inkakoFormat("已选择 %lld 项", selectedProjectIds.size),
                    color = InkakoColors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.weight(1f))
                // Select all takes its ids from the filtered projects list, so ids of hidden
                // applicationOutput projects can never enter the selection.
                TextButton(onClick = { selectedProjectIds = projects.map { it.id }.toSet() }) {
                    InkakoText(text = "全选", color = brandColor, fontWeight = FontWeight.Bold)
                }
                // Clearing the set is the only way out of selection mode apart from unselecting
                // every card or deleting. Done and Delete are shown only while the set is
                // non-empty.
                TextButton(onClick = { selectedProjectIds = emptySet() }) {
                    InkakoText(text = "完成", fontWeight = FontWeight.Bold)
                }
                // Only hands the current selection to the dialog. The selection itself stays as it
                // is, so cancelling the dialog returns to the same selected cards.
                TextButton(onClick = { pendingDeleteIds = selectedProjectIds }) {
                    InkakoText(text = "删除", color = InkakoColors.danger, fontWeight = FontWeight.Bold)
                }
            }
        } else {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                InkakoText(
                    text = "我的创作",
                    color = InkakoColors.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.weight(1f))
                // The long-press hint appears only when at least one record is listed, since there
                // is nothing to select otherwise.
                if (projects.isNotEmpty()) {
                    InkakoText(
                        text = "长按选择删除",
                        color = InkakoColors.textSecondary,
                        fontSize = 12.sp,
                    )
                }
            }
        }

        // With no projects, an empty-state card replaces the grid and offers the same create
        // action as the card above.
        if (projects.isEmpty()) {
            CreativeEmptyRecords(
                brandColor = brandColor,
                onCreateProject = onCreateProject,
            )
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxWidth().weight(1f),
            ) {
                // Items are keyed by project id, so after a deletion the remaining cards keep
                // their own remembered previews instead of shifting them to neighbouring cells. A
                // preview is rendered once per distinct project value and renderer, not on every
                // recomposition.
                items(projects, key = { it.id }) { project ->
                    val preview = remember(project, renderer) { renderer.renderPreview(project) }
                    // A tap toggles this id in and out of the set, and removing the last id
                    // empties it, which leaves selection mode. A long press only adds the id, so
                    // long-pressing a card that is already selected keeps it selected.
                    CreativeProjectCard(
                        project = project,
                        preview = preview,
                        brandColor = brandColor,
                        selected = project.id in selectedProjectIds,
                        selectionMode = selectedProjectIds.isNotEmpty(),
                        onOpen = { onOpenProject(project) },
                        onToggleSelection = {
                            selectedProjectIds = if (project.id in selectedProjectIds) {
                                selectedProjectIds - project.id
                            } else {
                                selectedProjectIds + project.id
                            }
                        },
                        onLongClick = { selectedProjectIds = selectedProjectIds + project.id },
                    )
                }
                // Two empty cells are appended after the projects in this two-column grid. With 4
                // projects they form a blank third row. With 3 projects the first fills the empty
                // slot beside the third card and the second starts a new row.
                item { }
                item { }
            }
        }

        // Dismissing or cancelling clears only the pending ids and keeps the selection. Confirming
        // deletes each pending id through the store, rereads the filtered list, and then clears
        // both sets, so the screen leaves selection mode showing what the store still holds.
        if (pendingDeleteIds.isNotEmpty()) {
            AlertDialog(
                onDismissRequest = { pendingDeleteIds = emptySet() },
                icon = {},
                title = {},
                text = {
                    InkakoText(
                        text = inkakoFormat("选中的 %lld 个创作及其画布素材将从本机删除。", pendingDeleteIds.size)
                    )
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            pendingDeleteIds.forEach { store.deleteProject(it) }
                            projects = store.listProjects().filter { !it.canvasWorkMode.equals("applicationOutput", ignoreCase = true) }
                            selectedProjectIds = emptySet()
                            pendingDeleteIds = emptySet()
                        },
                    ) {
                        InkakoText("删除")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { pendingDeleteIds = emptySet() }) {
                        InkakoText("取消")
                    }
                },
            )
        }
    }
}

/**
 * Empty-state card shown instead of the grid when no projects are listed. Its button calls the
 * same onCreateProject callback as the top create card.
 */
@Composable
private fun CreativeEmptyRecords(
    brandColor: Color,
    onCreateProject: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = InkakoColors.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(brandColor.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Layers,
                    contentDescription = null,
                    tint = brandColor,
                    modifier = Modifier.size(24.dp),
                )
            }
            InkakoText(
                text = "还没有创作记录",
                color = InkakoColors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            InkakoText(
                text = "从自由创作开始，保存后会出现在这里。",
                color = InkakoColors.textSecondary,
                fontSize = 12.sp,
            )
            InkakoButton(
                text = "开始创作",
                onClick = onCreateProject,
                size = InkakoButtonSize.Compact,
                modifier = Modifier.padding(top = 4.dp),
            ) {
                Icon(
                    imageVector = Icons.Filled.Add,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                )
            }
        }
    }
}

/**
 * Grid cell for one project. A tap opens the project outside selection mode and toggles its
 * selection inside it, while a long press always goes to onLongClick. The caller decides selection
 * state; the card only draws it, through a border and a corner badge.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun CreativeProjectCard(
    project: CreativeProjectRecord,
    preview: ImageBitmap,
    brandColor: Color,
    selected: Boolean,
    selectionMode: Boolean,
    onOpen: () -> Unit,
    onToggleSelection: () -> Unit,
    onLongClick: () -> Unit,
) {
    // The border is added only for selected cards; otherwise the bare Modifier leaves the chain
    // unchanged. It uses the same 16dp corner radius as the card shape so the outline follows the
    // card's edge.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (selected) {
                    Modifier.border(2.dp, brandColor, RoundedCornerShape(16.dp))
                } else {
                    Modifier
                }
            )
            .combinedClickable(
                onClick = {
                        if (selectionMode) {
                            onToggleSelection()
                        } else {
                            onOpen()
                        }
                    },
                onLongClick = onLongClick,
            ),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = InkakoColors.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Column(
            modifier = Modifier.padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // aspectRatio 1.12 sets height to width divided by 1.12, so a 168dp-wide cell gets a
            // 150dp-tall preview area whatever the project's canvas size is.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.12f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(InkakoColors.screenPaper),
                contentAlignment = Alignment.Center,
            ) {
                // ContentScale.Fit scales the whole bitmap to fit inside the padded box while
                // keeping its proportions, so wide or tall canvases leave paper-coloured margins
                // instead of being cropped.
                Image(
                    bitmap = preview,
                    contentDescription = inkakoTranslatedText("创作预览"),
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(8.dp),
                )
                // In selection mode every card shows the circular badge, so unselected cards show
                // an empty ring. The check icon and brand fill appear only on selected cards.
                if (selectionMode) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(7.dp)
                            .size(26.dp)
                            .clip(CircleShape)
                            .background(if (selected) brandColor else InkakoColors.surface.copy(alpha = 0.92f))
                            .border(1.dp, if (selected) brandColor else InkakoColors.border, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (selected) {
                            Icon(
                                imageVector = Icons.Filled.Check,
                                contentDescription = inkakoTranslatedText("已选择"),
                                tint = Color.White,
                                modifier = Modifier.size(15.dp),
                            )
                        }
                    }
                }
            }
            // The formatted date fills the %@ placeholder of the localized template. It is kept to
            // one line and cut with an ellipsis if it does not fit the narrow cell.
            InkakoText(
                text = inkakoFormat("最后更新 %@", creationDateText(project.updatedAt)),
                color = InkakoColors.textSecondary,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * updatedAt is treated as milliseconds since the epoch, because that is what Date(Long) expects.
 * It is shown as year-month-day and 24-hour time in the device's default locale and time zone, and
 * a new SimpleDateFormat is built on each call.
 */
private fun creationDateText(updatedAt: Long): String {
    return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(updatedAt))
}
