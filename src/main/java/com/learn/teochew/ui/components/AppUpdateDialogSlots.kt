/*
 * Holds the replaceable slot lambdas of an app-update dialog: titles, button labels, and buttons
 * whose click calls UpdateChecker.dismissPrompt(). Each slot is a @JvmField var, so it can be
 * reassigned as a plain field. A button reads its label field each time it composes, so a
 * reassigned label shows up on the next composition.
 */
@file:Suppress("unused", "ObjectLiteralToLambda", "ktlint:standard:backing-property-naming")

package com.learn.teochew.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.learn.teochew.core.update.UpdateChecker
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.AppColors

object AppUpdateDialogSlots {

  @JvmField
  var gotItLabel: @Composable RowScope.() -> Unit = @Composable {
      Text(text = "知道了", color = AppColors.primary)
  }

  @JvmField
  var gotItButton: @Composable () -> Unit = @Composable {
      TextButton(
        onClick = {
            UpdateChecker.dismissPrompt()
        },
        content = gotItLabel
      )
  }

  @JvmField
  var checkUpdateTitle: @Composable () -> Unit = @Composable {
      Text(text = "检查更新")
  }

  @JvmField
  var laterLabel: @Composable RowScope.() -> Unit = @Composable {
      Text(text = "稍后再说", color = AdaptiveColors.textSecondary)
  }

  @JvmField
  var laterButton: @Composable () -> Unit = @Composable {
      TextButton(
        onClick = {
            UpdateChecker.dismissPrompt()
        },
        content = laterLabel
      )
  }

  @JvmField
  var updateNowLabel: @Composable RowScope.() -> Unit = @Composable {
      Text(text = "立即更新", color = AppColors.primary)
  }

  @JvmField
  var newVersionTitle: @Composable () -> Unit = @Composable {
      Text(text = "发现新版本")
  }

  @JvmField
  var gotItLabel2: @Composable RowScope.() -> Unit = @Composable {
      Text(text = "知道了", color = AppColors.primary)
  }

  @JvmField
  var gotItButton2: @Composable () -> Unit = @Composable {
      TextButton(
        onClick = {
            UpdateChecker.dismissPrompt()
        },
        content = gotItLabel2
      )
  }

  @JvmField
  var checkUpdateTitle2: @Composable () -> Unit = @Composable {
      Text(text = "检查更新")
  }
}
