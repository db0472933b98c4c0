package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

/**
 * Composable lambda singletons used by the profile tabs. Each body is the matching
 * `ComposableSingletons$ProfileTabsKt$N` class.
 */
object `ComposableSingletons$ProfileTabsKt` {
    internal val lambda_1: @Composable RowScope.() -> Unit =
        `ComposableSingletons$ProfileTabsKt$1`.INSTANCE

    internal val lambda_2: @Composable RowScope.() -> Unit =
        `ComposableSingletons$ProfileTabsKt$2`.INSTANCE

    internal val lambda_3: @Composable RowScope.() -> Unit =
        `ComposableSingletons$ProfileTabsKt$3`.INSTANCE

    /**
     * Slot content for a SubcomposeAsyncImage loading state. lambda_4, lambda_6 and lambda_7 share
     * this type, so any of them type-checks in a loading slot.
     */
    internal val lambda_4: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        `ComposableSingletons$ProfileTabsKt$4`.INSTANCE

    /**
     * Only the error slot takes this type, because its parameter is State.Error rather than
     * State.Loading.
     */
    internal val lambda_5: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit =
        `ComposableSingletons$ProfileTabsKt$5`.INSTANCE

    internal val lambda_6: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        `ComposableSingletons$ProfileTabsKt$6`.INSTANCE

    internal val lambda_7: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        `ComposableSingletons$ProfileTabsKt$7`.INSTANCE
}
