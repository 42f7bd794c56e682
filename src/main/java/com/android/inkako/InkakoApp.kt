/*
 * Holds the app's top-level state and routing. It creates the api client, the stores and the
 * Bluetooth controller once and passes them, with callbacks, to every screen. Navigation is two
 * states: a bottom-bar tab and an optional detail destination that covers the tabs and hides the
 * bar. Back goes up through a parent table, or from the projection preview to where it was asked
 * for. Images from every source reach openProjectionPreview, which needs a ready Bluetooth device
 * or an NFC device.
 */
package com.android.inkako

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Brush
import androidx.compose.material.icons.outlined.Feedback
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.android.inkako.creation.CreativeCanvasImageLoader.MAX_CANVAS_DECODE_EDGE
import com.android.inkako.creation.CreativeCanvasOpenCoordinator
import com.android.inkako.creation.CreativeDeviceCanvasSnapshot
import com.android.inkako.creation.CreativeEditorScreen
import com.android.inkako.creation.CreativeHomeScreen
import com.android.inkako.gallery.GalleryAlbumOrderStore
import com.android.inkako.gallery.LocalAlbum
import com.android.inkako.gallery.LocalAlbumStore
import com.android.inkako.creation.CreativeProjectRecord
import com.android.inkako.creation.CreativeProjectStore
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.components.InkakoIconButton
import com.android.inkako.ui.components.InkakoComponentsSharedContent
import com.android.inkako.ui.theme.InkakoColors
import com.android.inkako.ui.theme.InkakoMint40
import com.android.inkako.ui.theme.InkakoSage40
import com.android.inkako.ui.theme.InkakoViolet40
import com.android.inkako.ui.theme.InkakoWarm40

/** The brand colours the developer settings' themeColorKey chooses among; "violet" is the default. */
internal val themeColorOptions = listOf(
    ThemeColorOption("violet", "紫色", InkakoViolet40),
    ThemeColorOption("mint", "薄荷", InkakoMint40),
    ThemeColorOption("sage", "灰绿", InkakoSage40),
    ThemeColorOption("warm", "暖棕", InkakoWarm40),
)

/**
 * The app below the shell: the current tab, the open detail destination over it, and the objects
 * the screens share.
 */
@Composable
internal fun InkakoApp(
    sharedImageUri: Uri?,
    onSharedImageConsumed: () -> Unit,
    nfcUiState: NfcUiState,
    projectionUiState: ProjectionUiState,
    nfcScanUiState: NfcScanUiState,
    nfcApduTestUiState: NfcApduTestUiState,
    nfcDeviceForTesting: AndroidNfcDevice?,
    nfcDeviceForProjection: AndroidNfcDevice?,
    nfcDebugLog: List<NfcDebugLogEntry>,
    onNfcDebugLog: (NfcDebugLogEntry) -> Unit,
    onClearNfcDebugLog: () -> Unit,
    onRefreshNfcState: () -> Unit,
    onOpenNfcSettings: () -> Unit,
    onStartProjection: (Bitmap) -> Unit,
    onContinuePreparedProjection: (ProjectionPayload) -> Unit,
    onStopProjection: () -> Unit,
    onStartNfcScan: () -> Unit,
    onStopNfcScan: () -> Unit,
    onNfcDeviceRemovedFromTesting: (AndroidNfcDevice?) -> Unit,
    onNfcDeviceSelectedForProjection: (AndroidNfcDevice?) -> Unit,
    onProjectionDataWriteRequested: (List<String>) -> Unit,
    onStopProjectionDataWrite: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Made once for InkakoApp's time in composition. Every read and save of settings, session and
    // favourites below goes through this one instance.
    val store = remember { InkakoStore(context) }
    // Read from the store once. Later changes come only from the developer screens, which save to
    // the store before setting this state.
    var developerSettings by remember { mutableStateOf(store.readDeveloperSettings()) }
    // One client on the stored root URL; a new root URL from the developer screen makes a new one.
    val api = remember(developerSettings.rootUrl) { InkakoApi(developerSettings.rootUrl, context.applicationContext) }
    // Starts from the stored session and is replaced by whatever session the remote refresh
    // returns.
    var session by remember { mutableStateOf(store.readSession()) }
    // Starts with loading set, so screens can tell "no data yet" apart from empty data until the
    // refresh replaces it.
    var contentState by remember { mutableStateOf(ApiContentState(loading = true)) }
    val creationStore = remember { CreativeProjectStore(context) }
    val localAlbumStore = remember { LocalAlbumStore(context) }
    val galleryAlbumOrderStore = remember { GalleryAlbumOrderStore(context) }
    val localAlbums = remember { mutableStateOf<List<LocalAlbum>>(emptyList()) }
    val recommendedLocalAlbumIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val selectedLocalAlbumId = remember { mutableStateOf<String?>(null) }
    // tab and detail together decide what is drawn. While a detail is open, tab keeps its value,
    // so clearing the detail returns to the same tab.
    val tab = remember { mutableStateOf(AppTab.Home) }
    val detail = remember { mutableStateOf<AppDestination?>(null) }
    // Kept here rather than inside HomeScreen, so the chosen section survives switching tabs. The
    // gallery tab and the album opener also write it.
    val homeGallerySection = remember { mutableStateOf(HomeGallerySection.Recommend) }
    val selectedGallery = remember { mutableStateOf<RemoteGallery?>(null) }
    val selectedUserGallery = remember { mutableStateOf<RemoteUserGallery?>(null) }
    val selectedMessage = remember { mutableStateOf<RemoteUserMessage?>(null) }
    val selectedGuide = remember { mutableStateOf<RemoteBeginnerGuide?>(null) }
    var unreadMessageCount by remember { mutableStateOf(0) }
    val bluetoothState = remember { mutableStateOf(BluetoothNdbUiState()) }
    // The controller reports every new state through this callback, which writes bluetoothState
    // and so recomposes every reader.
    val bluetoothController = remember { BluetoothNdbController(context) { bluetoothState.value = it } }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Seeds the state from the controller before observing it. ON_RESUME refreshes the state and
    // ON_STOP stops any scan. Disposal, when the owner or controller changes or the app leaves
    // composition, is handed to BluetoothControllerDisposable.
    DisposableEffect(lifecycleOwner, bluetoothController) {
        bluetoothState.value = bluetoothController.state
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> bluetoothController.refreshState()
                Lifecycle.Event.ON_STOP -> bluetoothController.stopScan()
                else -> Unit
            }
        }
        // The lifecycle brings a newly added observer up to its current state. If the owner is
        // already resumed, ON_RESUME arrives at once and the state is refreshed.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { BluetoothControllerDisposable(lifecycleOwner, observer, bluetoothController).dispose() }
    }
    // A finished slot sync closes its transfer sheet by itself.
    LaunchedEffect(bluetoothState.value.projectionTransfer) {
        // A fresh helper is built for each new transfer value and invoked at once. A change of
        // transfer while it runs cancels the previous run.
        DismissProjectionTransferAfterSync(bluetoothState.value.projectionTransfer, bluetoothController)()
    }
    // The project being edited and the record it was last saved as. onProjectSaved replaces the
    // baseline with each saved record.
    val creativeProject = remember { mutableStateOf<CreativeProjectRecord?>(null) }
    val creativeProjectBaseline = remember { mutableStateOf<CreativeProjectRecord?>(null) }
    // The job of a canvas that is still opening. It is shared between the application slot opener
    // and the closer, so closing can reach an open in progress.
    val creativeCanvasOpenJob = remember { mutableStateOf<Job?>(null) }
    val creativeCanvasOpenCoordinator = remember { CreativeCanvasOpenCoordinator() }
    // Set by openCanvas to the detail that was showing, which may be null for the tabs.
    val canvasReturnDestination = remember { mutableStateOf<AppDestination?>(null) }
    // Non-null while the editor works on a device application slot. It puts the editor in output
    // mode and makes every save assign the project to that slot.
    val applicationEditorSession = remember { mutableStateOf<ApplicationEditorSession?>(null) }
    val applicationOutputPreparing = remember { mutableStateOf(false) }
    val applicationOutputSaving = remember { mutableStateOf(false) }
    // Read once from the store. The favourite saver and the favourites screen then work on this
    // shared state.
    val favoriteCards = remember { mutableStateOf(store.readFavoriteCards()) }
    // The standard applications grid is remembered here, above the detail screen, so it outlives
    // that screen. The three restore values below are handed to StandardApplicationEditorOpener
    // along with it.
    val standardApplicationsGridState = rememberLazyGridState()
    val standardApplicationsRestoreIndex = remember { mutableStateOf(0) }
    val standardApplicationsRestoreOffset = remember { mutableStateOf(0) }
    val standardApplicationsRestoreDeviceKey = remember { mutableStateOf("") }
    // Zoom and pan are held here and reset to 1 and zero by openCanvas, so each opened project
    // starts unzoomed and unpanned.
    var canvasZoom by remember { mutableStateOf(1f) }
    var canvasPan by remember { mutableStateOf(Offset.Zero) }
    val projectionPreviewRequest = remember { mutableStateOf<ProjectionPreviewRequest?>(null) }
    // Raised before every use, so the first preview gets id 1. Two previews of the same bitmap
    // still get different ids.
    val projectionPreviewGeneration = remember { mutableStateOf(0L) }
    val showProjectionDeviceRequiredDialog = remember { mutableStateOf(false) }

    // A key that matches no option leaves the brand colour unchanged. The colour is written into
    // the shared InkakoColors object rather than into local state.
    LaunchedEffect(developerSettings.themeColorKey) {
        themeColorOptions.firstOrNull { it.key == developerSettings.themeColorKey }?.let { InkakoColors.brand = it.color }
    }
    // MainActivity projects to the device it is handed; without one it asks the user to bind one.
    LaunchedEffect(Unit) {
        // Runs once. A null from the store is passed on as well.
        onNfcDeviceSelectedForProjection(store.readCurrentNfcDevice())
    }
    LaunchedEffect(Unit) {
        // The albums are read on the IO dispatcher, and the result is assigned back in the
        // effect's own coroutine.
        localAlbums.value = withContext(Dispatchers.IO) { LoadLocalAlbumsAction(localAlbumStore)() }
    }
    // Keyed on api, so saving a new root URL, which builds a new client, reruns the refresh. On
    // error the stored session is cleared, yet the returned session and content are still taken
    // into state.
    LaunchedEffect(api) {
        val (checkedSession, content, error) = refreshRemoteContent(session, api, api.rootUrl)
        if (error == null) store.saveSession(checkedSession) else store.clearSession()
        session = checkedSession
        contentState = content
        // The unread count is fetched only after a successful refresh for a logged-in session. A
        // null count leaves the previous value.
        if (error == null && checkedSession.isLoggedIn) unreadMessageCount(api, checkedSession)?.let { unreadMessageCount = it }
    }

    // Read when a preview opens, not when the caller was composed.
    val latestNfcDeviceForProjection by rememberUpdatedState(nfcDeviceForProjection)
    // Opens the projection preview of a bitmap on the connected device, or asks for one.
    val openProjectionPreview: (Bitmap, String) -> Unit = { bitmap, sourceName ->
        val bluetoothDevice = bluetoothState.value.connectedDevice?.takeIf { bluetoothState.value.connectionReady }
        // A share at start can come before the stored device reaches the activity and back.
        val nfcDevice = latestNfcDeviceForProjection
            ?: store.readCurrentNfcDevice()?.also(onNfcDeviceSelectedForProjection)
        if (requiresProjectionDeviceConnectionPrompt(bluetoothDevice != null, nfcDevice != null)) {
            // In this case no request is made and the bitmap is dropped; the dialog appears on the
            // next composition.
            showProjectionDeviceRequiredDialog.value = true
        } else {
            // Bluetooth is preferred when both devices are present: the target is NFC only when
            // there is no ready Bluetooth device.
            projectionPreviewGeneration.value += 1
            projectionPreviewRequest.value = ProjectionPreviewRequest(
                id = projectionPreviewGeneration.value,
                source = bitmap,
                sourceName = sourceName,
                target = bluetoothDevice?.let { ProjectionPreviewTarget.Bluetooth(it) }
                    ?: ProjectionPreviewTarget.Nfc(nfcDevice!!),
                returnDestination = detail.value,
            )
            // returnDestination was taken from detail before this line. Back from the preview
            // therefore leads to the detail that asked for it, or to the tabs when that was null.
            detail.value = AppDestination.ProjectionPreview
        }
    }
    // Saves to the store before updating state, so the stored and shown sessions stay the same.
    val updateSession: (AndroidUserSession) -> Unit = { updated ->
        store.saveSession(updated)
        session = updated
    }
    // Also drops any open detail, so the user lands on the current tab.
    val logout: () -> Unit = {
        store.clearSession()
        session = AndroidUserSession()
        unreadMessageCount = 0
        detail.value = null
    }
    // The canvas follows the device the app would project to; without one the store's default size.
    val currentCanvasDevice = nfcDeviceForProjection?.let {
        // Only the NFC device feeds this snapshot. A connected Bluetooth device plays no part in
        // the canvas size.
        CreativeDeviceCanvasSnapshot(it.screenWidth, it.screenHeight, it.displayName, it.styleImageUrl, "nfc")
    }
    // A saved project opens with itself as the baseline; a new one has none until it is saved.
    val openCanvas: (CreativeProjectRecord, CreativeProjectRecord?) -> Unit = { project, baseline ->
        creativeProject.value = project
        creativeProjectBaseline.value = baseline
        canvasReturnDestination.value = detail.value
        canvasZoom = 1f
        canvasPan = Offset.Zero
        detail.value = AppDestination.CanvasEditor
    }
    // Without an NFC device, a snapshot with zero size and blank texts is passed. Only the second
    // value of createCanvasProject's result is used, and the project opens with no baseline.
    val openNewCanvas: (Bitmap?) -> Unit = { bitmap ->
        val (_, project) = createCanvasProject(
            bitmap, creationStore, "", currentCanvasDevice ?: CreativeDeviceCanvasSnapshot(0, 0, "", ""), MAX_CANVAS_DECODE_EDGE,
        )
        openCanvas(project, null)
    }
    // The closer is given every piece of canvas state it may reset. The back handler and the
    // editor's onClose both call it.
    val closeCanvas = CreativeCanvasCloser(
        creativeCanvasOpenCoordinator, scope, creativeCanvasOpenJob, creativeProject, creativeProjectBaseline,
        canvasReturnDestination, applicationEditorSession, detail, creationStore,
    )
    // A card opens in the canvas editor with its image.
    val openCardInCanvas: (RemoteCard) -> Unit = { card ->
        scope.launch { openNewCanvas(loadRemoteCardBitmap(api, card, MAX_CANVAS_DECODE_EDGE)) }
    }
    // A URI that fails to decode gives null and opens nothing.
    val createProjectFromImage: (Uri) -> Unit = { uri ->
        scope.launch { decodeCreativeCanvasBitmap(context, uri, MAX_CANVAS_DECODE_EDGE)?.let(openNewCanvas) }
    }
    // Album images go to the preview under a fixed source name instead of opening the editor.
    val projectImageUri: (Uri) -> Unit = { uri ->
        scope.launch { decodeCreativeCanvasBitmap(context, uri, MAX_CANVAS_DECODE_EDGE)?.let { openProjectionPreview(it, "图册图片") } }
    }
    // Built on each composition with the shared states they change. The same instances serve the
    // gallery tab and the album detail.
    val onOpenAlbum = LocalAlbumOpener(tab, homeGallerySection, selectedLocalAlbumId, detail)
    val onRenameAlbum = LocalAlbumRenamer(scope, localAlbumStore, localAlbums, context)
    val onDeleteAlbum = LocalAlbumDeleter(
        scope, galleryAlbumOrderStore, localAlbumStore, context, localAlbums, recommendedLocalAlbumIds, selectedLocalAlbumId, detail,
    )
    // Used both as the Gallery tab and as the MyGallery detail, so both show the same albums and
    // selection.
    val galleryTab: @Composable () -> Unit = {
        GalleryTabScreen(
            localAlbumStore = localAlbumStore,
            galleryAlbumOrderStore = galleryAlbumOrderStore,
            localAlbums = localAlbums,
            recommendedLocalAlbumIds = recommendedLocalAlbumIds.value,
            homeGallerySection = homeGallerySection,
            selectedLocalAlbumId = selectedLocalAlbumId,
            detail = detail,
            onOpenAlbum = onOpenAlbum,
            onRenameAlbum = onRenameAlbum,
            onDeleteAlbum = onDeleteAlbum,
        )
    }
    // An image shared into the app goes straight to the projection preview.
    LaunchedEffect(sharedImageUri) {
        // A null URI, such as the one left after the share is consumed, ends the effect at once.
        val uri = sharedImageUri ?: return@LaunchedEffect
        // Consumed only once decoded: consuming changes this effect's key, which cancels it.
        val bitmap = decodeCreativeCanvasBitmap(context, uri, MAX_CANVAS_DECODE_EDGE)
        onSharedImageConsumed()
        // A share that fails to decode is still consumed, and nothing is shown.
        bitmap?.let { openProjectionPreview(it, "分享的图片") }
    }

    // Enabled only while a detail is shown, so back on the tabs falls through to the system. The
    // editor closes through the closer; every other detail goes through goBack with the current
    // preview request.
    BackHandler(enabled = detail.value != null) {
        if (detail.value == AppDestination.CanvasEditor) closeCanvas() else goBack(detail, projectionPreviewRequest.value)
    }
    if (showProjectionDeviceRequiredDialog.value) {
        // Tapping outside and the confirm button both end up hiding the dialog; the bitmap that
        // triggered it is not kept.
        AlertDialog(
            onDismissRequest = { showProjectionDeviceRequiredDialog.value = false },
            confirmButton = { ProjectionDeviceRequiredDismissButton(showProjectionDeviceRequiredDialog)() },
            title = { InkakoText("请先连接设备") },
            text = { InkakoText("投屏前请先连接蓝牙设备或绑定 NFC 设备。") },
        )
    }
    Scaffold(
        containerColor = InkakoColors.background,
        bottomBar = {
            if (detail.value == null) {
                // The bar is composed only while no detail is open, so detail screens get the full
                // height. Tapping an item changes only the tab.
                NavigationBar(containerColor = InkakoColors.surface) {
                    AppTab.entries.forEach { entry ->
                        NavigationBarItem(
                            selected = tab.value == entry,
                            onClick = { tab.value = entry },
                            icon = { Icon(entry.icon, contentDescription = null) },
                            label = { InkakoText(entry.title) },
                        )
                    }
                }
            }
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Read once into locals, so every branch below sees the same values during this
            // composition.
            val destination = detail.value
            val editedProject = creativeProject.value
            // The editor needs both the destination and a project. CanvasEditor without a project
            // falls to the detail branch, which has no case for it and shows only the header.
            if (destination == AppDestination.CanvasEditor && editedProject != null) {
                CreativeEditorScreen(
                    project = editedProject,
                    savedBaseline = creativeProjectBaseline.value,
                    store = creationStore,
                    rootUrl = developerSettings.rootUrl,
                    applicationOutputMode = applicationEditorSession.value != null,
                    canvasFavoriteButtonEnabled = developerSettings.canvasFavoriteButtonEnabled,
                    canvasExportButtonEnabled = developerSettings.canvasExportButtonEnabled,
                    canvasFreeDragEnabled = developerSettings.canvasFreeDragEnabled,
                    canvasZoom = canvasZoom,
                    canvasPanDp = canvasPan,
                    onCanvasZoomChange = { canvasZoom = it },
                    onCanvasPanChange = { canvasPan = it },
                    onProjectChange = { creativeProject.value = it },
                    onProjectSaved = { saved ->
                        creativeProjectBaseline.value = saved
                        applicationEditorSession.value?.let { session ->
                            bluetoothController.applicationSlotStore.assignDraftProject(
                                session.device.applicationStorageKey, session.slotIndex, saved.id, saved.contentRevision,
                            )
                        }
                    },
                    onFavorite = { bitmap, record -> CanvasFavoriteSaver(store, favoriteCards)(bitmap, record) },
                    onRenderProjection = { bitmap, record -> openProjectionPreview(bitmap, record.title) },
                    onCompleteApplicationOutput = CompleteApplicationOutputWithoutPreviewRef(
                        context, scope, applicationOutputPreparing, applicationOutputSaving, applicationEditorSession,
                        creativeProject, bluetoothState, projectionPreviewGeneration, projectionPreviewRequest, detail,
                        creativeProjectBaseline, bluetoothController, creationStore, canvasReturnDestination,
                    ),
                    onClose = closeCanvas,
                )
            } else if (destination == null) {
                when (tab.value) {
                    AppTab.Home -> HomeScreen(
                        contentState = contentState,
                        bluetoothState = bluetoothState.value,
                        nfcDeviceForProjection = nfcDeviceForProjection,
                        homeGallerySection = homeGallerySection,
                        onOpen = { detail.value = it },
                        onOpenTab = { tab.value = it },
                        onOpenCard = { card -> openCardInCanvas(card) },
                        onOpenGallery = { gallery ->
                            selectedGallery.value = gallery
                            detail.value = AppDestination.GalleryDetail
                        },
                        onProjectImage = openProjectionPreview,
                    )
                    // A saved project is passed as its own baseline, so it opens with no unsaved
                    // changes.
                    AppTab.Creation -> CreativeHomeScreen(
                        store = creationStore,
                        currentDevice = currentCanvasDevice,
                        brandColor = InkakoColors.brand,
                        onCreateProject = { openNewCanvas(null) },
                        onOpenProject = { project -> openCanvas(project, project) },
                    )
                    AppTab.Gallery -> galleryTab()
                    AppTab.Feedback -> FeedbackScreen(api, session)
                    AppTab.Profile -> ProfileScreen(
                        session = session,
                        developerSettings = developerSettings,
                        banners = contentState.banners,
                        unreadMessageCount = unreadMessageCount,
                        onOpen = { detail.value = it },
                    )
                }
            } else {
                // Every other destination gets the back header. Its back goes through goBack with
                // the current preview request, the same as the system back.
                DetailPage(title = destination.title, onBack = { goBack(detail, projectionPreviewRequest.value) }) {
                    when (destination) {
                        AppDestination.Settings -> SettingsScreen(
                            loggedIn = session.isLoggedIn,
                            developerEnabled = developerSettings.enabled,
                            onOpen = { detail.value = it },
                            onLogout = logout,
                        )
                        AppDestination.LanguageSettings -> LanguageSettingsScreen()
                        AppDestination.About -> AboutScreen()
                        // Unlocking sets enabled, saves the settings and then replaces this screen
                        // with the developer screen, whose parent is still Settings.
                        AppDestination.DeveloperPassword -> DeveloperPasswordScreen(
                            expectedPassword = developerSettings.developerPassword,
                            onUnlocked = {
                                developerSettings = developerSettings.copy(enabled = true)
                                store.saveDeveloperSettings(developerSettings)
                                detail.value = AppDestination.Developer
                            },
                        )
                        // Saves first and then reads back from the store, so the state holds
                        // exactly what was stored. A changed rootUrl then rebuilds the api and
                        // reruns the refresh.
                        AppDestination.Developer -> DeveloperScreen(
                            settings = developerSettings,
                            onSave = { settings ->
                                store.saveDeveloperSettings(settings)
                                developerSettings = store.readDeveloperSettings()
                            },
                        )
                        AppDestination.UserAgreement -> ServerAppPageView(
                            rootUrl = developerSettings.rootUrl,
                            relativePath = "user-agreement",
                            modifier = Modifier.fillMaxSize(),
                        )
                        AppDestination.PrivacyPolicy -> ServerAppPageView(
                            rootUrl = developerSettings.rootUrl,
                            relativePath = BuildConfig.PRIVACY_POLICY_SLUG,
                            modifier = Modifier.fillMaxSize(),
                        )
                        AppDestination.MyGallery -> galleryTab()
                        // After a connection the user is moved to the device screen instead of
                        // going back.
                        AppDestination.BluetoothDevices -> BluetoothDevicesScreen(
                            controller = bluetoothController,
                            state = bluetoothState.value,
                            showDeveloperDetails = developerSettings.enabled,
                            onConnected = { detail.value = AppDestination.Devices },
                        )
                        AppDestination.Devices -> DevicesScreen(
                            controller = bluetoothController,
                            state = bluetoothState.value,
                            store = store,
                            onNfcDeviceSelectedForProjection = onNfcDeviceSelectedForProjection,
                            onOpen = { detail.value = it },
                        )
                        AppDestination.DeviceDetail -> DeviceDetailScreen(bluetoothController, bluetoothState.value, api, session)
                        // A new opener is built on each tap, holding all the grid, canvas and slot
                        // state it needs, and is called at once with the slot index.
                        AppDestination.DeviceApplications -> DeviceApplicationsScreen(
                            controller = bluetoothController,
                            state = bluetoothState.value,
                            creationStore = creationStore,
                            onOpenApplicationSlot = { index ->
                                StandardApplicationEditorOpener(
                                    context, standardApplicationsGridState, scope, bluetoothState,
                                    standardApplicationsRestoreIndex, standardApplicationsRestoreOffset, standardApplicationsRestoreDeviceKey,
                                    creativeCanvasOpenCoordinator, creativeCanvasOpenJob, canvasReturnDestination, creativeProjectBaseline,
                                    applicationEditorSession, creativeProject, detail, bluetoothController.applicationSlotStore, creationStore,
                                )(index)
                            },
                        )
                        AppDestination.Favorites -> FavoritesScreen(store, favoriteCards, onOpenCard = openCardInCanvas)
                        // Sign-in stores the session, fetches the unread count in a separate
                        // coroutine and then calls clearDetail, so the login screen does not wait
                        // for the count.
                        AppDestination.Login -> LoginScreen(api, contentState.bootstrap, onSignedIn = { signedIn ->
                            updateSession(signedIn)
                            scope.launch { unreadMessageCount(api, signedIn)?.let { unreadMessageCount = it } }
                            clearDetail(detail)
                        }, requestGoogleCredential = developerSettings.googleWebClientId.takeIf {
                            // Google sign-in is offered only when it is enabled and a client id is
                            // set; otherwise requestGoogleCredential is null. The lambda passed
                            // calls GoogleSignInStandIn.credential with that id each time it is
                            // invoked.
                            developerSettings.googleLoginEnabled && it.isNotBlank()
                        }?.let { clientId -> { GoogleSignInStandIn.credential(clientId) } })
                        AppDestination.Account -> AccountScreen(api, session, onOpenProfileEdit = {
                            detail.value = AppDestination.ProfileEdit
                        }, onLogout = logout)
                        AppDestination.ProfileEdit -> ProfileEditScreen(api, session, onSessionUpdated = updateSession)
                        // Opening a message records it first, so the detail branch finds it when
                        // it composes.
                        AppDestination.Messages -> MessagesScreen(api, session, onUnreadCountChange = { unreadMessageCount = it }) { message ->
                            selectedMessage.value = message
                            detail.value = AppDestination.MessageDetail
                        }
                        // With no selected message, only the header shows. Each read mark lowers
                        // the count by one but never below zero.
                        AppDestination.MessageDetail -> selectedMessage.value?.let { message ->
                            MessageDetailScreen(api, session, message, onMarkedRead = { unreadMessageCount = maxOf(0, unreadMessageCount - 1) })
                        }
                        AppDestination.ScoreCenter -> ScoreCenterScreen(api, session)
                        AppDestination.TaskCenter -> TaskCenterScreen(api, session, onSessionUpdated = updateSession)
                        AppDestination.CloudGallery -> CloudGalleryScreen(api, session) { gallery ->
                            selectedUserGallery.value = gallery
                            detail.value = AppDestination.CloudGalleryDetail
                        }
                        // Shows only the header when no gallery has been selected.
                        AppDestination.CloudGalleryDetail -> selectedUserGallery.value?.let { CloudGalleryDetailScreen(api, session, it) }
                        // A gallery image goes to the preview with the image's title as its source
                        // name.
                        AppDestination.GalleryDetail -> selectedGallery.value?.let { gallery ->
                            GalleryDetailScreen(api, gallery) { image, bitmap -> openProjectionPreview(bitmap, image.title) }
                        }
                        // The chosen card itself is ignored; only its bitmap is used, to open a
                        // new canvas.
                        AppDestination.OfficialRecommendDetail -> OfficialRecommendDetailScreen(api, contentState.cards) { _, bitmap ->
                            openNewCanvas(bitmap)
                        }
                        AppDestination.Feedback -> FeedbackScreen(api, session)
                        AppDestination.Guide -> GuideScreen(api) { guide ->
                            selectedGuide.value = guide
                            detail.value = AppDestination.GuideDetail
                        }
                        // Shows only the header when no guide has been selected.
                        AppDestination.GuideDetail -> selectedGuide.value?.let { GuideDetailScreen(api, it) }
                        // Debug logs follow the developer flag. Every NFC callback is passed
                        // straight through from the activity.
                        AppDestination.NfcDevices -> NfcDevicesScreen(
                            store = store,
                            api = api,
                            session = session,
                            showDebugLogs = developerSettings.enabled,
                            nfcUiState = nfcUiState,
                            nfcScanUiState = nfcScanUiState,
                            nfcDeviceForTesting = nfcDeviceForTesting,
                            nfcDeviceForProjection = nfcDeviceForProjection,
                            nfcDebugLog = nfcDebugLog,
                            onClearNfcDebugLog = onClearNfcDebugLog,
                            onRefreshNfcState = onRefreshNfcState,
                            onOpenNfcSettings = onOpenNfcSettings,
                            onStartNfcScan = onStartNfcScan,
                            onStopNfcScan = onStopNfcScan,
                            onNfcDeviceRemovedFromTesting = onNfcDeviceRemovedFromTesting,
                            onNfcDeviceSelectedForProjection = onNfcDeviceSelectedForProjection,
                        )
                        AppDestination.NfcApduDebug -> NfcApduDebugScreen(
                            nfcUiState = nfcUiState,
                            nfcApduTestUiState = nfcApduTestUiState,
                            nfcDebugLog = nfcDebugLog,
                            onClearNfcDebugLog = onClearNfcDebugLog,
                            onOpenNfcSettings = onOpenNfcSettings,
                            onProjectionDataWriteRequested = onProjectionDataWriteRequested,
                            onStopProjectionDataWrite = onStopProjectionDataWrite,
                        )
                        // Without a request, only the header shows. A Bluetooth send happens only
                        // when the rendered result has BLE-encoded data, and that data goes with
                        // its profile signature.
                        AppDestination.ProjectionPreview -> projectionPreviewRequest.value?.let { request ->
                            ProjectionPreviewScreen(
                                request = request,
                                projectionUiState = projectionUiState,
                                bluetoothSending = bluetoothState.value.sending,
                                onStartProjection = onStartProjection,
                                onContinuePreparedProjection = onContinuePreparedProjection,
                                onStopProjection = onStopProjection,
                                onSendBluetooth = { rendered ->
                                    rendered.bleEncodedData?.let {
                                        bluetoothController.sendPreparedImage(it, rendered.bluetoothProfileSignature)
                                    }
                                },
                            )
                        }
                        // This back goes through goBack without a preview request.
                        // LocalAlbumDetail has no parent, so it returns to the tabs.
                        AppDestination.LocalAlbumDetail -> LocalAlbumDetailScreen(
                            localAlbumStore = localAlbumStore,
                            localAlbums = localAlbums,
                            selectedLocalAlbumId = selectedLocalAlbumId.value,
                            onBack = { goBack(detail) },
                            onRenameAlbum = onRenameAlbum,
                            onDeleteAlbum = onDeleteAlbum,
                            onUseImageForCreation = createProjectFromImage,
                            onProjectImage = projectImageUri,
                        )
                        else -> Unit
                    }
                }
            }
            // Drawn last in the Box, so it lies over the tab or detail at the bottom. Cancel and
            // dismiss go straight to the controller.
            BluetoothTransferSheet(
                state = bluetoothState.value,
                onCancel = bluetoothController::cancelTransfer,
                onDismiss = bluetoothController::dismissProjectionTransfer,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}

/** The destination a detail opens from; back returns there, or to the tab for the others. */
private val AppDestination.parent: AppDestination?
    get() = when (this) {
        // Settings pages return to Settings, detail pages to their list, and device pages to
        // Devices. Every other destination gives null, so back from it clears the detail.
        AppDestination.LanguageSettings, AppDestination.About, AppDestination.UserAgreement,
        AppDestination.PrivacyPolicy, AppDestination.DeveloperPassword, AppDestination.Developer -> AppDestination.Settings
        AppDestination.MessageDetail -> AppDestination.Messages
        AppDestination.GuideDetail -> AppDestination.Guide
        AppDestination.CloudGalleryDetail -> AppDestination.CloudGallery
        AppDestination.DeviceDetail, AppDestination.DeviceApplications -> AppDestination.Devices
        AppDestination.ProfileEdit -> AppDestination.Account
        else -> null
    }

// The projection preview goes back to where its request was made.
private fun goBack(detail: MutableState<AppDestination?>, projectionPreviewRequest: ProjectionPreviewRequest? = null) {
    // The preview returns to the destination stored in its request. With no request, parent is
    // null.
    val parent = if (detail.value == AppDestination.ProjectionPreview) projectionPreviewRequest?.returnDestination else detail.value?.parent
    // A null parent goes to clearDetail; otherwise back climbs one level. For example,
    // DeviceApplications goes to Devices, and then Devices, which has no parent, goes to the tabs.
    if (parent == null) clearDetail(detail) else detail.value = parent
}

/**
 * This when lists every tab with no else, so a new tab stops compiling until it has an icon.
 */
private val AppTab.icon: ImageVector
    get() = when (this) {
        AppTab.Home -> Icons.Outlined.Home
        AppTab.Creation -> Icons.Outlined.Brush
        AppTab.Gallery -> Icons.Outlined.PhotoLibrary
        AppTab.Feedback -> Icons.Outlined.Feedback
        AppTab.Profile -> Icons.Outlined.Person
    }

/** A detail destination over the tabs: a back button and the title above its content. */
@Composable
internal fun DetailPage(
    title: String,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A column filling the screen, with a header row of back button and title above the content.
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            InkakoIconButton(onClick = onBack, icon = InkakoComponentsSharedContent.backIcon)
            Spacer(modifier = Modifier.width(12.dp))
            InkakoText(title, color = InkakoColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        // The content runs in the Column's scope, below the header, so screens can use Column
        // modifiers such as weight.
        content()
    }
}
