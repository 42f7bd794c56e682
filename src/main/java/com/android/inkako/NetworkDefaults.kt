package com.android.inkako

/** Default API URLs. */
object NetworkDefaults {
    /** Production API host. */
    const val productionUrl = "https://api3.service.example"

    /** Previous shared production host. */
    const val previousSharedProductionUrl = "https://api3.service.example"

    /** Local development API host. */
    const val localDevUrl = "http://192.168.1.43:9800/"
}
