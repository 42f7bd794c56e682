/*
 * Turns the available width and height into a card width, card height, card top and actions top
 * for the home card stack. Card width is chosen first and card height follows from a 1.56 aspect
 * ratio. The height left over places the card. The actions sit 32dp above the card's bottom but no
 * lower than 64dp above the available bottom.
 */
package com.android.inkako.gallery

/**
 * Resolves the home card stack layout for the available width and height.
 */
object HomeCardStackLayoutPolicy {
    fun resolve(availableWidthDp: Float, availableHeightDp: Float): HomeCardStackLayout {
        // Clamping to 1dp keeps zero or negative input from yielding zero or negative sizes.
        val safeWidthDp = availableWidthDp.coerceAtLeast(1f)
        val safeHeightDp = availableHeightDp.coerceAtLeast(1f)
        // Reserve 12% of the height, kept within 56 to 88dp; for example, 800dp gives 96, clamped
        // to 88, leaving 712dp of content height.
        val reservedHeightDp = (safeHeightDp * 0.12f)
            .coerceIn(MIN_VERTICAL_RESERVE_DP, MAX_VERTICAL_RESERVE_DP)
        val contentHeightDp = (safeHeightDp - reservedHeightDp).coerceAtLeast(1f)
        val stackContentWidthDp = (safeWidthDp - INNER_HORIZONTAL_INSET_DP * 2)
            .coerceAtLeast(1f)
        // At 600dp or wider, the card also shrinks to fit the content height, so its full aspect
        // ratio always fits.
        val expandedLayout = safeWidthDp >= EXPANDED_LAYOUT_MIN_WIDTH_DP
        val cardWidthDp = if (expandedLayout) {
            val widthLimitedByHeight = contentHeightDp / CARD_ASPECT_RATIO
            minOf(
                stackContentWidthDp,
                (safeWidthDp * EXPANDED_WIDTH_RATIO).coerceIn(
                    PHONE_MAX_CARD_WIDTH_DP,
                    EXPANDED_MAX_CARD_WIDTH_DP
                ),
                widthLimitedByHeight
            )
        } else {
            minOf(stackContentWidthDp, PHONE_MAX_CARD_WIDTH_DP)
        }
        val cardHeightDp = if (expandedLayout) {
            cardWidthDp * CARD_ASPECT_RATIO
        } else {
            // On narrow widths, the height is cut to the content height instead, which may flatten
            // the aspect ratio.
            minOf(contentHeightDp, cardWidthDp * CARD_ASPECT_RATIO)
        }
        val freeHeightDp = (safeHeightDp - cardHeightDp).coerceAtLeast(0f)
        // The card starts 42% down the free space, clamped to 12 to 44dp unless less than 12dp is
        // free.
        val cardTopDp = (freeHeightDp * 0.42f).let { top ->
            if (freeHeightDp >= 12f) top.coerceIn(12f, 44f) else top
        }
        val actionsTopDp = minOf(
            cardTopDp + cardHeightDp - 32f,
            (safeHeightDp - 64f)
                .coerceAtLeast(0f)
        ).coerceAtLeast(0f)
        return HomeCardStackLayout(cardWidthDp, cardHeightDp, cardTopDp, actionsTopDp)
    }

    private const val CARD_ASPECT_RATIO = 1.56f
    private const val INNER_HORIZONTAL_INSET_DP = 9f
    private const val PHONE_MAX_CARD_WIDTH_DP = 390f
    private const val EXPANDED_MAX_CARD_WIDTH_DP = 540f
    private const val MIN_VERTICAL_RESERVE_DP = 56f
    private const val MAX_VERTICAL_RESERVE_DP = 88f
    private const val EXPANDED_WIDTH_RATIO = 0.54f
    private const val EXPANDED_LAYOUT_MIN_WIDTH_DP = 600f
}
