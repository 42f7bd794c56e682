/*
 * Builds the Home tab: a wordmark, a card for the device the app would project to, three create
 * actions and a list that switches between recommended cards and galleries. homeDeviceConnection
 * turns the Bluetooth state and the chosen NFC device into a kind and a line of text. HomeScreen
 * maps that kind to a dot colour, a heading and the screen a tap opens. A picked or photographed
 * image leaves through onProjectImage together with a source name. The chosen section lives in the
 * caller's MutableState, so it is kept while other screens show.
 */
package com.android.inkako

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.inkako.localization.InkakoText
import com.android.inkako.localization.inkakoFormat
import com.android.inkako.ui.components.InkakoButton
import com.android.inkako.ui.components.InkakoButtonSize
import com.android.inkako.ui.components.InkakoButtonVariant
import com.android.inkako.ui.theme.InkakoColors
import kotlinx.coroutines.launch

/** What the home card says of the device the app would project to. */
internal fun homeDeviceConnection(
    bluetoothState: BluetoothNdbUiState,
    nfcDeviceForProjection: AndroidNfcDevice?,
): HomeDeviceConnectionPresentation = when {
    // The branches are tried in order. A ready Bluetooth connection wins over everything, and
    // Bluetooth's connecting and error states win over a bound NFC device: while connecting with
    // an NFC device also bound, the card still says Connecting. A ready connection also needs a
    // non-null device; without one the next branches decide.
    bluetoothState.connectionReady && bluetoothState.connectedDevice != null ->
        HomeDeviceConnectionPresentation(HomeDeviceConnectionKind.Connected, bluetoothState.connectedDevice.name)
    // While connecting, the second line is the controller's status message rather than a device
    // name.
    bluetoothState.connecting ->
        HomeDeviceConnectionPresentation(HomeDeviceConnectionKind.Connecting, bluetoothState.statusMessage)
    // An error is shown only when Bluetooth is neither ready nor connecting, and the error text
    // becomes the card's second line.
    bluetoothState.errorMessage != null ->
        HomeDeviceConnectionPresentation(HomeDeviceConnectionKind.Attention, bluetoothState.errorMessage)
    // The NFC device is shown only when Bluetooth has nothing to report: not ready, not connecting
    // and no error.
    nfcDeviceForProjection != null ->
        HomeDeviceConnectionPresentation(HomeDeviceConnectionKind.Nfc, nfcDeviceForProjection.displayName)
    else -> HomeDeviceConnectionPresentation(HomeDeviceConnectionKind.Disconnected, "未连接设备")
}

/**
 * The Home tab: the device connection card, the create actions and the recommendation section.
 */
@Composable
internal fun HomeScreen(
    contentState: ApiContentState,
    bluetoothState: BluetoothNdbUiState,
    nfcDeviceForProjection: AndroidNfcDevice?,
    homeGallerySection: MutableState<HomeGallerySection>,
    onOpen: (AppDestination) -> Unit,
    onOpenTab: (AppTab) -> Unit,
    onOpenCard: (RemoteCard) -> Unit,
    onOpenGallery: (RemoteGallery) -> Unit,
    onProjectImage: (Bitmap, String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The picker hands back null when the user backs out without choosing, and then nothing
    // happens.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // Decoding runs in a coroutine of the composition's scope, so leaving the screen
            // cancels it. A null decode result projects nothing.
            scope.launch { decodeCreativeCanvasBitmap(context, uri, 2048)?.let { onProjectImage(it, "相册图片") } }
        }
    }
    // TakePicturePreview delivers a small preview bitmap, or null when cancelled. The bitmap is
    // projected as it is, without going through the decoder.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) onProjectImage(bitmap, "拍摄的照片")
    }
    // Derived afresh on every recomposition from the current states, so the card follows Bluetooth
    // and NFC changes without any remembered state of its own.
    val connection = homeDeviceConnection(bluetoothState, nfcDeviceForProjection)
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Image(
                painter = painterResource(R.drawable.inkako_horizontal_wordmark),
                contentDescription = "Inkako",
                modifier = Modifier.height(28.dp),
            )
        }
        item {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(InkakoColors.surface)
                    .clickable {
                        // Only the NFC kind opens the NFC device list. Every other kind, including
                        // a Bluetooth error, opens the general device screen.
                        onOpen(if (connection.kind == HomeDeviceConnectionKind.Nfc) AppDestination.NfcDevices else AppDestination.Devices)
                    }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // This when and the heading's when below list every kind with no else. Adding a
                // kind therefore stops compiling until it gets both a colour and a heading.
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(
                            when (connection.kind) {
                                // A bound NFC device counts as ready, so it shares the success
                                // colour with a connected Bluetooth device.
                                HomeDeviceConnectionKind.Connected, HomeDeviceConnectionKind.Nfc -> InkakoColors.success
                                HomeDeviceConnectionKind.Connecting -> InkakoColors.brand
                                HomeDeviceConnectionKind.Attention -> InkakoColors.danger
                                HomeDeviceConnectionKind.Disconnected -> InkakoColors.textMuted
                            }
                        )
                )
                // weight(1f) gives the text all the width left after the dot and the spacing.
                Column(modifier = Modifier.weight(1f)) {
                    InkakoText(
                        when (connection.kind) {
                            HomeDeviceConnectionKind.Connected -> "蓝牙设备已连接"
                            HomeDeviceConnectionKind.Connecting -> "正在连接蓝牙设备"
                            HomeDeviceConnectionKind.Attention -> "设备连接异常"
                            HomeDeviceConnectionKind.Nfc -> "NFC 设备"
                            HomeDeviceConnectionKind.Disconnected -> "连接设备"
                        },
                        color = InkakoColors.textPrimary,
                        fontWeight = FontWeight.Bold,
                    )
                    // The second line is the text homeDeviceConnection chose: a device name, a
                    // status message, an error or the fixed disconnected text.
                    InkakoText(connection.text, color = InkakoColors.textSecondary, fontSize = 13.sp)
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One button per HomeCreateAction entry, in declaration order. Each has weight 1,
                // so they share the row's width equally, and only Projection uses the primary
                // style.
                HomeCreateAction.entries.forEach { action ->
                    InkakoButton(
                        text = when (action) {
                            HomeCreateAction.Album -> "图册"
                            HomeCreateAction.Projection -> "图片投屏"
                            HomeCreateAction.Camera -> "拍照投屏"
                        },
                        onClick = {
                            when (action) {
                                // Album only switches tab. Projection opens the system photo
                                // picker limited to images. Camera launches the preview camera,
                                // whose contract takes no input, hence null.
                                HomeCreateAction.Album -> onOpenTab(AppTab.Gallery)
                                HomeCreateAction.Projection -> imagePicker.launch(
                                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                                )
                                HomeCreateAction.Camera -> camera.launch(null)
                            }
                        },
                        modifier = Modifier.weight(1f),
                        variant = if (action == HomeCreateAction.Projection) InkakoButtonVariant.Primary else InkakoButtonVariant.Secondary,
                        size = InkakoButtonSize.Compact,
                    )
                }
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // One text button per section. Tapping one writes the shared state, which
                // recomposes this row in the brand colour and swaps the list below.
                HomeGallerySection.entries.forEach { section ->
                    TextButton(onClick = { homeGallerySection.value = section }) {
                        InkakoText(
                            section.title,
                            color = if (homeGallerySection.value == section) InkakoColors.brand else InkakoColors.textSecondary,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // The see-all link appears only beside the Recommend section.
                if (homeGallerySection.value == HomeGallerySection.Recommend) {
                    TextButton(onClick = { onOpen(AppDestination.OfficialRecommendDetail) }) {
                        InkakoText("查看全部", color = InkakoColors.textMuted, fontSize = 13.sp)
                    }
                }
            }
        }
        // The message shows only when both lists are empty, whatever section is selected, so it
        // stays hidden once either list has content.
        if (contentState.message.isNotBlank() && contentState.cards.isEmpty() && contentState.galleries.isEmpty()) {
            item { InkakoText(contentState.message, color = InkakoColors.textMuted, fontSize = 13.sp) }
        }
        when (homeGallerySection.value) {
            // Cards are keyed by recommendIdentity and galleries by id. Each key must be unique
            // within its list, or LazyColumn throws.
            HomeGallerySection.Recommend -> items(contentState.cards, key = { it.recommendIdentity }) { card ->
                HomeContentRow(card.title, card.subtitle, card.imageUrl) { onOpenCard(card) }
            }
            // A gallery's subtitle is its image count put into the format string through
            // inkakoFormat.
            HomeGallerySection.Gallery -> items(contentState.galleries, key = { it.id }) { gallery ->
                HomeContentRow(gallery.title, inkakoFormat("%d 张图片", gallery.imageCount), gallery.coverUrl) { onOpenGallery(gallery) }
            }
        }
    }
}

/**
 * A tappable row with a 56 dp rounded thumbnail and a title, plus a subtitle line only when the
 * subtitle is not blank.
 */
@Composable
private fun HomeContentRow(title: String, subtitle: String, imageUrl: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(InkakoColors.surface)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The thumbnail gets no content description, so the row is described by its title text.
        RemoteBitmapImage(imageUrl = imageUrl, modifier = Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)))
        Column {
            InkakoText(title, color = InkakoColors.textPrimary, fontWeight = FontWeight.SemiBold)
            if (subtitle.isNotBlank()) InkakoText(subtitle, color = InkakoColors.textSecondary, fontSize = 13.sp)
        }
    }
}
