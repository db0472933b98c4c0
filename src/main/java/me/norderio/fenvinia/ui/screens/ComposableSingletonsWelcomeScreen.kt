/*
 * Holds the welcome screen's fixed composable pieces as shared singletons: a title, a subtitle,
 * contents for two buttons and a button label. Each is built once by composableLambdaInstance with
 * its own integer key and stored in an internal var. Callers invoke the stored instance instead of
 * creating a new lambda on each composition. Because the fields are vars, whatever was assigned
 * last is what callers get. Four pieces take a ColumnScope receiver and one takes RowScope, so
 * each fits only a slot with the matching receiver.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The casts are unchecked because composableLambdaInstance returns a ComposableLambda, read here
 * as a plain Function3 whose extra Composer and Int arguments the composer supplies.
 */
@Suppress("ktlint", "UNCHECKED_CAST")
public object ComposableSingletonsWelcomeScreen {
    /**
     * Each lambda captures nothing, so one shared instance per key serves every call and tracked =
     * false is enough. Keys must stay distinct across these entries.
     */
    internal var welcomeTitle: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(
            517024659,
            tracked = false,
            @Composable { _: ColumnScope ->
                Text("Welcome to Fenvinia")
            },
        ) as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * Plain text with no icon, the same shape as the title entry.
     */
    internal var welcomeSubtitle: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1908090748,
            tracked = false,
            @Composable { _: ColumnScope ->
                Text(
                    "A personalized read-it-later service",
                )
            },
        ) as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * Emits two children, icon then text, and the caller's layout decides how they are arranged.
     */
    internal var createInstanceButtonContent: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -276185189,
            tracked = false,
            @Composable { _: ColumnScope ->
                Icon(Icons.Filled.Edit, "Create Instance")
                // The leading space keeps the label from touching the icon.
                Text(" Create Instance")
            },
        ) as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * Same two-child shape as the create entry, with the Add icon and its own key.
     */
    internal var addInstanceButtonContent: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1834506170,
            tracked = false,
            @Composable { _: ColumnScope ->
                Icon(Icons.Filled.Add, "Add Instance")
                // The leading space keeps the label from touching the icon.
                Text(" Add Instance")
            },
        ) as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * This slot takes RowScope rather than ColumnScope, so it fits only Row-scoped content.
     */
    internal var createInstanceButtonLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -319556267,
            tracked = false,
            @Composable { _: RowScope ->
                Text("Create Instance")
            },
        ) as Function3<RowScope, Composer, Int, Unit>
}
