// Stand-in for the device end of a Nordic DFU: under Robolectric the started InkakoDfuService cannot reach a device, so this takes that start and reports the update's run as the DFU service does, through the Nordic library's broadcasts.
package com.android.inkako.bluetooth

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import no.nordicsemi.android.dfu.DfuBaseService
import org.robolectric.Shadows.shadowOf

object StandInDfuTarget {
    /**
     * Takes the last started InkakoDfuService, reads its package and reports half of it sent, then
     * the end; a package that cannot be read is reported as a file error. Returns the device address
     * the update was started for.
     */
    fun runStartedUpdate(context: Context): String {
        val application = context.applicationContext as Application
        val start = generateSequence { shadowOf(application).nextStartedService }
            .first { it.component?.className == InkakoDfuService::class.java.name }
        val address = start.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS)!!
        val size = runCatching {
            context.contentResolver.openInputStream(start.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI, Uri::class.java)!!)!!
                .use { it.readBytes().size }
        }.getOrDefault(0)
        fun report(action: String, data: Int) = LocalBroadcastManager.getInstance(context).sendBroadcast(
            Intent(action)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address)
                .putExtra(DfuBaseService.EXTRA_DATA, data)
                .putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1)
                .putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1),
        )
        if (size == 0) {
            report(DfuBaseService.BROADCAST_ERROR, DfuBaseService.ERROR_FILE_NOT_FOUND)
        } else {
            report(DfuBaseService.BROADCAST_PROGRESS, 50)
            report(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_COMPLETED)
        }
        return address
    }
}
