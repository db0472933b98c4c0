package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

/**
 * Composable lambda singletons used by the profile tabs. Each body is the object of the same name
 * in ProfileTabsScreen.kt.
 */
object ComposableSingletonsProfileTabs {
    internal val retryButtonLabel: @Composable RowScope.() -> Unit =
        RetryButtonLabel.INSTANCE

    internal val markAllReadButtonLabel: @Composable RowScope.() -> Unit =
        MarkAllReadButtonLabel.INSTANCE

    internal val refreshButtonLabel: @Composable RowScope.() -> Unit =
        RefreshButtonLabel.INSTANCE

    /**
     * Slot content for a SubcomposeAsyncImage loading state. subscriptionAvatarLoading,
     * historyThumbnailLoading and notificationThumbnailLoading share this type, so any of them
     * type-checks in a loading slot.
     */
    internal val subscriptionAvatarLoading: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        SubscriptionAvatarLoading.INSTANCE

    /**
     * Only the error slot takes this type, because its parameter is State.Error rather than
     * State.Loading.
     */
    internal val subscriptionAvatarError: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit =
        SubscriptionAvatarError.INSTANCE

    internal val historyThumbnailLoading: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        HistoryThumbnailLoading.INSTANCE

    internal val notificationThumbnailLoading: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        NotificationThumbnailLoading.INSTANCE
}
