/*
 * Puts local and remote recommendations under one sealed type, so each gives a stableKey string.
 */
package com.android.inkako

import com.android.inkako.gallery.HomeLocalRecommendation

private sealed interface HomeRecommendationItem {
    val stableKey: String

    data class Local(
        val recommendation: HomeLocalRecommendation,
    ) : HomeRecommendationItem {
        override val stableKey: String = recommendation.key
    }

    data class Official(
        val card: RemoteCard,
    ) : HomeRecommendationItem {
        /**
         * The remote: prefix keeps these keys apart from local keys, unless a local key begins
         * with it too.
         */
        override val stableKey: String = "remote:${card.recommendIdentity}"
    }
}
