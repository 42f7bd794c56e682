package com.android.inkako

data class AndroidUserSession(
    val token: String = "",
    val id: Long = 0,
    val nickname: String = "",
    val account: String = "",
    val avatar: String = "",
    val score: Int = 0,
) {
    /**
     * Both a non-blank token and a positive id are required, so the defaults never count as logged
     * in.
     */
    val isLoggedIn: Boolean get() = token.isNotBlank() && id > 0

    val displayName: String
        get() = nickname.normalizedApiText().ifBlank { "Inkako 用户" }
}

/** Trimmed API text; a literal "null" (what optString gives for JSON null) counts as blank. */
private fun String.normalizedApiText(): String {
    val trimmed = trim()
    return if (trimmed.equals("null", ignoreCase = true)) "" else trimmed
}
