/*
 * Nordic DFU service that sends its notifications to MainActivity and enables debug mode only in
 * debuggable builds.
 */
package com.android.inkako.bluetooth

import android.app.Activity
import android.content.pm.ApplicationInfo
import com.android.inkako.MainActivity
import no.nordicsemi.android.dfu.DfuBaseService

class InkakoDfuService : DfuBaseService() {
    override fun getNotificationTarget(): Class<out Activity> = MainActivity::class.java

    override fun isDebug(): Boolean = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
}
