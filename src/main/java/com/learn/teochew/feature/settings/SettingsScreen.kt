/*
 * Builds the settings tab as a scrolling column of rounded cards. Each card holds rows drawn by
 * SettingRowFrame with an icon, a title and a trailing slot. Displayed values come from flows
 * collected from AppSettingsManager, UserManager and SubscriptionManager, so changes made
 * elsewhere redraw the screen. Switch rows write back through AppSettingsManager and show the new
 * value once their flow emits it. Navigation rows push routes on the NavHostController, and the
 * contact row opens a dialog held in local state.
 */
package com.learn.teochew.feature.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.learn.teochew.core.audio.AccentConfiguration
import com.learn.teochew.core.data.AppSettingsManager
import com.learn.teochew.core.data.SubscriptionManager
import com.learn.teochew.core.data.UserManager
import com.learn.teochew.core.update.UpdateChecker
import com.learn.teochew.feature.account.formatDisplayPhone
import com.learn.teochew.navigation.Routes
import com.learn.teochew.ui.components.VipMembershipBadge
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.AppColors
import kotlinx.coroutines.launch

private const val CONTACT_EMAIL = "support@contact.example"

/** 设置页（第 4 个 Tab）：口音、音频、深色模式、自动播放、检查更新、领取会员、关于、推荐应用、联系我们。 */
@Composable
fun SettingsScreen(navController: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each collectAsState subscribes while the screen is composed and recomposes it whenever its
    // flow emits.
    val darkMode by AppSettingsManager.darkMode.collectAsState()
    val autoPlay by AppSettingsManager.autoPlayAudio.collectAsState()
    val accentId by AppSettingsManager.accentId.collectAsState()
    // Not saved, so the contact dialog closes if the activity is recreated.
    var showContact by remember { mutableStateOf(false) }
    val user by UserManager.userInfo.collectAsState()
    val subscription by SubscriptionManager.status.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
    ) {
        Text("设置", color = AdaptiveColors.textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 16.dp))

        SettingsCard {
            // Logged out: login; logged in: the account, with the plan's badge when subscribed
            val current = user
            if (current == null) {
                SettingRow(Icons.Filled.AccountCircle, "登录 / 注册") { navController.navigate(Routes.login()) }
            } else {
                // The name falls back in order: username if not blank, else e-mail if not blank,
                // else the formatted phone. A user with a blank username and an empty e-mail
                // therefore shows the phone.
                val name = current.username.ifBlank { current.email.ifBlank { formatDisplayPhone(current.phone) } }
                SettingRowFrame(Icons.Filled.AccountCircle, name, Modifier.clickable { navController.navigate(Routes.ACCOUNT) }) {
                    // The badge appears only when the status is non-null and isSubscribed. Its
                    // plan comes from the active subscription's planType, else
                    // userSubscriptionPlan, else an empty string.
                    subscription?.takeIf { it.isSubscribed }?.let {
                        VipMembershipBadge(it.subscription?.planType ?: it.userSubscriptionPlan.orEmpty())
                    }
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = AdaptiveColors.textSecondary)
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        SettingsCard {
            // The row shows the current accent's display name as its value.
            SettingRow(Icons.Filled.RecordVoiceOver, "口音选择", AccentConfiguration.accent(accentId).displayName) { navController.navigate(Routes.ACCENT_SELECTION) }
            SettingRow(Icons.Filled.VolumeUp, "音频设置") { navController.navigate(Routes.AUDIO_SETTINGS) }
            // Writes go to AppSettingsManager. The switch changes position only after the
            // collected flow carries the new value.
            SettingSwitchRow(Icons.Filled.PlayCircle, "展开时自动播放", autoPlay) { AppSettingsManager.updateAutoPlayAudio(it) }
            SettingSwitchRow(Icons.Filled.DarkMode, "深色模式", darkMode) { AppSettingsManager.updateDarkMode(it) }
        }
        Spacer(Modifier.height(16.dp))
        SettingsCard {
            // Runs in the screen's coroutine scope, so a check still running is cancelled when the
            // screen leaves the composition. The row shows the current version with a "v" prefix.
            SettingRow(Icons.Filled.SystemUpdate, "检查更新", "v${UpdateChecker.currentVersion()}") { scope.launch { UpdateChecker.checkForUpdate() } }
            SettingRow(Icons.Filled.WorkspacePremium, "会员订阅") { navController.navigate(Routes.SUBSCRIPTION) }
            SettingRow(Icons.Filled.LocalOffer, "折扣码") { navController.navigate(Routes.DISCOUNT_CODE) }
            SettingRow(Icons.Filled.CardGiftcard, "领取会员") { navController.navigate(Routes.CLAIM_MEMBERSHIP) }
            SettingRow(Icons.Filled.Email, "联系我们") { showContact = true }
            SettingRow(Icons.Filled.Info, "关于") { navController.navigate(Routes.ABOUT) }
        }
        Spacer(Modifier.height(16.dp))
        SettingsCard {
            SettingRow(Icons.Filled.Apps, "潮汕话翻译") { openRecommendedApp(context, RecommendedApp.TEOCHEW_TRANSLATOR) }
            SettingRow(Icons.Filled.Apps, "弱视训练") { openRecommendedApp(context, RecommendedApp.LAZY_EYES) }
            SettingRow(Icons.Filled.Apps, "学闽南话") { openRecommendedApp(context, RecommendedApp.HOKKIEN) }
        }
        // 底部留出 Tab 栏的高度
        Spacer(Modifier.height(110.dp))
    }

    // Every way out of the dialog (tapping outside, cancel, copy) sets the flag false to close it.
    if (showContact) {
        AlertDialog(
            onDismissRequest = { showContact = false },
            title = ContactDialogTexts.contactDialogTitle,
            text = ContactDialogTexts.contactEmailText,
            confirmButton = {
                TextButton(onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("email", CONTACT_EMAIL))
                    showContact = false
                }, content = ContactDialogTexts.copyEmailButtonLabel)
            },
            dismissButton = {
                TextButton(onClick = { showContact = false }, content = ContactDialogTexts.cancelButtonLabel)
            },
            containerColor = AdaptiveColors.cardBackground
        )
    }
}

@Composable
private fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    // clip comes before background so the card is painted with rounded corners. The content runs
    // in a ColumnScope, so rows stack vertically.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(AdaptiveColors.cardBackground),
        content = content
    )
}

@Composable
private fun SettingRow(icon: ImageVector, title: String, value: String? = null, onClick: () -> Unit) {
    // The whole row is the click target. value is optional text placed before the arrow.
    SettingRowFrame(icon, title, Modifier.clickable(onClick = onClick)) {
        value?.let { Text(it, color = AdaptiveColors.textSecondary, fontSize = 14.sp) }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = AdaptiveColors.textSecondary)
    }
}

@Composable
private fun SettingSwitchRow(icon: ImageVector, title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // toggleable sits on the whole row and the Switch gets a null onCheckedChange. A tap anywhere
    // on the row therefore toggles exactly once, and the Switch only displays the state.
    SettingRowFrame(icon, title, Modifier.toggleable(value = checked, onValueChange = onCheckedChange)) {
        Switch(checked = checked, onCheckedChange = null, colors = SwitchDefaults.colors(checkedTrackColor = AppColors.primary))
    }
}

@Composable
private fun SettingRowFrame(icon: ImageVector, title: String, modifier: Modifier, trailing: @Composable () -> Unit) {
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, tint = AppColors.primary)
        Spacer(Modifier.width(16.dp))
        // weight(1f) gives the title all leftover width, which pushes the trailing content to the
        // right edge.
        Text(title, color = AdaptiveColors.textPrimary, fontSize = 16.sp, modifier = Modifier.weight(1f))
        trailing()
    }
}
