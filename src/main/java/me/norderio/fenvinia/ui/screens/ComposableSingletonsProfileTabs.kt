package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

/**
 * Composable lambda singletons used by the profile tabs. Each body is the matching
 * `ComposableSingletons$ProfileTabsKt$N` class.
 */
object `ComposableSingletons$ProfileTabsKt` {
    /**
     * Keep each integer key passed to composableLambdaInstance distinct and unchanged, because the
     * Compose runtime uses it as the lambda's group key.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit =
        composableLambdaInstance(1411741454, false, `ComposableSingletons$ProfileTabsKt$1`.INSTANCE)
            as @Composable RowScope.() -> Unit

    /**
     * The cast only fixes the static function type. A receiver or parameter that doesn't match the
     * INSTANCE body shows up when the lambda is invoked, not here.
     */
    internal val lambda_2: @Composable RowScope.() -> Unit =
        composableLambdaInstance(1054700733, false, `ComposableSingletons$ProfileTabsKt$2`.INSTANCE)
            as @Composable RowScope.() -> Unit

    internal val lambda_3: @Composable RowScope.() -> Unit =
        composableLambdaInstance(-232819027, false, `ComposableSingletons$ProfileTabsKt$3`.INSTANCE)
            as @Composable RowScope.() -> Unit

    /**
     * Slot content for a SubcomposeAsyncImage loading state. lambda_4, lambda_6 and lambda_7 share
     * this type, so any of them type-checks in a loading slot.
     */
    internal val lambda_4: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        composableLambdaInstance(-700985707, false, `ComposableSingletons$ProfileTabsKt$4`.INSTANCE)
            as @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit

    /**
     * Only the error slot takes this type, because its parameter is State.Error rather than
     * State.Loading.
     */
    internal val lambda_5: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit =
        composableLambdaInstance(290975051, false, `ComposableSingletons$ProfileTabsKt$5`.INSTANCE)
            as @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit

    internal val lambda_6: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        composableLambdaInstance(722698736, false, `ComposableSingletons$ProfileTabsKt$6`.INSTANCE)
            as @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit

    internal val lambda_7: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        composableLambdaInstance(-931586599, false, `ComposableSingletons$ProfileTabsKt$7`.INSTANCE)
            as @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit
}
