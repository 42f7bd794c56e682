/*
 * Holds one processing result as plain values, with its encoded data as Base64 text. History
 * comparisons ignore it on project records.
 */
package com.android.inkako.creation

data class CreativeProcessingOutput(
    val algorithm: String,
    val targetDeviceKey: String,
    val screenWidth: Int,
    val height: Int,
    val colorCount: Int,
    val screenCode: Int,
    val profileSignature: String,
    val encodedDataBase64: String,
    val generatedAt: Long,
    val outputRevision: Long,
    val sourceContentRevision: Long,
)
