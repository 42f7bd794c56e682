package com.android.inkako.bluetooth

/** 运行时蓝牙权限策略。 */
data class BluetoothRuntimePermissionPolicy(
    val requiredPermissions: List<String>,
    val locationServiceRequiredForScan: Boolean,
    val notificationPermissionRequiredForDfu: Boolean
)
