/*
 * Supplies the logout confirmation dialog's title, message and cancel and confirm labels, each
 * built once when the object initializes; the cancel label uses the secondary text color, and the
 * confirm label uses the favorite color.
 */
package com.learn.teochew.feature.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.AppColors

/** Cached composable lambdas used by AccountScreen.kt. */
internal object LogoutDialogTexts {
    val cancelLabel: @Composable (RowScope.() -> Unit) = {
        Text("取消", color = AdaptiveColors.textSecondary)
    }
    val title: @Composable (() -> Unit) = {
        Text("退出登录")
    }
    val message: @Composable (() -> Unit) = {
        Text("确定要退出当前账号吗？")
    }
    val logoutLabel: @Composable (RowScope.() -> Unit) = {
        Text("退出", color = AppColors.favorite)
    }
}
