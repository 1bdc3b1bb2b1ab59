/*
 * Blocks the app with a consent dialog until PrivacyConsentManager.hasAgreed is true, then
 * composes nothing. A saveable flag switches the same dialog between the consent text and a
 * warning. On both screens the confirm button records consent and starts initialization. The
 * dismiss button first switches to the warning, then finishes the activity. The dialog's text and
 * labels come from PrivacyConsentDialogTexts slots, which are reassignable fields.
 */
@file:Suppress("unused", "ObjectLiteralToLambda", "ktlint:standard:backing-property-naming")

package com.learn.teochew.ui.components

import android.app.Activity
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.window.DialogProperties
import com.learn.teochew.TeochewApplication
import com.learn.teochew.core.privacy.PrivacyConsentManager
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.AppColors

/**
 * Asks for consent until it is given: 同意 records it and starts the network parts; 暂不同意 shows the
 * warning, whose 退出应用 closes the activity.
 */
@Composable
fun PrivacyConsentDialogHost() {
    // Collecting the flow makes this recompose when consent changes; the dialog has no close call
    // of its own and disappears through the early return below.
    val agreed by PrivacyConsentManager.hasAgreed.collectAsState()
    if (agreed) return
    val context = LocalContext.current
    // rememberSaveable keeps the warning screen across configuration changes such as rotation, so
    // a user who declined does not drop back to the first screen.
    var showWarning by rememberSaveable { mutableStateOf(false) }
    // Consent is recorded before initAfterPrivacyConsent runs, and the same lambda serves both
    // confirm buttons.
    val agree = {
        PrivacyConsentManager.agree()
        TeochewApplication.initAfterPrivacyConsent(context)
    }
    val texts = PrivacyConsentDialogTexts
    // An empty onDismissRequest plus disabled back and outside dismissal means only the buttons
    // leave this dialog. If the context is not an Activity, the exit tap does nothing.
    AlertDialog(
        onDismissRequest = {},
        title = if (showWarning) texts.warningTitle else texts.dialogTitle,
        text = if (showWarning) texts.warningMessage else texts.consentMessage,
        confirmButton = {
            TextButton(onClick = agree, content = if (showWarning) texts.agreeAndContinueLabel else texts.agreeLabel)
        },
        dismissButton = {
            TextButton(
                onClick = { if (showWarning) (context as? Activity)?.finish() else showWarning = true },
                content = if (showWarning) texts.exitLabel else texts.disagreeLabel
            )
        },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        containerColor = AdaptiveColors.cardBackground
    )
}

/**
 * Each slot is read at the moment the host composes, so a replacement takes effect on the next
 * recomposition.
 */
object PrivacyConsentDialogTexts {

  @JvmField
  var agreeLabel: @Composable RowScope.() -> Unit = @Composable {
      Text(text = "同意", color = AppColors.primary)
  }

  @JvmField
  var disagreeLabel: @Composable RowScope.() -> Unit = @Composable {
      Text(text = "暂不同意", color = AdaptiveColors.textSecondary)
  }

  @JvmField
  var dialogTitle: @Composable () -> Unit = @Composable {
      Text(text = "服务协议和隐私政策")
  }

  @JvmField
  var consentMessage: @Composable () -> Unit = @Composable {
      // Built once and kept across recompositions
      val annotatedString = remember {
        buildAnnotatedString {
          append("请你务必审慎阅读、充分理解\u201C服务协议\u201D和\u201C隐私政策\u201D各条款。为了更好地向你提供服务，我们需要收集设备标识、操作日志等信息用于分析和优化应用性能。你可阅读")
          // The link and the style are pushed separately, so each one needs its own pop. The inner
          // pop ends the underline and the outer pop ends the link. If either pop is missing, that
          // span runs on over the following text.
          pushLink(LinkAnnotation.Url("https://app.example/terms.html"))
          pushStyle(
            style = SpanStyle(
              color = AppColors.primary,
              textDecoration = TextDecoration.Underline
            )
          )
          append("《服务协议》")
          pop()
          pop()
          append("和")
          // This is the same push-link, push-style, pop, pop pattern as the first link, kept in
          // balance so that 和 between the two links stays plain.
          pushLink(LinkAnnotation.Url("https://app.example/privacy.html"))
          pushStyle(
            style = SpanStyle(
              color = AppColors.primary,
              textDecoration = TextDecoration.Underline
            )
          )
          append("《隐私政策》")
          pop()
          pop()
          append("了解详细信息。如果你同意，请点击\u201C同意\u201D开始接受我们的服务。")
        }
      }
      // Tapping a LinkAnnotation.Url span opens its URL through the platform URI handler, with no
      // click code needed here.
      Text(text = annotatedString)
  }

  @JvmField
  var warningTitle: @Composable () -> Unit = @Composable {
      Text(text = "温馨提示")
  }

  @JvmField
  var warningMessage: @Composable () -> Unit = @Composable {
      // This warning carries no links, so it is plain text rather than an annotated string.
      Text(text = "进入应用前，你需先同意《服务协议》和《隐私政策》，否则将退出应用。")
  }

  @JvmField
  var agreeAndContinueLabel: @Composable RowScope.() -> Unit = @Composable {
      Text(text = "同意并继续", color = AppColors.primary)
  }

  @JvmField
  var exitLabel: @Composable RowScope.() -> Unit = @Composable {
      Text(text = "退出应用", color = AdaptiveColors.textSecondary)
  }
}
