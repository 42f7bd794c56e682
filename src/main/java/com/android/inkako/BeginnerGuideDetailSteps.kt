/*
 * Fetches all steps of one guide page by page, returning the list without duplicates, or any
 * thrown error as a failure.
 */
package com.android.inkako

internal suspend fun loadBeginnerGuideSteps(
    api: InkakoApi,
    guide: RemoteBeginnerGuide
): Result<List<RemoteBeginnerGuideStep>> = runCatching {
    val steps = buildList {
        var page = 1
        var more: Boolean
        do {
            val result = api.beginnerGuideSteps(guide.id, page)
            addAll(result.items)
            more = result.more
            page += 1
        } while (more && page <= 20)
    }
    // Keeps the first step seen for each id.
    steps.distinctBy { it.id }
}
