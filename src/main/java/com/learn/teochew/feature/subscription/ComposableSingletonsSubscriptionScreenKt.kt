package com.learn.teochew.feature.subscription

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.learn.teochew.ui.theme.AppColors

/**
 * Each entry is one composable lambda created once and reused; the first argument is its
 * composableLambdaInstance key, so every entry keeps a distinct key.
 */
internal object `ComposableSingletons$SubscriptionScreenKt` {
    internal val `lambda$755861141`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        755861141,
        false,
        @Composable fun RowScope.() { Text(text = "好的", color = AppColors.primary) }
        ) as @Composable RowScope.() -> Unit
    internal val `lambda$85507995`: @Composable () -> Unit =
        composableLambdaInstance(85507995, false, @Composable {
            Icon(
                imageVector = Icons.Filled.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(44.dp),
                tint = AppColors.primary
            )
        }) as @Composable () -> Unit
    internal val `lambda$_1318471086`: @Composable () -> Unit = composableLambdaInstance(
        -1318471086,
        false,
        @Composable { -> Icon(imageVector = Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(44.dp), tint = AppColors.primary) }
    ) as @Composable () -> Unit
    internal val `lambda$_1354192180`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1354192180,
        false,
        @Composable fun RowScope.() { Text(text = "好的", color = AppColors.primary) }
    ) as @Composable RowScope.() -> Unit
    /**
     * Fixed title text. Changing it here changes every screen that reuses this entry.
     */
    internal val `lambda$_1610515364`: @Composable () -> Unit = composableLambdaInstance(
        -1610515364,
        false,
        @Composable { -> Text(text = "兑换成功") }
    ) as @Composable () -> Unit
    internal val `lambda$1899798709`: @Composable () -> Unit = composableLambdaInstance(
        1899798709,
        false,
        @Composable { -> Text(text = "兑换码") }
        ) as @Composable () -> Unit
    internal val `lambda$890653395`: @Composable () -> Unit = composableLambdaInstance(
        890653395,
        false,
        @Composable { -> Text(text = "支付成功") }
        ) as @Composable () -> Unit
}
