/*
 * Returns a card's recommendIdentity, fitting the (RemoteCard) -> Any shape.
 */
package com.android.inkako

internal class OfficialRecommendDetailRecommendIdentity : (RemoteCard) -> Any {
    override fun invoke(card: RemoteCard): Any = card.recommendIdentity
}
