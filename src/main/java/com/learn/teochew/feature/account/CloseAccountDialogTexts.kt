/*
 * Holds the close-account confirmation dialog's title, message and button labels as composable
 * lambdas built once at object initialization, so every caller gets the same instances; labels
 * take a RowScope receiver.
 */
package com.learn.teochew.feature.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.AppColors

internal object CloseAccountDialogTexts {
    val message: @Composable (() -> Unit) = {
        Text("注销后无法恢复，原邮箱/手机号可重新注册为新账号。确定继续吗？")
    }
    val title: @Composable (() -> Unit) = {
        Text("确认注销账号")
    }
    val cancelLabel: @Composable (RowScope.() -> Unit) = {
        Text("取消", color = AdaptiveColors.textSecondary)
    }
    val confirmLabel: @Composable (RowScope.() -> Unit) = {
        Text("确认注销", color = AppColors.favorite)
    }
}
