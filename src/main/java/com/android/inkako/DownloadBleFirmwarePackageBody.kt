/*
 * Downloads a DFU-installable BLE firmware package over HTTP into the app cache and returns a file
 * Uri for it. Bytes stream into a .part file beside the target. That file is checked for emptiness
 * and checksum before it replaces any older cached copy. The finally block disconnects and deletes
 * any leftover part file on every exit path.
 */
package com.android.inkako

import android.net.Uri
import android.util.Log

import com.android.inkako.bluetooth.BluetoothFirmwareOtaPolicy
import com.android.inkako.bluetooth.BluetoothFirmwareRemoteInfo

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import kotlin.io.copyTo

internal suspend fun InkakoApi.downloadBleFirmwarePackageBody(
    firmware: BluetoothFirmwareRemoteInfo,
): Uri {
    require(firmware.isDfuInstallablePackage) {
        "服务器固件不是 ZIP 或 UARP，无法启动 Nordic DFU"
    }
    Log.d(
        "InkakoBle",
        "Firmware OTA download started firmwareId=${firmware.id} version=${firmware.version} package=${firmware.packageExtension}",
    )
    val url = URL(firmware.fileUrl)
    val cacheDir = File(appContext.cacheDir, "ble-firmware")
    if (!cacheDir.exists() && !cacheDir.mkdirs()) {
        error("无法创建固件缓存目录")
    }
    val cacheFile = File(cacheDir, BluetoothFirmwareOtaPolicy.cacheFileName(firmware.fileUrl, firmware.id))
    val partFile = File(cacheDir, "${cacheFile.name}.part")
    // Clears a partial file left by an earlier failed attempt, so the copy starts from zero bytes.
    partFile.delete()

    val connection = (url.openConnection() as HttpURLConnection).apply {
        connectTimeout = 20_000
        readTimeout = 60_000
        instanceFollowRedirects = true
        setRequestProperty("Accept", "application/zip, application/octet-stream")
    }
    try {
        val code = connection.responseCode
        // Any status outside 200..299, such as 404, throws IllegalStateException before anything
        // is written to disk.
        if (code !in 200..299) {
            error("固件下载失败：HTTP $code")
        }
        connection.inputStream.use { input ->
            partFile.outputStream().buffered().use { output ->
                input.copyTo(output)
            }
        }
        if (partFile.length() <= 0L) {
            error("固件下载失败：文件为空")
        }
        // Runs only after the whole body is on disk. If it throws, the old cached file is still in
        // place and finally removes the part file.
        verifyFirmwareChecksumIfRecognized(partFile, firmware.checksum)
        if (cacheFile.exists() && !cacheFile.delete()) {
            error("无法替换旧固件缓存")
        }
        // Fall back to copying when the partial file cannot be renamed in place.
        if (!partFile.renameTo(cacheFile)) {
            partFile.copyTo(cacheFile, overwrite = true)
            partFile.delete()
        }
        Log.d(
            "InkakoBle",
            "Firmware OTA download completed firmwareId=${firmware.id} bytes=${cacheFile.length()} checksumProvided=${!firmware.checksum.isNullOrBlank()}",
        )
        return Uri.fromFile(cacheFile)
    } finally {
        connection.disconnect()
        // The part file is still here only when a step above threw, because a successful rename or
        // copy has already removed it.
        if (partFile.exists()) {
            partFile.delete()
        }
    }
}
