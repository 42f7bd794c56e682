package com.android.inkako

/**
 * As a data class, every field takes part in
 * equals and copy, so one setting changes by copying with that field replaced.
 */
data class DeveloperSettings(
    val enabled: Boolean,
    val rootUrl: String,
    val accountSystemEnabled: Boolean,
    val googleLoginEnabled: Boolean,
    val scoreFeatureEnabled: Boolean,
    val messagesEntryEnabled: Boolean,
    val favoritesEntryEnabled: Boolean,
    val myGalleryEntryEnabled: Boolean,
    val cloudGalleryEntryEnabled: Boolean,
    val castHistoryEntryEnabled: Boolean,
    val guideEntryEnabled: Boolean,
    val canvasFavoriteButtonEnabled: Boolean,
    val canvasExportButtonEnabled: Boolean,
    val canvasFreeDragEnabled: Boolean,
    val deviceApiLoggingEnabled: Boolean,
    val guangyaoNfcDeviceSupportEnabled: Boolean,
    val meikaiNfcDeviceSupportEnabled: Boolean,
    val jiaxianNfcDeviceSupportEnabled: Boolean,
    val homeDisplayMode: String,
    val sendRetryCount: Int,
    val autoConnectTimeoutSeconds: Int,
    val themeColorKey: String,
    val developerPassword: String,
    val googleWebClientId: String
)
