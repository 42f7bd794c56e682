/*
 * Refreshes the user session and remote content, returning the checked session, a content state
 * with a status message naming requestRootUrl, and any error.
 */
package com.android.inkako

internal suspend fun refreshRemoteContent(
    requestSession: AndroidUserSession,
    requestApi: InkakoApi,
    requestRootUrl: String
): Triple<AndroidUserSession, ApiContentState, Throwable?> {
    return try {
        // A blank token skips the check call and keeps the session as is; an error from check
        // skips the content fetches and goes to the catch.
        val checkedSession = if (requestSession.token.isBlank()) requestSession else requestApi.check(requestSession.token)
        // Each content fetch falls back to its default on failure, so one failing endpoint does
        // not fail the whole refresh.
        val bootstrap = runCatching { requestApi.appBootstrap() }.getOrDefault(RemoteAppBootstrap())
        val banners = runCatching { requestApi.profileBanners() }.getOrDefault(emptyList())
        val officialGalleries = runCatching { requestApi.officialGalleries() }.getOrDefault(emptyList())
        val cardRecommendations = runCatching { requestApi.cardRecommendations() }.getOrDefault(emptyList())
        Triple(checkedSession, ApiContentState(false, message = "\u5df2\u8fde\u63a5 $requestRootUrl", banners = banners, galleries = officialGalleries, cards = cardRecommendations, bootstrap = bootstrap), null)
    } catch (error: Throwable) {
        // On failure the session is replaced by a new AndroidUserSession, and the message includes
        // the error text, with a fallback when that text is null.
        Triple(AndroidUserSession(), ApiContentState(false, message = "\u63a5\u53e3\u8fde\u63a5\u5931\u8d25\uff1a${error.message ?: "\u672a\u77e5\u9519\u8bef"}"), error)
    }
}
