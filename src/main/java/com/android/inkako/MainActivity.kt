/*
 * Runs the app's NFC work from one activity and also accepts images shared from other apps. Only
 * one NFC operation is pending at a time: a device scan, a raw APDU test or an image projection.
 * The public start methods check the adapter and the developer settings, store the operation in
 * pendingNfcOperation and request reader mode. onTagDiscovered then runs off the main thread,
 * picks a path by operation type and tag technology, and posts UI states back through the
 * registered callbacks. Reader mode is only touched on the main thread and is pulsed off and on
 * until a tag arrives. A generation counter, advanced when a projection is prepared, begun or
 * stopped, drops late projection results.
 */
package com.android.inkako

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.MifareUltralight
import android.nfc.tech.NfcA
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.Lifecycle
import com.android.inkako.localization.AppLanguagePreferences
import com.android.inkako.localization.InkakoLanguageRuntime
import com.android.inkako.nfc.JiaxianCommandPhase
import com.android.inkako.nfc.JiaxianNfcConfiguration
import com.android.inkako.nfc.JiaxianNfcProtocol
import com.android.inkako.nfc.JiaxianNfcProtocol.hexToBytes
import com.android.inkako.nfc.JiaxianTransferPlan
import com.android.inkako.nfc.MeikaiMifareProjectionAction
import com.android.inkako.nfc.MeikaiMifareProjectionSession
import com.android.inkako.nfc.MeikaiMifareTagSessionController
import java.io.IOException

/**
 * NFC 主界面：负责启动 Android NFC reader mode、管理扫描/APDU 测试/投屏三条流程、
 * 处理 APDU transceive、连接超时、断开重试、分片发送与投屏数据准备。
 *
 * 主要名词解释:
 * - ISO-DEP: Android 常见的 ISO/IEC 14443-4 标签通道，APDU 命令通过它传输；
 *   断开异常在本类中称为链路断开，可重试。
 * - APDU: 应用协议数据单元，NFC 业务命令的封装格式，响应以 SW1 SW2 状态码结尾。
 * - NfcAdapter: Android 系统 NFC 适配器对象，负责判断硬件/启用状态并启动 reader mode。
 */
class MainActivity : ComponentActivity(), NfcAdapter.ReaderCallback {
    /**
     * Last image URI taken from a share intent. It is kept here so a UI that attaches
     * sharedImageUpdate later can still read it.
     */
    var pendingSharedImageUri: Uri? = null
    /**
     * Called directly on the thread that handled the intent, which is the main thread for onCreate
     * and onNewIntent.
     */
    var sharedImageUpdate: ((Uri) -> Unit)? = null
    /**
     * Receives projection states. Start and stop paths call it directly on the main thread.
     * postProjectionIfCurrent reaches it through runOnUiThread and only while the session id is
     * still current.
     */
    internal var projectionUpdate: ((ProjectionUiState) -> Unit)? = null
    /**
     * Receives the Ready, Disabled or Unavailable state from readNfcState, pushed on resume and
     * whenever a start finds NFC switched off.
     */
    internal var nfcUpdate: ((NfcUiState) -> Unit)? = null
    /**
     * Read on the UI thread when each posted entry runs, so entries posted before it is set are
     * dropped.
     */
    internal var nfcDebugLogUpdate: ((NfcDebugLogEntry) -> Unit)? = null
    /**
     * Receives the device parsed by a successful scan, through the ISO-DEP path or the MIFARE
     * path.
     */
    internal var nfcDeviceUpdate: ((AndroidNfcDevice) -> Unit)? = null
    var nfcScanUpdate: ((NfcScanUiState) -> Unit)? = null
    var nfcApduUpdate: ((NfcApduTestUiState) -> Unit)? = null
    /**
     * Main-looper handler used for reader-mode timers, for the encoder thread's result and for
     * moving reader-mode calls onto the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Pending 80 ms re-enable step of a pulse. Like nfcReaderPulseRunnable, it is only read or
     * written on the main thread.
     */
    private var nfcReaderReenableRunnable: Runnable? = null
    /**
     * Pending 1200 ms pulse step. A non-null value means a pulse timer is armed.
     */
    private var nfcReaderPulseRunnable: Runnable? = null
    /**
     * The operation the next discovered tag will serve; null means nothing is waiting. It is
     * volatile because the main thread writes it and the NFC callback thread both reads and clears
     * it. Operations are compared by identity so that a newer operation of the same type is not
     * ended by an older run.
     */
    @Volatile
    private var pendingNfcOperation: PendingNfcOperation? = null
    /**
     * ISO-DEP handle of the projection that is currently connected. It is volatile so
     * stopNfcProjection on the main thread can see it and close it while the NFC thread is blocked
     * in transceive.
     */
    @Volatile
    private var activeNfcProjectionIsoDep: IsoDep? = null
    /**
     * Volatile generation counter compared with Project.sessionId and with encoder captures. Each
     * increment invalidates every projection result posted under an older value.
     */
    @Volatile
    private var nfcProjectionPreparationGeneration = 0L
    /**
     * True only between this activity's enableReaderMode call and the matching disable. It is kept
     * on the main thread and stops double enables or redundant disables.
     */
    private var isReaderModeEnabled = false
    /**
     * Set in onResume and cleared in onPause. canUseNfcReaderMode also checks the lifecycle, and
     * this flag turns false before the lifecycle leaves RESUMED.
     */
    private var isActivityResumedForNfc = false
    /**
     * Null when the device has no NFC hardware or when onCreate did not fetch the adapter because
     * consent was missing. Every start method then reports missing hardware.
     */
    var nfcAdapter: NfcAdapter? = null
    /**
     * Target device for projection, set from outside this class. startNfcProjection reads it to
     * choose the encoding. handleJiaxianProjection reads it again when the tag arrives, to check
     * the tag identifier.
     */
    internal var currentNfcDeviceForProjection: AndroidNfcDevice? = null

    /**
     * Activity 创建时初始化共享图片入口、读取隐私同意状态，并在已同意后获取 NFC 适配器。
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs before setContent, so no listener from this activity's content can be registered
        // yet. The URI therefore stays in pendingSharedImageUri for the UI to pick up.
        acceptSharedImage(intent)
        val consentStore = getSharedPreferences("inkako_privacy_consent", MODE_PRIVATE)
        val languagePreferences = AppLanguagePreferences(applicationContext)
        val appLanguage = languagePreferences.read()
        // Set before setContent so the saved language is already in place when the content first
        // composes.
        InkakoLanguageRuntime.current = appLanguage
        val rootUrl = InkakoStore(applicationContext).readDeveloperSettings().rootUrl
        // A stored version below 2, including a missing key that reads as 0, counts as not
        // accepted. In that case nfcAdapter stays null here, and readNfcState returns Unavailable
        // until something assigns the adapter.
        val acceptedCurrentPolicy =
            consentStore.getInt("accepted_policy_version", 0) >= 2
        if (acceptedCurrentPolicy) {
            nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        }
        setContent {
            // OnCreateLocalizedContent returns a composable lambda, which is invoked immediately
            // inside setContent.
            OnCreateLocalizedContent(
                appLanguagePreferences = languagePreferences,
                initialAppLanguage = appLanguage,
                activity = this,
                legalPageRootUrl = rootUrl,
                privacyPreferences = consentStore,
                consentAlreadyGranted = acceptedCurrentPolicy
            )()
        }
    }

    /**
     * 应用已在前台时接收系统分享 Intent，同步更新 Activity intent 并提取图片 URI。
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's intent so that later reads of intent see this newest share, not
        // the launch intent.
        setIntent(intent)
        acceptSharedImage(intent)
    }

    /**
     * 从系统分享 Intent 中提取图片 URI；支持单图和多图分享入口（多图取第一张），并通知 UI。
     */
    private fun acceptSharedImage(intent: Intent?) {
        // ACTION_SEND carries one stream URI. ACTION_SEND_MULTIPLE carries a list, and only its
        // first entry is used. Any other action, or a null intent, gives null.
        val uri = when (intent?.action) {
            Intent.ACTION_SEND -> intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            Intent.ACTION_SEND_MULTIPLE ->
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.firstOrNull()

            else -> null
        }
        // The MIME type must start with "image/". For example "image/png" passes, while
        // "video/mp4" or a missing type is ignored even if a URI is present.
        if (uri != null && intent?.type?.startsWith("image/") == true) {
            pendingSharedImageUri = uri
            sharedImageUpdate?.invoke(uri)
        }
    }

    /**
     * Activity 恢复前台后刷新 NFC 状态；如果此前有 NFC 操作等待标签，则重新启用 reader mode。
     */
    override fun onResume() {
        super.onResume()
        // Must be set before requesting reader mode, because canUseNfcReaderMode refuses while
        // this flag is false.
        isActivityResumedForNfc = true
        nfcUpdate?.invoke(readNfcState())
        // onPause switched reader mode off but left the operation pending, so polling resumes for
        // it here.
        if (pendingNfcOperation != null) {
            requestReaderModeForPendingOperation()
        }
    }

    /**
     * Activity 暂停时关闭 reader mode。
     */
    override fun onPause() {
        // Cleared before disableReaderMode so that any pulse or re-enable runnable that still runs
        // sees canUseNfcReaderMode as false.
        isActivityResumedForNfc = false
        disableReaderMode()
        super.onPause()
    }

    /**
     * 投屏准备和发送在后台线程执行，世代号在每次开始或停止投屏时递增；
     * 只有仍是待处理操作且会话号与当前世代号一致的投屏才视为有效。
     */
    private fun isCurrentNfcProjection(operation: PendingNfcOperation.Project): Boolean {
        // Both checks are needed. After stopNfcProjection bumps the generation, an operation whose
        // sessionId was 6 fails against generation 7 even if a thread still holds a reference to
        // it.
        return pendingNfcOperation === operation &&
            operation.sessionId == nfcProjectionPreparationGeneration
    }

    /**
     * NFC 操作位于多轮同步 APDU 调用之间。每次调用前后都必须重新与会话代号校验，
     * 以尽快取消已失效的发送；但该检查不能作为单条 APDU/数据包传输的原子锁。
     */
    private fun requireCurrentNfcProjection(operation: PendingNfcOperation.Project) {
        // The cancellation exception reaches the catch in onTagDiscovered or
        // handleMeikaiProjection. There isCurrentNfcProjection is false again, so the run ends
        // quietly without a Failed state.
        if (!isCurrentNfcProjection(operation)) {
            throw NfcProjectionCancelledException()
        }
    }

    /**
     * NFC 标签发现后的核心分发入口：判断 Meikai MIFARE、Jiaxian APDU、Guangyao APDU 或 ISO-DEP，
     * 并启动对应 transceive 流程。超时设置、断开异常、连接关闭都在此集中处理。
     */
    override fun onTagDiscovered(tag: Tag) {
        // Tags found while nothing is pending are ignored. The platform still closes its own
        // session.
        val operation = pendingNfcOperation ?: return
        // A projection that was stopped after its tag callback was queued is ignored here and
        // touches no UI.
        if (operation is PendingNfcOperation.Project && !isCurrentNfcProjection(operation)) {
            return
        }
        // 标签已发现，取消 reader mode 脉冲重启回调。
        cancelNfcReaderModeCallbacks()
        // This debug line records which operation the tag serves and every technology the tag
        // reports, before any branching.
        emitNfcDebug(
            "onTagDiscovered operation=${operation.javaClass.simpleName}, techs=${tag.techList.joinToString()}",
            NfcDebugLevel.Info
        )
        // 标签发现后先向对应界面反馈进度。
        when (operation) {
            is PendingNfcOperation.Project ->
                postProjectionIfCurrent(
                    operation.sessionId,
                    ProjectionUiState.Sending("已发现 NFC 设备，正在建立连接...", "投屏数据已准备完成", 0f)
                )

            // ScanDevice is compared without a type test, so it is a single shared object. Every
            // scan run is therefore the same operation value.
            PendingNfcOperation.ScanDevice ->
                nfcScanUpdate?.let {
                    post(it, NfcScanUiState.Reading("已发现 NFC 设备，正在读取设备配置..."))
                }

            is PendingNfcOperation.ApduTest ->
                nfcApduUpdate?.let {
                    post(it, NfcApduTestUiState.Running("已发现 NFC 设备，正在发送 ${operation.commands.size} 条 APDU..."))
                }
        }
        // IsoDep.get returns null when the tag does not offer ISO-DEP. The MIFARE checks below run
        // before that null case is reported.
        val isoDep = IsoDep.get(tag)
        // Meikai MIFARE 投屏由专用会话处理；设备扫描仅在标签不支持 ISO-DEP 时尝试 MIFARE 读取。
        if (operation is PendingNfcOperation.Project && operation.meikaiMifareSession != null) {
            handleMeikaiProjection(tag, operation)
            return
        }
        // tryHandleMeikaiDeviceScan returns false when Meikai support is off or the tag is neither
        // MIFARE Ultralight nor NfcA. In those cases control falls through to the "not supported"
        // failure below.
        if (operation == PendingNfcOperation.ScanDevice && isoDep == null && tryHandleMeikaiDeviceScan(tag)) {
            return
        }
        if (isoDep == null) {
            emitNfcDebug("Tag discovered but IsoDep is null. techs=${tag.techList.joinToString()}", NfcDebugLevel.Warn)
            // 标签不支持 ISO-DEP 时向对应界面报告失败。
            when (operation) {
                is PendingNfcOperation.Project -> postProjectionIfCurrent(
                    operation.sessionId,
                    ProjectionUiState.Failed("当前 NFC 标签类型与目标设备协议不匹配。")
                )
                PendingNfcOperation.ScanDevice -> nfcScanUpdate?.let {
                    post(it, NfcScanUiState.Failed("当前 NFC 标签类型暂不支持。"))
                }
                is PendingNfcOperation.ApduTest -> nfcApduUpdate?.let {
                    post(it, NfcApduTestUiState.Failed("当前标签不是 ISO-DEP 设备，无法发送 APDU。"))
                }
            }
            return
        }
        try {
            // Ten seconds per transceive. A response slower than that surfaces as an exception in
            // the catch below.
            isoDep.timeout = 10_000
            isoDep.connect()
            // connect can block. A stop during that time is detected here before the handle is
            // published for stopNfcProjection to close.
            if (operation is PendingNfcOperation.Project) {
                requireCurrentNfcProjection(operation)
                // 记录当前连接，供 stopNfcProjection 关闭句柄以停止本次投屏。
                activeNfcProjectionIsoDep = isoDep
            }
            emitNfcDebug("IsoDep connected timeout=${isoDep.timeout}ms", NfcDebugLevel.Info)
            when (operation) {
                is PendingNfcOperation.Project -> {
                    // A payload with a Jiaxian plan takes the Jiaxian path. Any other ISO-DEP
                    // projection runs the fixed command sequence below. A disabled setting throws
                    // IllegalStateException, which is reported as a failure and not retried.
                    operation.payload.jiaxianPlan?.let { plan ->
                        val settings = InkakoStore(applicationContext).readDeveloperSettings()
                        check(settings.jiaxianNfcDeviceSupportEnabled) {
                            "佳显 NFC 设备支持已在开发者设置中关闭"
                        }
                        handleJiaxianProjection(
                            isoDep = isoDep,
                            actualTagIdentifier = tag.id,
                            plan = plan,
                            operation = operation
                        )
                    } ?: run {
                        val settings = InkakoStore(applicationContext).readDeveloperSettings()
                        check(settings.guangyaoNfcDeviceSupportEnabled) {
                            "光耀 NFC 设备支持已在开发者设置中关闭"
                        }
                        requireCurrentNfcProjection(operation)
                        // The responses of these fixed commands are not inspected. Only an
                        // exception from transceive, or a cancellation check, stops the sequence.
                        isoDep.transceive(hexToBytes("00D1000000"))
                        requireCurrentNfcProjection(operation)
                        postProjectionIfCurrent(
                            operation.sessionId,
                            ProjectionUiState.Sending("设备已响应配置查询，正在发送投屏数据...", "请保持设备贴近手机背面", 0f)
                        )
                        // This is the same command readNfcDeviceProtocol sends as its preflight.
                        isoDep.transceive(hexToBytes("F0D8000005000000000E"))
                        requireCurrentNfcProjection(operation)
                        // Sending starts at index 0 on every tap. After a retry the whole command
                        // list is sent again from the first packet.
                        operation.payload.apduCommands.forEachIndexed { index, command ->
                            requireCurrentNfcProjection(operation)
                            isoDep.transceive(command)
                            requireCurrentNfcProjection(operation)
                            // Progress is posted for every fourth packet and the last one. With 10
                            // commands, indexes 0, 4, 8 and 9 post 10%, 50%, 90% and 100%.
                            if (index % 4 == 0 || index == operation.payload.apduCommands.lastIndex) {
                                val progress = (index + 1).toFloat() / operation.payload.apduCommands.size
                                postProjectionIfCurrent(
                                    operation.sessionId,
                                    ProjectionUiState.Sending(
                                        "正在发送数据 ${(progress * 100).toInt().coerceIn(0, 100)}%",
                                        "请保持设备贴近手机背面",
                                        progress
                                    )
                                )
                            }
                        }
                        isoDep.transceive(hexToBytes("F0D4810000"))
                        requireCurrentNfcProjection(operation)
                    }
                    // The final check makes sure a stop that raced the last command does not still
                    // report Done.
                    requireCurrentNfcProjection(operation)
                    postProjectionIfCurrent(
                        operation.sessionId,
                        ProjectionUiState.Done("投屏指令已发送完成", "数据已经发送到设备")
                    )
                    // Cleared directly because the check above has just confirmed this is still
                    // the pending projection.
                    pendingNfcOperation = null
                    disableReaderMode()
                }

                PendingNfcOperation.ScanDevice -> {
                    // Any exception from reading or parsing goes to the catch. An IOException
                    // there keeps the scan pending for another tap.
                    val parsedDevice = readNfcDeviceProtocol(isoDep, tag.id)
                    nfcDeviceUpdate?.let { post(it, parsedDevice) }
                    nfcScanUpdate?.let {
                        post(it, NfcScanUiState.Done("已读取设备 ${parsedDevice.displayName}，正在匹配设备样式。"))
                    }
                    // Only clears the pending state if the scan is still pending. A stop during
                    // the read leaves the current state alone.
                    finishNfcOperation(operation)
                }

                is PendingNfcOperation.ApduTest -> {
                    // Returns only when every command answered successfully. The first bad status
                    // throws, and the catch reports it as a failure.
                    val complete = runApduTestCommands(isoDep, operation.commands)
                    nfcApduUpdate?.let { post(it, NfcApduTestUiState.Done(complete)) }
                    finishNfcOperation(operation)
                }
            }
        } catch (throwable: Throwable) {
            // Stopping bumps the generation, clears the operation and closes the handle, so the
            // resulting exception, cancellation or IOException, is swallowed here without any UI
            // update.
            val cancelledProjection = operation is PendingNfcOperation.Project &&
                !isCurrentNfcProjection(operation)
            if (cancelledProjection) {
                emitNfcDebug("NFC projection stopped before completion", NfcDebugLevel.Info)
                return
            }
            emitNfcDebug(
                "NFC operation failed: ${throwable.message ?: throwable::class.java.simpleName}",
                NfcDebugLevel.Error
            )
            // Only an IOException on the operation that is still pending is retried. A stale
            // operation, or any other exception type, falls through to the failure path, which
            // clears the pending operation only while it is still this one.
            if (throwable is IOException && pendingNfcOperation === operation) {
                // IO 中断时保留原操作并重启 reader mode，等待标签再次进入本回调后重试。
                emitNfcDebug("IsoDep link interrupted, keep operation pending and restart reader mode", NfcDebugLevel.Warn)
                // For a projection this shows a Waiting state at 4% progress. Scan and APDU test
                // get their own waiting messages.
                postNfcRetryState(operation)
                // The reader session is torn down and polling starts again. The next discovery
                // re-enters this callback with the same operation and starts over from its first
                // command.
                restartReaderMode()
                return
            }
            when (operation) {
                is PendingNfcOperation.Project ->
                    postProjectionIfCurrent(
                        operation.sessionId,
                        ProjectionUiState.Failed(
                            "NFC 投屏失败",
                            throwable.message ?: throwable::class.java.simpleName
                        )
                    )
                PendingNfcOperation.ScanDevice -> nfcScanUpdate?.let {
                    post(it, NfcScanUiState.Failed("NFC 设备读取失败：${throwable.message ?: throwable::class.java.simpleName}"))
                }
                is PendingNfcOperation.ApduTest -> nfcApduUpdate?.let {
                    post(it, NfcApduTestUiState.Failed("APDU 测试失败：${throwable.message ?: throwable::class.java.simpleName}"))
                }
            }
            // Clears the operation only if it is still pending, then turns reader mode off.
            finishNfcOperation(operation)
        } finally {
            // 无论流程成功、标签断开还是外部 stopNfcProjection 关闭连接，都清理仍指向本次连接的跨线程引用。
            if (activeNfcProjectionIsoDep === isoDep) {
                activeNfcProjectionIsoDep = null
            }
            // close is wrapped because stopNfcProjection may already have closed this handle.
            runCatching { isoDep.close() }
        }
    }

    /**
     * 执行用户输入的原始 APDU 测试列表；逐条发送、校验状态字，并把十六进制命令和响应显示给 UI。
     */
    private fun runApduTestCommands(isoDep: IsoDep, commands: List<String>): String {
        // Each line holds the 1-based index, the command, a preview of the raw response and the
        // status hex. The lines are joined with newlines into the string shown by the Done state.
        val lines = mutableListOf<String>()
        commands.forEachIndexed { index, command ->
            nfcApduUpdate?.let {
                post(it, NfcApduTestUiState.Running("正在发送 ${index + 1}/${commands.size}: $command"))
            }
            emitNfcDebug("APDU test send ${index + 1}/${commands.size}: $command", NfcDebugLevel.Info)
            val result = transceiveApdu(isoDep, command)
            lines += "${index + 1}. ${command} -> ${result.raw.toHexString().previewHex()} (${result.statusHex})"
            emitNfcDebug(
                "APDU test result ${index + 1}/${commands.size}: status=${result.statusHex} data=${result.dataHex.previewHex()}",
                if (result.isSuccess) NfcDebugLevel.Success else NfcDebugLevel.Warn
            )
            // Stops at the first command whose status is not a success. Later commands are not
            // sent, and the lines built so far are discarded with the exception.
            if (!result.isSuccess) {
                throw IllegalStateException("命令 $command 响应状态异常：${result.statusHex}")
            }
        }
        return lines.joinToString("\n")
    }

    // Ends the operation and reader mode, unless an operation started after this one was stopped has
    // taken its place: that one stays pending.
    private fun finishNfcOperation(operation: PendingNfcOperation) {
        if (pendingNfcOperation !== operation) return
        pendingNfcOperation = null
        disableReaderMode()
    }

    /**
     * 专门处理美凯 MIFARE 设备扫描，发现 MIFARE Ultralight/NfcA 后读取设备配置并更新 UI。
     */
    private fun tryHandleMeikaiDeviceScan(tag: Tag): Boolean {
        // Reads the settings at tap time, so turning Meikai support off while a scan waits takes
        // effect on the next tag.
        val developerSettings = InkakoStore(applicationContext).readDeveloperSettings()
        if (!developerSettings.meikaiNfcDeviceSupportEnabled) {
            return false
        }
        // A tag that reports either MIFARE Ultralight or NfcA is treated as a Meikai candidate.
        val isMifareTag = MifareUltralight.get(tag) != null || NfcA.get(tag) != null
        if (!isMifareTag) {
            return false
        }
        try {
            // The first lambda forwards controller log messages to the debug panel. The second
            // turns each progress message from readConfiguration into a Reading scan state.
            val session = MeikaiMifareTagSessionController { message ->
                emitNfcDebug(message, NfcDebugLevel.Info)
            }.readConfiguration(tag) { message ->
                nfcScanUpdate?.let { post(it, NfcScanUiState.Reading(message)) }
            }
            val parsedDevice = session.configuration.toAndroidNfcDevice(
                rawConfigurationResponse = session.rawConfigurationResponse
            )
            emitNfcDebug(
                "MIFARE configuration read: id=${parsedDevice.id}, size=${parsedDevice.screenWidth}x${parsedDevice.screenHeight}, colors=${nfcColorCount(parsedDevice.colorSupportCode)}",
                NfcDebugLevel.Info
            )
            nfcDeviceUpdate?.let { post(it, parsedDevice) }
            nfcScanUpdate?.let {
                post(it, NfcScanUiState.Done("已读取设备 ${parsedDevice.displayName}，正在匹配设备样式。"))
            }
            // Passes the shared ScanDevice object, which matches pendingNfcOperation by identity
            // while a scan is waiting.
            finishNfcOperation(PendingNfcOperation.ScanDevice)
        } catch (throwable: Throwable) {
            emitNfcDebug(
                "MIFARE configuration read failed: ${throwable.message ?: throwable::class.java.simpleName}",
                NfcDebugLevel.Error
            )
            // A link drop while the scan is still pending keeps it pending and restarts polling.
            // Any other error, or a scan already stopped, ends in Failed.
            if (throwable is IOException && pendingNfcOperation == PendingNfcOperation.ScanDevice) {
                postNfcRetryState(PendingNfcOperation.ScanDevice)
                restartReaderMode()
            } else {
                nfcScanUpdate?.let {
                    post(
                        it,
                        NfcScanUiState.Failed(
                            "NFC 设备读取失败：${throwable.message ?: "请重新贴近设备后重试"}"
                        )
                    )
                }
                finishNfcOperation(PendingNfcOperation.ScanDevice)
            }
        }
        // Returns true even after a failure, so onTagDiscovered does not also post the "tag type
        // not supported" message.
        return true
    }

    /**
     * 将已经准备好的 Meikai MIFARE 投屏会话推进到本次标签连接；
     * 链路中断且会话未结束时重启 reader mode 等待重连。
     */
    private fun handleMeikaiProjection(
        tag: Tag,
        operation: PendingNfcOperation.Project
    ) {
        // onTagDiscovered only calls this method when the session is non-null, so this return is
        // only a null guard.
        val session = operation.meikaiMifareSession ?: return
        val settingsEnabled = InkakoStore(applicationContext)
            .readDeveloperSettings()
            .meikaiNfcDeviceSupportEnabled
        // Checked again at tap time. If support was turned off after the session was prepared, the
        // projection fails and ends.
        if (!settingsEnabled) {
            postProjectionIfCurrent(
                operation.sessionId,
                ProjectionUiState.Failed("当前 NFC 设备支持尚未启用。")
            )
            pendingNfcOperation = null
            disableReaderMode()
            return
        }
        val isMifareTag = MifareUltralight.get(tag) != null || NfcA.get(tag) != null
        // A non-MIFARE tag reports a mismatch but keeps the operation and reader mode active. A
        // matching tag tapped afterwards can still continue the same session.
        if (!isMifareTag) {
            postProjectionIfCurrent(
                operation.sessionId,
                ProjectionUiState.Failed("当前 NFC 标签类型与目标设备协议不匹配。")
            )
            return
        }
        try {
            // The session object lives in the operation and keeps its progress across taps. Each
            // call continues from where the previous tag connection stopped.
            val action = MeikaiMifareTagSessionController { message ->
                emitNfcDebug(message, NfcDebugLevel.Info)
            }.advanceProjection(tag, session)
            // If a stop or a newer projection replaced this operation while the controller was
            // working, its result is dropped.
            if (pendingNfcOperation !== operation) return
            when (action) {
                is MeikaiMifareProjectionAction.AwaitingReconnect -> {
                    // Percentages are clamped before scaling. For example 37 becomes 0.37, and 120
                    // becomes 1.0.
                    postProjectionIfCurrent(
                        operation.sessionId,
                        ProjectionUiState.Waiting(
                            message = action.message,
                            detail = "请保持设备贴近手机背面",
                            progress = action.percentage.coerceIn(0, 100) / 100f
                        )
                    )
                    // Polling restarts so that the next discovery continues the same session.
                    restartReaderMode()
                }

                is MeikaiMifareProjectionAction.Completed -> {
                    postProjectionIfCurrent(
                        operation.sessionId,
                        ProjectionUiState.Done(
                            message = action.message,
                            detail = "数据已经发送到设备"
                        )
                    )
                    pendingNfcOperation = null
                    disableReaderMode()
                }

                is MeikaiMifareProjectionAction.Cancelled -> {
                    // A cancelled session ends the operation without posting any projection state.
                    pendingNfcOperation = null
                    disableReaderMode()
                }
            }
        } catch (throwable: Throwable) {
            if (!isCurrentNfcProjection(operation)) {
                emitNfcDebug("MIFARE projection stopped before completion", NfcDebugLevel.Info)
                return
            }
            emitNfcDebug(
                "MIFARE projection failed: ${throwable.message ?: throwable::class.java.simpleName}",
                NfcDebugLevel.Error
            )
            // Retry only applies to an IOException while the session is unfinished and still
            // pending. Otherwise the projection fails and the operation is cleared.
            if (throwable is IOException && !session.isFinished && pendingNfcOperation === operation) {
                postNfcRetryState(operation)
                restartReaderMode()
            } else {
                postProjectionIfCurrent(
                    operation.sessionId,
                    ProjectionUiState.Failed(
                        message = "NFC 投屏失败",
                        detail = throwable.message ?: "请重新贴近设备后重试"
                    )
                )
                pendingNfcOperation = null
                disableReaderMode()
            }
        }
    }

    /**
     * 通过 ISO-DEP APDU 读取设备配置：符合条件时按佳显协议探测，
     * 否则解析光耀 TLV 配置，并执行 PIN 预检与样式块读取。
     */
    private fun readNfcDeviceProtocol(isoDep: IsoDep, tagIdentifier: ByteArray): AndroidNfcDevice {
        // This first command is always sent. Its status and data length decide between the Jiaxian
        // probe and the TLV parse below.
        val configurationResult = transceiveApdu(isoDep, "00D1000000")
        emitNfcDebug(
            "APDU 00D1000000 status=${configurationResult.statusHex} bytes=${configurationResult.data.size} data=${configurationResult.dataHex.previewHex()}",
            NfcDebugLevel.Info
        )
        val developerSettings = InkakoStore(applicationContext).readDeveloperSettings()
        // The probe is only attempted while Jiaxian support is enabled. When shouldProbe says no,
        // the response is handled as a TLV configuration instead.
        if (developerSettings.jiaxianNfcDeviceSupportEnabled && JiaxianNfcProtocol.shouldProbe(
                configurationResult.statusHex,
                configurationResult.data.size
            )
        ) {
            val probeResult = transceiveApdu(isoDep, JiaxianNfcProtocol.probeCommand)
            emitNfcDebug(
                "APDU F0DB020000 status=${probeResult.statusHex} bytes=${probeResult.data.size} data=${probeResult.dataHex.previewHex()}",
                NfcDebugLevel.Info
            )
            // A failed probe throws IllegalStateException. onTagDiscovered reports it as a scan
            // failure and does not retry it.
            if (!probeResult.isSuccess) {
                throw IllegalStateException("佳显NFC协议校验失败：${probeResult.statusHex}")
            }
            // recognitionStatus keeps both raw responses as hex, joined by "|" in the order
            // configuration then probe.
            val jiaxianConfiguration = JiaxianNfcConfiguration(
                tagIdentifier = tagIdentifier.toHexString().uppercase(),
                recognitionStatus = "${configurationResult.raw.toHexString()}|${probeResult.raw.toHexString()}"
            )
            // The Jiaxian branch returns before the preflight and style-block commands, so none of
            // them is sent to such a device.
            return jiaxianConfiguration.toAndroidNfcDevice()
        }
        // Reached only when the Jiaxian probe was skipped. A disabled setting throws, and that
        // error is reported, not retried.
        check(developerSettings.guangyaoNfcDeviceSupportEnabled) {
            "光耀 NFC 设备支持已在开发者设置中关闭"
        }
        if (!configurationResult.isSuccess) {
            throw IllegalStateException("设备配置响应异常：${configurationResult.statusHex}")
        }
        if (configurationResult.data.isEmpty()) {
            throw IllegalStateException("设备配置响应为空")
        }
        // The configuration is parsed only after the status succeeded and the data is non-empty.
        // Both checks above throw otherwise.
        val device = NfcDeviceProtocol.parseDeviceConfig(configurationResult.data)
        emitNfcDebug(
            "TLV uuid=${device.serialNumber ?: device.id} tags=${device.tlvFields.keys.joinToString()} spec=${device.screenWidth}x${device.screenHeight} color=${device.colorSupportCode} styleBlock=${device.styleBlockData.orEmpty().previewHex()}",
            NfcDebugLevel.Info
        )
        // The preflight runs after the TLV parse. Its data hex and status are copied onto the
        // device whatever the outcome, before the status is judged.
        val preflightResult = transceiveApdu(isoDep, "F0D8000005000000000E")
        emitNfcDebug(
            "APDU F0D8000005000000000E status=${preflightResult.statusHex} bytes=${preflightResult.data.size} data=${preflightResult.dataHex.previewHex()}",
            NfcDebugLevel.Info
        )
        val preflightDevice = device.copy(
            preflightCheckResponse = preflightResult.dataHex,
            preflightCheckStatus = preflightResult.statusHex
        )
        // Status 9000 marks the device as PIN-checked with an empty pin and lets applyPreflight
        // read the data. Status 6985 marks it as not PIN-checked. Any other status aborts the
        // scan.
        var checkedDevice = when (preflightResult.statusHex) {
            "9000" -> NfcDeviceProtocol.applyPreflight(
                preflightDevice.copy(checkPin = true, pin = ""),
                preflightResult.dataHex
            )

            "6985" -> preflightDevice.copy(checkPin = false)
            else -> throw IllegalStateException("设备 PIN 预检异常：${preflightResult.statusHex}")
        }
        // 样式块读取失败不影响扫描结果，只记录错误信息。
        runCatching { transceiveApdu(isoDep, "F0D800000500001B000E") }
            .onSuccess { result ->
                emitNfcDebug(
                    "APDU F0D800000500001B000E status=${result.statusHex} bytes=${result.data.size} data=${result.dataHex.previewHex()}",
                    NfcDebugLevel.Info
                )
                // The style block is only stored when the status succeeded and the data hex is
                // non-blank. It is then also copied into extendedNfc. Otherwise only the status is
                // kept.
                checkedDevice = if (result.isSuccess && result.dataHex.isNotBlank()) {
                    checkedDevice.copy(
                        styleBlockData = result.dataHex,
                        styleBlockStatus = result.statusHex,
                        extendedNfc = checkedDevice.extendedNfc + mapOf(
                            "style_block_data" to result.dataHex,
                            "style_block_status" to result.statusHex
                        )
                    )
                } else {
                    checkedDevice.copy(styleBlockStatus = result.statusHex)
                }
            }.onFailure {
                // runCatching also catches an IOException here. A link drop during this read does
                // not trigger a retry; it only fills styleBlockError, and the scan still returns.
                emitNfcDebug(
                    "APDU F0D800000500001B000E failed: ${it.message ?: it::class.java.simpleName}",
                    NfcDebugLevel.Warn
                )
                checkedDevice = checkedDevice.copy(
                    styleBlockError = it.message ?: it::class.java.simpleName
                )
            }
        return checkedDevice
    }

    /**
     * 按佳显传输计划逐条发送 APDU：先校验标签标识与已添加设备一致，
     * 发送过程中汇报图像数据进度，并在需要时等待墨水屏刷新。
     */
    private fun handleJiaxianProjection(
        isoDep: IsoDep,
        actualTagIdentifier: ByteArray,
        plan: JiaxianTransferPlan,
        operation: PendingNfcOperation.Project
    ) {
        // The configuration is read from the currently selected device when the tag is discovered,
        // not from the moment the payload was prepared.
        val configuration = currentNfcDeviceForProjection?.jiaxianConfiguration
            ?: throw IllegalStateException("佳显NFC设备配置不完整，请重新扫描并选择型号")
        val actualIdentifier = actualTagIdentifier.toHexString().uppercase()
        // A blank stored identifier skips the check. Otherwise the tag id, as uppercase hex, must
        // match the stored one, ignoring case.
        if (configuration.tagIdentifier.isNotBlank() &&
            !configuration.tagIdentifier.equals(actualIdentifier, ignoreCase = true)
        ) {
            throw IllegalStateException("当前 NFC 设备与已添加的佳显设备不一致")
        }
        // Every command is bracketed by cancellation checks, so a stop takes effect between two
        // commands.
        plan.commands.forEachIndexed { index, command ->
            requireCurrentNfcProjection(operation)
            val result = transceiveApdu(isoDep, command.bytes)
            requireCurrentNfcProjection(operation)
            // Any non-success status throws IllegalStateException. That aborts the projection as a
            // failure, and the command is not resent.
            if (!result.isSuccess) {
                throw IllegalStateException("佳显NFC设备响应异常：${result.statusHex}")
            }
            // Progress is only posted for image-data commands. The fraction uses the index over
            // the whole plan: with 20 commands, image data at index 8 shows 9/20 = 45%.
            if (
                command.phase == JiaxianCommandPhase.IMAGE_DATA &&
                (index % 4 == 0 || index == plan.commands.lastIndex)
            ) {
                val progress = (index + 1).toFloat() / plan.commands.size.toFloat()
                postProjectionIfCurrent(
                    operation.sessionId,
                    ProjectionUiState.Sending(
                        "正在发送佳显NFC数据 ${(progress * 100).toInt().coerceIn(0, 100)}%",
                        "请保持设备贴近手机背面",
                        progress
                    )
                )
            }
        }
        // The refresh state uses 0.99 so the bar stays just short of Done while the display
        // updates.
        if (plan.refreshWaitMillis > 0) {
            requireCurrentNfcProjection(operation)
            postProjectionIfCurrent(
                operation.sessionId,
                ProjectionUiState.Sending(
                    "正在刷新佳显墨水屏",
                    "请继续保持设备贴近手机背面",
                    0.99f
                )
            )
            var remaining = plan.refreshWaitMillis
            while (remaining > 0) {
                requireCurrentNfcProjection(operation)
                // The wait is split into slices of at most 100 ms, with a cancellation check
                // before each one. A 250 ms wait sleeps 100, 100 and 50 ms, and a stop is noticed
                // within one slice.
                val sleepChunk = minOf(remaining, 100L)
                Thread.sleep(sleepChunk)
                remaining -= sleepChunk
            }
            requireCurrentNfcProjection(operation)
        }
    }

    /**
     * 校验 NFC 状态与目标设备配置后，在后台线程把图片编码为投屏数据，
     * 编码完成后回到主线程开始等待标签。
     */
    fun startNfcProjection(sourceBitmap: Bitmap) {
        // Every early return below posts Failed and leaves pendingNfcOperation and the generation
        // unchanged.
        val adapter = nfcAdapter
        if (adapter == null) {
            emitNfcDebug("startNfcProjection failed: adapter is null", NfcDebugLevel.Warn)
            projectionUpdate?.invoke(ProjectionUiState.Failed("这台 Android 设备没有 NFC 硬件。"))
            return
        }
        if (!adapter.isEnabled) {
            emitNfcDebug("startNfcProjection failed: NFC disabled", NfcDebugLevel.Warn)
            projectionUpdate?.invoke(ProjectionUiState.Failed("NFC 尚未开启，请先打开 NFC 后再投屏。"))
            nfcUpdate?.invoke(readNfcState())
            return
        }
        val targetDevice = currentNfcDeviceForProjection
        if (targetDevice == null) {
            projectionUpdate?.invoke(ProjectionUiState.Failed("请先绑定 NFC 设备后再投屏。"))
            return
        }
        val settings = InkakoStore(applicationContext).readDeveloperSettings()
        // A device that uses Meikai needs the setting enabled and a stored Meikai configuration.
        // Either gap fails the start.
        val meikaiConfiguration = if (targetDevice.usesMeikaiMifare) {
            if (!settings.meikaiNfcDeviceSupportEnabled) {
                projectionUpdate?.invoke(
                    ProjectionUiState.Failed("当前 NFC 设备支持尚未启用，请在开发者设置中开启后重试。")
                )
                return
            }
            targetDevice.meikaiMifareConfiguration ?: run {
                projectionUpdate?.invoke(
                    ProjectionUiState.Failed("NFC 设备配置不完整，请重新扫描并添加设备。")
                )
                return
            }
        } else null
        // A Jiaxian configuration still marked as requiring user selection is treated as missing.
        val jiaxianConfiguration =
            if (targetDevice.usesJiaxian) {
                if (!settings.jiaxianNfcDeviceSupportEnabled) {
                    projectionUpdate?.invoke(
                        ProjectionUiState.Failed("佳显 NFC 设备支持尚未启用，请在开发者设置中开启后重试。")
                    )
                    return
                }
                targetDevice.jiaxianConfiguration?.takeUnless { it.requiresUserSelection } ?: run {
                    projectionUpdate?.invoke(
                        ProjectionUiState.Failed("佳显 NFC 设备尚未选择屏幕型号和颜色，请重新扫描并添加设备。")
                    )
                    return
                }
            } else null
        // The Guangyao setting only matters for a device that is neither Meikai nor Jiaxian.
        if (!targetDevice.usesMeikaiMifare && !targetDevice.usesJiaxian &&
            !settings.guangyaoNfcDeviceSupportEnabled
        ) {
            projectionUpdate?.invoke(ProjectionUiState.Failed("光耀 NFC 设备支持尚未启用，请在开发者设置中开启后重试。"))
            return
        }
        // The encoder thread captures this value. Any later start or stop changes the generation,
        // so the result posted by the encoder thread below is dropped.
        val generation = nfcProjectionPreparationGeneration + 1L
        nfcProjectionPreparationGeneration = generation
        projectionUpdate?.invoke(
            ProjectionUiState.Waiting(
                message = "正在准备 NFC 投屏数据",
                detail = "正在处理图像，请稍候",
                progress = 0f
            )
        )
        // 投屏数据在后台线程编码；回调中按世代号丢弃已过期的结果。
        Thread(
            {
                val payloadResult = runCatching {
                    // Jiaxian is tested first. If both configurations are present, the Jiaxian
                    // encoding is used.
                    when {
                        jiaxianConfiguration != null -> ProjectionPayload.fromBitmap(
                            source = sourceBitmap,
                            configuration = jiaxianConfiguration
                        )

                        meikaiConfiguration != null -> ProjectionPayload.fromBitmap(
                            source = sourceBitmap,
                            configuration = meikaiConfiguration
                        )

                        else -> ProjectionPayload.fromBitmap(sourceBitmap)
                    }
                }
                mainHandler.post {
                    // The result is dropped if another start or stop changed the generation
                    // meanwhile, or if the activity is already destroyed.
                    if (generation != nfcProjectionPreparationGeneration || isDestroyed) return@post
                    payloadResult.onSuccess { payload -> beginPreparedNfcProjection(payload) }
                    payloadResult.onFailure { throwable ->
                        emitNfcDebug(
                            "prepare NFC projection failed: ${throwable.message ?: throwable::class.java.simpleName}",
                            NfcDebugLevel.Error
                        )
                        projectionUpdate?.invoke(
                            ProjectionUiState.Failed(
                                message = "NFC 投屏数据准备失败",
                                detail = throwable.message ?: "请重新选择图片后重试"
                            )
                        )
                    }
                }
            },
            "Inkako-NFC-Projection-Encoder"
        ).start()
    }

    /**
     * 投屏数据准备完成后登记新的待处理投屏操作，并请求 reader mode 等待标签。
     */
    internal fun beginPreparedNfcProjection(payload: ProjectionPayload) {
        // NFC can be switched off while encoding runs, so the adapter is checked again before
        // waiting for a tag.
        val adapter = nfcAdapter
        if (adapter == null || !adapter.isEnabled) {
            projectionUpdate?.invoke(ProjectionUiState.Failed("NFC 尚未开启，请先打开 NFC 后再投屏。"))
            nfcUpdate?.invoke(readNfcState())
            return
        }
        // The generation is advanced again for the session itself. For example: generation 4, a
        // start sets 5, the encoder result is accepted at 5, and the session id becomes 6.
        val sessionId = nfcProjectionPreparationGeneration + 1L
        nfcProjectionPreparationGeneration = sessionId
        // A Meikai session is only built when the payload has a Meikai plan. Its presence later
        // routes onTagDiscovered to handleMeikaiProjection.
        val meikaiSession = payload.meikaiMifarePlan?.let { plan ->
            MeikaiMifareProjectionSession(
                plan = plan,
                onProgress = { progress ->
                    // 进度回调来自 NFC 后台线程；只允许仍在等待的当前投屏会话更新 UI。
                    val project = pendingNfcOperation as? PendingNfcOperation.Project
                    if (project?.sessionId == sessionId &&
                        sessionId == nfcProjectionPreparationGeneration
                    ) {
                        postProjectionIfCurrent(
                            sessionId,
                            ProjectionUiState.Sending(
                                message = progress.message,
                                detail = "请保持设备贴近手机背面",
                                progress = progress.percentage.coerceIn(0, 100) / 100f
                            )
                        )
                    }
                },
                log = { message ->
                    emitNfcDebug(message, NfcDebugLevel.Info)
                }
            )
        }
        // This overwrites whatever operation was pending before, including a scan or an APDU test.
        // Their UIs receive no update from that.
        pendingNfcOperation = PendingNfcOperation.Project(
            sessionId = sessionId,
            payload = payload,
            meikaiMifareSession = meikaiSession
        )
        // The packet count comes from the Jiaxian image command count, else the Meikai packet
        // count, else the number of APDU commands.
        emitNfcDebug(
            "startNfcProjection payload=${payload.byteCount} bytes, protocol=${
                when {
                    payload.jiaxianPlan != null -> "jiaxian"
                    payload.meikaiMifarePlan != null -> "mifare"
                    else -> "iso7816"
                }
            }, packets=${
                payload.jiaxianPlan?.imageCommandCount
                    ?: payload.meikaiMifarePlan?.packetCount
                    ?: payload.apduCommands.size
            }",
            NfcDebugLevel.Info
        )
        projectionUpdate?.invoke(
            ProjectionUiState.Waiting(
                message = "正在等待 NFC 设备",
                detail = "投屏数据已准备完成",
                progress = 0f
            )
        )
        // Nothing more is sent until a tag arrives. The actual transfer happens in onTagDiscovered
        // on the NFC thread.
        requestReaderModeForPendingOperation()
    }

    /**
     * 停止当前投屏、关闭可能存在的 ISO-DEP 句柄、清理待处理操作并关闭 reader mode。
     */
    fun stopNfcProjection() {
        // The generation moves first. A running NFC thread then fails isCurrentNfcProjection, and
        // queued projection posts or encoder results are discarded.
        nfcProjectionPreparationGeneration += 1L
        // Only a pending projection is cleared. A pending scan or APDU test is left untouched.
        val operation = pendingNfcOperation as? PendingNfcOperation.Project
        if (operation != null) {
            pendingNfcOperation = null
        }
        // Meikai sessions are cancelled through their own object, since they may not hold an
        // ISO-DEP handle.
        operation?.meikaiMifareSession?.cancel()
        val isoDepToClose = activeNfcProjectionIsoDep
        activeNfcProjectionIsoDep = null
        // Closing the handle makes an in-flight transceive on the NFC thread end with an
        // exception. onTagDiscovered's catch then treats that as a stopped projection.
        runCatching { isoDepToClose?.close() }
        // Reader mode is left on when another kind of operation is still pending.
        if (operation != null || pendingNfcOperation == null) {
            disableReaderMode()
        }
    }

    /**
     * 启动设备扫描流程，设置待处理操作为 ScanDevice 并请求 reader mode。
     */
    fun startNfcDeviceScan() {
        val adapter = nfcAdapter
        if (adapter == null) {
            emitNfcDebug("startNfcDeviceScan failed: adapter is null", NfcDebugLevel.Warn)
            nfcScanUpdate?.invoke(NfcScanUiState.Failed("这台 Android 设备没有 NFC 硬件。", false))
            return
        }
        if (!adapter.isEnabled) {
            emitNfcDebug("startNfcDeviceScan failed: NFC disabled", NfcDebugLevel.Warn)
            nfcScanUpdate?.invoke(NfcScanUiState.Failed("NFC 尚未开启，请先打开 NFC。", false))
            nfcUpdate?.invoke(readNfcState())
            return
        }
        // A scan needs at least one of the three device schemes enabled. Which branch runs is
        // decided per tag in onTagDiscovered.
        val settings = InkakoStore(applicationContext).readDeveloperSettings()
        if (!settings.guangyaoNfcDeviceSupportEnabled &&
            !settings.meikaiNfcDeviceSupportEnabled &&
            !settings.jiaxianNfcDeviceSupportEnabled
        ) {
            nfcScanUpdate?.invoke(NfcScanUiState.Failed("请先在开发者设置中至少启用一种 NFC 设备方案。", false))
            return
        }
        // The shared ScanDevice object replaces any pending operation, including a waiting
        // projection.
        pendingNfcOperation = PendingNfcOperation.ScanDevice
        emitNfcDebug("startNfcDeviceScan", NfcDebugLevel.Info)
        nfcScanUpdate?.invoke(NfcScanUiState.Waiting("请将设备紧贴手机背部的 NFC 感应区域，保持不动。"))
        requestReaderModeForPendingOperation()
    }

    /**
     * 停止设备扫描，清除待处理操作并关闭 reader mode。
     */
    fun stopNfcDeviceScan() {
        if (pendingNfcOperation == PendingNfcOperation.ScanDevice) {
            pendingNfcOperation = null
            nfcScanUpdate?.invoke(NfcScanUiState.Idle)
        }
        // Reader mode is turned off even when another kind of operation is pending. It comes back
        // on the next request for a pending operation, for example from onResume.
        disableReaderMode()
    }

    /**
     * 用户确认测试 APDU 列表后在 NFC 标签上逐条执行 transceive，并把结果写回调试面板。
     */
    fun startNfcApduTest(commands: List<String>) {
        val adapter = nfcAdapter
        // Commands are normalised before the checks, and entries that end up blank are dropped.
        // Only the remaining list is validated and sent.
        val sanitizedCommands = commands.map(::normalizeHex).filter { it.isNotBlank() }
        if (adapter == null) {
            emitNfcDebug("startNfcApduTest failed: adapter is null", NfcDebugLevel.Warn)
            nfcApduUpdate?.invoke(NfcApduTestUiState.Failed("这台 Android 设备没有 NFC 硬件。"))
            return
        }
        if (!adapter.isEnabled) {
            emitNfcDebug("startNfcApduTest failed: NFC disabled", NfcDebugLevel.Warn)
            nfcApduUpdate?.invoke(NfcApduTestUiState.Failed("NFC 尚未开启，请先打开 NFC。"))
            nfcUpdate?.invoke(readNfcState())
            return
        }
        if (sanitizedCommands.isEmpty()) {
            nfcApduUpdate?.invoke(NfcApduTestUiState.Failed("请先输入有效 APDU 命令。"))
            return
        }
        // Every command must have an even number of hex characters. For example "ABC" fails this
        // check.
        if (sanitizedCommands.any { it.length % 2 != 0 }) {
            nfcApduUpdate?.invoke(NfcApduTestUiState.Failed("APDU 十六进制长度必须为偶数。"))
            return
        }
        // Each test run is a new ApduTest value. finishNfcOperation can therefore tell it apart
        // from later runs by identity.
        pendingNfcOperation = PendingNfcOperation.ApduTest(sanitizedCommands)
        emitNfcDebug("startNfcApduTest commands=${sanitizedCommands.joinToString(",")}", NfcDebugLevel.Info)
        nfcApduUpdate?.invoke(NfcApduTestUiState.Waiting("请将 NFC 设备贴近手机背面以执行 APDU。"))
        requestReaderModeForPendingOperation()
    }

    /**
     * 停止 APDU 测试，清除待处理操作并关闭 reader mode。
     */
    fun stopNfcApduTest() {
        if (pendingNfcOperation is PendingNfcOperation.ApduTest) {
            pendingNfcOperation = null
            nfcApduUpdate?.invoke(NfcApduTestUiState.Idle)
        }
        // Like stopNfcDeviceScan, this turns reader mode off without regard to the kind of
        // operation that is still pending.
        disableReaderMode()
    }

    /**
     * 在主线程启用 Android reader mode，设置发现标签类型（NfcA/NfcB，跳过 NDEF 检查）
     * 和 presence check delay。
     */
    private fun enableReaderMode() {
        // This and the other reader-mode helpers re-post themselves to the main thread. That keeps
        // isReaderModeEnabled and the timer fields confined to one thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { enableReaderMode() }
            return
        }
        // Enabling is skipped without an adapter, when already enabled, when nothing is pending,
        // or when the activity is not resumed.
        if (nfcAdapter == null || isReaderModeEnabled || pendingNfcOperation == null || !canUseNfcReaderMode()) {
            return
        }
        val flags = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
            NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
        val extras = Bundle().apply {
            // The platform checks every 250 ms whether the connected tag is still present.
            putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250)
        }
        emitNfcDebug("enableReaderMode flags=${flags} presenceCheck=250ms", NfcDebugLevel.Info)
        nfcAdapter?.enableReaderMode(this, this, flags, extras)
        isReaderModeEnabled = true
    }

    /**
     * 完全重开 reader mode，用于系统断开 NFC 连接后恢复轮询：
     * 先取消延迟回调、关闭原会话，再在仍有待处理操作时重新建立轮询。
     */
    private fun restartReaderMode() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { restartReaderMode() }
            return
        }
        // Pending pulse timers are cleared first, so an old timer cannot disable the session that
        // is about to be created.
        cancelNfcReaderModeCallbacks()
        if (isReaderModeEnabled) {
            emitNfcDebug("restartReaderMode: reset active reader session", NfcDebugLevel.Info)
            nfcAdapter?.disableReaderMode(this)
            isReaderModeEnabled = false
        }
        // Polling only resumes while an operation still waits and the activity is resumed.
        // Otherwise reader mode stays off.
        if (pendingNfcOperation != null && canUseNfcReaderMode()) {
            enableReaderMode()
            scheduleReaderModePulse()
        }
    }

    /**
     * 请求为当前 pending operation 启用 reader mode；如果已启用，则保持现有会话并只刷新定时器。
     */
    private fun requestReaderModeForPendingOperation() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { requestReaderModeForPendingOperation() }
            return
        }
        // Cancelling first lets a repeated request restart the 1200 ms pulse countdown instead of
        // stacking timers.
        cancelNfcReaderModeCallbacks()
        if (pendingNfcOperation == null || !canUseNfcReaderMode()) {
            return
        }
        if (isReaderModeEnabled) {
            emitNfcDebug("readerMode already enabled; keep active polling session", NfcDebugLevel.Info)
        } else {
            enableReaderMode()
        }
        // The pulse is rescheduled whether reader mode was just enabled or was already running.
        scheduleReaderModePulse()
    }

    /**
     * 调度一次 reader mode 脉冲：1200ms 后禁用 reader mode，80ms 后重新启用并再次调度。
     */
    private fun scheduleReaderModePulse() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { scheduleReaderModePulse() }
            return
        }
        cancelNfcReaderModeCallbacks()
        // When no tag arrives, polling goes off 1200 ms after enable and back on 80 ms later,
        // giving a cycle of about 1.28 s that repeats until a tag is found or the operation ends.
        val pulseRunnable = Runnable {
            nfcReaderPulseRunnable = null
            // The pulse ends silently when nothing is pending, reader mode is already off or the
            // activity has paused.
            if (pendingNfcOperation == null || !isReaderModeEnabled || !canUseNfcReaderMode()) {
                return@Runnable
            }
            emitNfcDebug("readerMode pulse: restart polling", NfcDebugLevel.Info)
            nfcAdapter?.disableReaderMode(this)
            isReaderModeEnabled = false
            val reenableRunnable = Runnable {
                nfcReaderReenableRunnable = null
                // The re-enable step checks again, since the operation may have ended during the
                // 80 ms gap.
                if (pendingNfcOperation != null && canUseNfcReaderMode()) {
                    enableReaderMode()
                    scheduleReaderModePulse()
                }
            }
            nfcReaderReenableRunnable = reenableRunnable
            mainHandler.postDelayed(reenableRunnable, 80)
        }
        nfcReaderPulseRunnable = pulseRunnable
        mainHandler.postDelayed(pulseRunnable, 1_200)
    }

    /**
     * 取消 reader mode 脉冲和重启回调，并释放定时器引用。
     */
    private fun cancelNfcReaderModeCallbacks() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { cancelNfcReaderModeCallbacks() }
            return
        }
        // Both timers are removed, so neither a pending pulse nor a pending re-enable can fire
        // after this.
        nfcReaderPulseRunnable?.let(mainHandler::removeCallbacks)
        nfcReaderPulseRunnable = null
        nfcReaderReenableRunnable?.let(mainHandler::removeCallbacks)
        nfcReaderReenableRunnable = null
    }

    /**
     * 只允许 Activity 至少进入 RESUMED 后才使用 NfcAdapter reader mode。
     */
    private fun canUseNfcReaderMode(): Boolean {
        // Both checks must hold. The flag turns false in onPause before the lifecycle state
        // changes.
        return isActivityResumedForNfc && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    }

    /** 将 NFC 链路中断展示为正在自动重试的等待状态。 */
    private fun postNfcRetryState(operation: PendingNfcOperation) {
        // For a projection the retry state goes through the session check, so a stopped projection
        // shows nothing.
        when (operation) {
            is PendingNfcOperation.Project -> postProjectionIfCurrent(
                operation.sessionId,
                ProjectionUiState.Waiting(
                    "NFC 通信被系统打断，正在自动重新监听",
                    "请保持设备贴近，或移开后重新贴近手机背面",
                    0.04f
                )
            )

            PendingNfcOperation.ScanDevice -> nfcScanUpdate?.let {
                post(it, NfcScanUiState.Waiting("NFC 通信被系统打断，正在自动重试。请将设备紧贴手机背部的 NFC 感应区域并保持不动。"))
            }

            is PendingNfcOperation.ApduTest -> nfcApduUpdate?.let {
                post(it, NfcApduTestUiState.Waiting("APDU 通道被系统打断，正在自动重试，请保持设备贴近。"))
            }
        }
    }

    /**
     * 在调用 disableReaderMode 前清理所有回调，并把 isReaderModeEnabled 同步为 false。
     */
    private fun disableReaderMode() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { disableReaderMode() }
            return
        }
        cancelNfcReaderModeCallbacks()
        // Timers are always cancelled. The adapter call is skipped when this activity has not
        // enabled reader mode.
        if (!isReaderModeEnabled) return
        emitNfcDebug("disableReaderMode", NfcDebugLevel.Info)
        nfcAdapter?.disableReaderMode(this)
        isReaderModeEnabled = false
    }

    /**
     * 读取当前 Android NFC 适配器状态，并映射为 UI 使用的 NfcUiState：Ready/Disabled/Unavailable。
     */
    internal fun readNfcState(): NfcUiState {
        // With no adapter the state is Unavailable. Otherwise it reflects whether NFC is switched
        // on right now.
        val adapter = nfcAdapter ?: return NfcUiState.Unavailable
        return if (adapter.isEnabled) NfcUiState.Ready else NfcUiState.Disabled
    }

    /**
     * 将投屏 UI 状态投递到 Activity UI 线程更新，避免后台线程直接触碰 Compose。
     */
    private fun post(target: (ProjectionUiState) -> Unit, value: ProjectionUiState) {
        runOnUiThread { target(value) }
    }

    /**
     * 在 UI 线程投递投屏状态，仅当 sessionId 仍是当前世代号时才生效，
     * 避免被取消的旧会话覆盖当前状态。
     */
    private fun postProjectionIfCurrent(sessionId: Long, value: ProjectionUiState) {
        // The target is captured when this is called. A listener set afterwards does not receive
        // this value.
        val target = projectionUpdate ?: return
        runOnUiThread {
            // The generation is compared when the runnable runs on the UI thread, not when it is
            // posted. A stop between the two drops the state.
            if (sessionId == nfcProjectionPreparationGeneration) {
                target(value)
            }
        }
    }

    /**
     * 将 NFC 扫描状态投递到 Activity UI 线程更新。
     */
    private fun post(target: (NfcScanUiState) -> Unit, value: NfcScanUiState) {
        runOnUiThread { target(value) }
    }

    /**
     * 将解析好的 AndroidNfcDevice 投递到 Activity UI 线程更新。
     */
    private fun post(target: (AndroidNfcDevice) -> Unit, value: AndroidNfcDevice) {
        runOnUiThread { target(value) }
    }

    /**
     * 将 APDU 测试状态投递到 Activity UI 线程更新。
     */
    private fun post(target: (NfcApduTestUiState) -> Unit, value: NfcApduTestUiState) {
        runOnUiThread { target(value) }
    }

    /**
     * 向 Android 日志和 UI 调试面板发送逐条日志，级别用于颜色/重要性区分。
     */
    private fun emitNfcDebug(message: String, level: NfcDebugLevel = NfcDebugLevel.Info) {
        // Warn and Error go to the matching log levels. Info and any other level, such as Success,
        // are logged at debug level under the tag InkakoNfc.
        when (level) {
            NfcDebugLevel.Warn -> Log.w("InkakoNfc", message)
            NfcDebugLevel.Error -> Log.e("InkakoNfc", message)
            else -> Log.d("InkakoNfc", message)
        }
        val entry = NfcDebugLogEntry(level = level, message = message)
        // The callback is read inside the runnable, so the listener in place when the runnable
        // runs gets the entry.
        runOnUiThread {
            nfcDebugLogUpdate?.invoke(entry)
        }
    }
}
