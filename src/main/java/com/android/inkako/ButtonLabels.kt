/*
 * Exposes shared button labels as values of type @Composable RowScope.() -> Unit, so each can be
 * passed straight as the content slot of a Material button. The text and styling live in the
 * separate label objects. Each field here only adapts its object's RowScope extension operator to
 * a plain lambda, with the lambda's own RowScope receiver serving as the extension receiver.
 */
package com.android.inkako

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Shared button labels. Each field is RowScope content (a Button or TextButton slot) that runs
 * the operator invoke of its label object.
 */
object ButtonLabels {
    /**
     * with(...) brings the object's RowScope.invoke into scope; invoke() then resolves against the
     * lambda's RowScope receiver.
     */
    internal val confirm: @Composable RowScope.() -> Unit =
        { with(ConfirmButtonLabel) { invoke() } }

    /**
     * The two delete labels resolve to bold danger-coloured text, unlike the plain cancel label.
     */
    internal val deleteGallery: @Composable RowScope.() -> Unit =
        { with(DeleteGalleryButtonLabel) { invoke() } }

    internal val deleteAllGalleries: @Composable RowScope.() -> Unit =
        { with(DeleteAllGalleriesButtonLabel) { invoke() } }

    internal val secondaryCancel: @Composable RowScope.() -> Unit =
        { with(SecondaryCancelButtonLabel) { invoke() } }

    internal val unfavorite: @Composable RowScope.() -> Unit =
        { with(UnfavoriteButtonLabel) { invoke() } }

    internal val retry: @Composable RowScope.() -> Unit =
        { with(RetryButtonLabel) { invoke() } }

    internal val plainRetry: @Composable RowScope.() -> Unit =
        { with(PlainRetryButtonLabel) { invoke() } }

    internal val previousStep: @Composable RowScope.() -> Unit =
        { with(PreviousStepButtonLabel) { invoke() } }

    internal val refresh: @Composable RowScope.() -> Unit =
        { with(RefreshButtonLabel) { invoke() } }

    internal val markAllRead: @Composable RowScope.() -> Unit =
        { with(MarkAllReadButtonLabel) { invoke() } }

    internal val viewRelatedContent: @Composable RowScope.() -> Unit =
        { with(ViewRelatedContentButtonLabel) { invoke() } }

    internal val cancel: @Composable RowScope.() -> Unit =
        { with(CancelButtonLabel) { invoke() } }
}
