package com.learn.teochew.feature.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.AppColors

/** Cached composable lambdas used by AccountScreen.kt. */
internal object ComposableSingletons_AccountScreenKt {
    /**
     * These are shared lambdas for the logout confirmation dialog. The button labels render in
     * RowScope, and the title and message are plain Text.
     */
    val `lambda$534006084`: @Composable (RowScope.() -> Unit) = {
        Text("取消", color = AdaptiveColors.textSecondary)
    }
    val `lambda$1017013705`: @Composable (() -> Unit) = {
        Text("退出登录")
    }
    val `lambda$542987722`: @Composable (() -> Unit) = {
        Text("确定要退出当前账号吗？")
    }
    val `lambda$1482058050`: @Composable (RowScope.() -> Unit) = {
        Text("退出", color = AppColors.favorite)
    }
}
