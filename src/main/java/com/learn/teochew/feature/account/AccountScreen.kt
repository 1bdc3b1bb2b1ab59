/*
 * Shows the account page from UserManager.userInfo, collected as Compose state so the profile card
 * follows the current user. The only local state is a flag for the logout dialog. Tapping the
 * logout button raises that dialog instead of logging out. Confirming calls UserManager.logout,
 * shows a toast and pops this screen. The close-account row navigates to its own route.
 */
package com.learn.teochew.feature.account

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.learn.teochew.core.data.UserManager
import com.learn.teochew.navigation.Routes
import com.learn.teochew.ui.components.DetailTopBar
import com.learn.teochew.ui.components.ToastManager
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.AppColors
import com.learn.teochew.ui.theme.settingsBackgroundBrush

/** The signed-in user's name and e-mail or phone, logout (after a confirmation) and the way to close the account. */
@Composable
fun AccountScreen(navController: NavHostController) {
    // The profile card below renders only while this is non-null; with null, just the
    // close-account row and the logout button show.
    val userInfo by UserManager.userInfo.collectAsState()
    // remember keeps the dialog flag across recompositions, but not once the screen leaves
    // composition.
    var showLogoutDialog by remember { mutableStateOf(false) }

    // The settings gradient fills the whole screen behind the top bar and the cards.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(settingsBackgroundBrush())
    ) {
        DetailTopBar(title = "账号信息", onBack = { navController.popBackStack() })

        Column(modifier = Modifier.padding(16.dp)) {
            userInfo?.let { user ->
                val name = user.username.ifBlank { "潮语坊用户" }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(AdaptiveColors.cardBackground)
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(52.dp)
                            .clip(CircleShape)
                            .background(AppColors.primary),
                        contentAlignment = Alignment.Center
                    ) {
                        // The avatar is a 52 dp primary-coloured circle holding the first
                        // character of name.
                        Text(name.take(1), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(modifier = Modifier.width(14.dp))
                    Column {
                        Text(name, color = AdaptiveColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(modifier = Modifier.height(4.dp))
                        // E-mail comes first, and the phone is used only when the e-mail is blank.
                        // For example, "0086 13912345678" keeps its 15 digits, drops the leading
                        // 0086 and shows "13912345678". If both are blank, the line is empty.
                        Text(
                            text = user.email.ifBlank { formatDisplayPhone(user.phone) },
                            color = AdaptiveColors.textSecondary,
                            fontSize = 14.sp
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))
            // The whole rounded row is the tap target, and it pushes the close-account route on
            // top of this screen.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(AdaptiveColors.cardBackground)
                    .clickable { navController.navigate(Routes.CLOSE_ACCOUNT) }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("注销账号", color = AdaptiveColors.textPrimary, fontSize = 16.sp, modifier = Modifier.weight(1f))
                // The arrow has no content description because the row's text already says what it
                // does.
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = AdaptiveColors.textSecondary)
            }

            Spacer(modifier = Modifier.height(28.dp))
            // Tapping this button only sets the flag; logout itself waits for the dialog's confirm
            // button.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .clip(RoundedCornerShape(26.dp))
                    .background(AdaptiveColors.cardBackground)
                    .clickable { showLogoutDialog = true },
                contentAlignment = Alignment.Center
            ) {
                // The label uses AppColors.favorite, the same colour the close-account confirm
                // button uses.
                Text("退出当前账号", color = AppColors.favorite, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }

    if (showLogoutDialog) {
        // Confirm first hides the dialog, then logs out, toasts and pops this screen off the back
        // stack. Cancel or tapping outside only clears the flag, so the user stays signed in.
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            title = LogoutDialogTexts.title,
            text = LogoutDialogTexts.message,
            confirmButton = {
                TextButton(
                    onClick = {
                        showLogoutDialog = false
                        UserManager.logout()
                        ToastManager.showToast("已退出登录")
                        navController.popBackStack()
                    },
                    content = LogoutDialogTexts.logoutLabel
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showLogoutDialog = false },
                    content = LogoutDialogTexts.cancelLabel
                )
            },
            containerColor = AdaptiveColors.cardBackground
        )
    }
}
