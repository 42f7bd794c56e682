/*
 * Uploads a JPEG avatar as a one-part multipart/form-data POST and returns the user session parsed
 * from the JSON reply. The body is built fully in memory so its exact length can be given to
 * fixed-length streaming. Both the HTTP status and the payload's own code are checked before
 * userFromEnvelope reads the session.
 */
package com.android.inkako

import com.android.inkako.localization.InkakoLanguageRuntime

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

import kotlin.io.readText

import org.json.JSONObject

internal suspend fun InkakoApi.uploadAvatarBody(
    jpegData: ByteArray,
    token: String,
): AndroidUserSession {
    require(jpegData.isNotEmpty()) { "头像图片为空" }
    // The limit is AvatarMaximumBytes, 1_048_576 = 1024 × 1024 bytes, checked before the whole
    // multipart body is built in memory.
    require(jpegData.size <= AvatarMaximumBytes) { "头像图片不能超过 1MB" }
    // A random UUID in the boundary makes it unlikely that the delimiter appears inside the JPEG
    // bytes.
    val boundary = "InkakoAndroidAvatar-${UUID.randomUUID()}"
    val body = ByteArrayOutputStream().apply {
        write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
        write("Content-Disposition: form-data; name=\"avatar\"; filename=\"avatar.jpg\"\r\n".toByteArray(Charsets.UTF_8))
        write("Content-Type: image/jpeg\r\n\r\n".toByteArray(Charsets.UTF_8))
        write(jpegData)
        write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
    }.toByteArray()
    val connection = (URL("${rootUrl.trimEnd('/')}/api/user/avatar")
        .openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = 15_000
        readTimeout = 60_000
        doOutput = true
        setRequestProperty("Accept", "application/json")
        setRequestProperty("Authorization", "Bearer $token")
        setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        setRequestProperty("X-App-Language", InkakoLanguageRuntime.current.apiTag)
        setRequestProperty("X-Language", InkakoLanguageRuntime.current.apiTag)
        setRequestProperty("Accept-Language", InkakoLanguageRuntime.current.apiTag)
        // Sends exactly body.size bytes without chunking, which is why the body must be complete
        // before it is written.
        setFixedLengthStreamingMode(body.size)
    }
    connection.outputStream.use { output -> output.write(body) }
    val code = connection.responseCode
    // errorStream can be null, so the safe calls below turn that into empty text and an empty
    // JSONObject. Non-JSON text makes the JSONObject constructor throw.
    val stream = if (code in 200..299) connection.inputStream else connection.errorStream
    val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
    val payload = if (text.isBlank()) JSONObject() else JSONObject(text)
    // A missing code defaults to 200 on HTTP success, so a 2xx reply without a code passes, while
    // HTTP 200 with code 401 still fails.
    val payloadCode = payload.optInt("code", if (code in 200..299) 200 else code)
    if (code !in 200..299 || payloadCode !in 200..299) {
        error(payload.optString("msg", "头像上传失败 ($code/$payloadCode)"))
    }
    return userFromEnvelope(payload, token)
}
