package com.android.inkako

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Shared button labels. Each field is RowScope content (a Button or TextButton slot) that runs
 * the operator invoke of its MainActivityLambdaN block. Field numbers and block numbers do not
 * line up: lambda_107 runs MainActivityLambda10, lambda_61 runs MainActivityLambda100.
 */
object ComposableSingletonsMainActivityKt {
    internal val lambda_1: @Composable RowScope.() -> Unit =
        { with(MainActivityLambda1) { invoke() } }

    internal val lambda_38: @Composable RowScope.() -> Unit =
        { with(MainActivityLambda74) { invoke() } }

    internal val lambda_41: @Composable RowScope.() -> Unit =
        { with(MainActivityLambda78) { invoke() } }

    internal val lambda_61: @Composable RowScope.() -> Unit =
        { with(MainActivityLambda100) { invoke() } }

    internal val lambda_62: @Composable RowScope.() -> Unit =
        { with(MainActivityLambda101) { invoke() } }

    internal val lambda_63: @Composable RowScope.() -> Unit =
        { with(MainActivityLambda102) { invoke() } }

    internal val lambda_64: @Composable RowScope.() -> Unit =
        { with(MainActivityLambda103) { invoke() } }

    internal val lambda_65: @Composable RowScope.() -> Unit =
        { with(MainActivityLambda104) { invoke() } }

    internal val lambda_66: @Composable RowScope.() -> Unit =
        { with(MainActivityLambda105) { invoke() } }

    internal val lambda_67: @Composable RowScope.() -> Unit =
        { with(MainActivityLambda106) { invoke() } }

    internal val lambda_68: @Composable RowScope.() -> Unit =
        { with(MainActivityLambda107) { invoke() } }

    internal val lambda_107: @Composable RowScope.() -> Unit =
        { with(MainActivityLambda10) { invoke() } }
}
