/*
 * Loads the guide list page by page, with at most 20 pages, and keeps the first guide seen for
 * each id.
 */
package com.android.inkako

internal suspend fun loadBeginnerGuides(
    api: InkakoApi
): Result<List<RemoteBeginnerGuide>> = runCatching {
    val guides = buildList {
        var page = 1
        var more: Boolean
        do {
            val result = api.beginnerGuides(page)
            addAll(result.items)
            more = result.more
            page += 1
        } while (more && page <= 20)
    }
    guides.distinctBy { it.id }
}
