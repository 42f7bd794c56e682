/*
 * Adds a suspend InkakoApi extension that reports call failures as Result values.
 */
package com.android.inkako

/**
 * 从后端拉取官方推荐卡片，失败时包装为 Result 返回。
 */
internal suspend fun InkakoApi.loadOfficialRecommendCards(): Result<List<RemoteCard>> {
    return runCatching { allCardRecommendations() }
}
