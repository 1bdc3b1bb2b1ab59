/*
 * Supplies the fixed composable slot contents for the contact dialog: two button labels built as
 * RowScope lambdas so they fit button content slots, a title, and the support email text.
 */
package com.learn.teochew.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.AppColors

// Static composable content used by the settings screen's contact dialog.
internal object ContactDialogTexts {
    /**
     * The copy-email label uses the primary color to mark it as the main action.
     */
    val copyEmailButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "复制邮箱",
            color = AppColors.primary
        )
    }

    /**
     * The cancel label uses the secondary text color.
     */
    val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "取消",
            color = AdaptiveColors.textSecondary
        )
    }

    val contactDialogTitle: @Composable () -> Unit = {
        Text("联系我们")
    }

    val contactEmailText: @Composable () -> Unit = {
        Text("support@contact.example")
    }
}
