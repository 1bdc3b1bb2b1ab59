/*
 * Renders the audio settings page as one scrollable card with three controls: a Mandarin-first
 * switch, a Teochew repeat count, and a playback speed. Each control reads its current value from
 * an AudioSettingsManager StateFlow and writes changes back only through that manager's update
 * methods, so the highlighted choice follows the collected flow value rather than the tap itself.
 * Turning the switch on also asks AudioManager to recheck text-to-speech readiness, and shows a
 * ToastManager warning when it reports not ready. Two private helpers draw the round icon badge
 * and the indented divider that the rows share.
 */
package com.learn.teochew.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import com.learn.teochew.core.audio.AudioManager
import com.learn.teochew.core.data.AudioSettingsManager
import com.learn.teochew.ui.components.DetailTopBar
import com.learn.teochew.ui.components.ToastManager
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.AppColors
import com.learn.teochew.ui.theme.appBackgroundBrush

/** 音频设置：是否先播普通话、潮汕语播放次数、播放速度。 */
@Composable
fun AudioSettingsScreen(navController: NavHostController) {
    // The no-argument collectAsState starts from each flow's current value, so the first frame
    // already shows the stored settings. Each later emission recomposes only the parts that read
    // that value.
    val playMandarinFirst by AudioSettingsManager.playMandarinFirst.collectAsState()
    val teochewPlayCount by AudioSettingsManager.teochewPlayCount.collectAsState()
    val playbackSpeed by AudioSettingsManager.playbackSpeed.collectAsState()

    Column(modifier = Modifier.fillMaxSize().background(appBackgroundBrush())) {
        // Back navigation pops this destination off the NavHostController stack, and nothing is
        // saved here, because every change was already handed to AudioSettingsManager when it was
        // tapped.
        DetailTopBar("音频设置", onBack = { navController.popBackStack() })

        // Vertical scroll lets the card and the hint below it fit on short screens. The horizontal
        // padding is applied inside the scrolled content, so it scrolls along with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
        ) {
            Spacer(Modifier.height(20.dp))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(AdaptiveColors.cardBackground)
            ) {
                // 先播普通话
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AudioSettingIcon(Icons.Filled.ChatBubbleOutline)
                    Spacer(Modifier.width(16.dp))
                    // The weight makes the text column take all the width left over after the
                    // icon. This keeps the Switch pinned to the right edge, and long subtitles
                    // wrap instead of pushing it off the row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text("先播普通话", color = AdaptiveColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                        // A Spacer with only top padding acts as a fixed 2dp vertical gap between
                        // title and subtitle.
                        Spacer(Modifier.padding(top = 2.dp))
                        Text("词汇、对话播放潮汕话前先播一遍普通话", color = AdaptiveColors.textSecondary, fontSize = 13.sp)
                    }
                    // The checked state comes from the collected flow, so the thumb moves only
                    // after AudioSettingsManager publishes the new value.
                    Switch(
                        checked = playMandarinFirst,
                        onCheckedChange = { enabled ->
                            AudioSettingsManager.updatePlayMandarinFirst(enabled)
                            // 开启时检测系统 TTS 是否可用
                            if (enabled) {
                                // The setting is stored before the readiness result arrives, and
                                // it stays enabled even if text-to-speech is unavailable. The 3500
                                // ms toast only warns the user. Switching off skips the check
                                // entirely.
                                AudioManager.refreshTtsReady { ready ->
                                    if (!ready) {
                                        ToastManager.showToast(
                                            "无法播放普通话，请在系统设置中启用语音引擎",
                                            durationMs = 3500L
                                        )
                                    }
                                }
                            }
                        },
                        colors = SwitchDefaults.colors(checkedTrackColor = AppColors.primary)
                    )
                }

                // This divider, like the one for the speed section, starts at the text column's
                // left edge rather than the card edge.
                SectionDivider()

                // 播放次数
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 16.dp, end = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AudioSettingIcon(Icons.Filled.Repeat)
                    Spacer(Modifier.width(16.dp))
                    Column {
                        Text("潮汕话播放次数", color = AdaptiveColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.padding(top = 2.dp))
                        Text("词汇、对话的潮汕话音频重复播放次数", color = AdaptiveColors.textSecondary, fontSize = 13.sp)
                    }
                }
                // The 60dp side padding narrows the area, and weight(1f) on each option splits
                // what remains into three equal buttons with 12dp gaps.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 60.dp, vertical = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    (1..3).forEach { count ->
                        val isSelected = teochewPlayCount == count
                        // The choices are fixed at 1 to 3. If the stored count is outside that
                        // range, no button is highlighted, and tapping one stores that exact
                        // number.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(12.dp))
                                .background(if (isSelected) AppColors.primary else Color.Transparent)
                                .border(1.dp, if (isSelected) AppColors.primary else AppColors.primary.copy(alpha = 0.2f), RoundedCornerShape(12.dp))
                                .clickable { AudioSettingsManager.updateTeochewPlayCount(count) }
                                .padding(vertical = 14.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Selected buttons invert their colours: white text on a filled
                            // primary background instead of primary text inside a faint primary
                            // border.
                            Text(count.toString(), color = if (isSelected) Color.White else AppColors.primary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                            Text("次", color = if (isSelected) Color.White.copy(alpha = 0.9f) else AdaptiveColors.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                }

                SectionDivider()

                // 播放速度
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 16.dp, end = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AudioSettingIcon(Icons.Filled.Speed)
                    Spacer(Modifier.width(16.dp))
                    Column {
                        Text("播放速度", color = AdaptiveColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.padding(top = 2.dp))
                        Text("调整词汇、对话音频播放速度", color = AdaptiveColors.textSecondary, fontSize = 13.sp)
                    }
                }
                // Only 20dp side padding and 8dp gaps are used here, leaving more room, since the
                // number of speed boxes depends on how many entries availableSpeeds holds.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each speed gets an equal weight share, so a longer list makes every box
                    // narrower. Selection uses exact Float equality between the stored speed and
                    // the list entry.
                    AudioSettingsManager.availableSpeeds.forEach { speed ->
                        val isSelected = playbackSpeed == speed
                        // Only 0.5, 1.0 and 1.5 get one decimal place. Everything else gets two,
                        // so 1.0f shows "1.0×", 0.75f shows "0.75×" and 2.0f shows "2.00×".
                        // String.format uses the default locale, so the decimal separator follows
                        // the device language.
                        val speedText = if (speed == 1.0f || speed == 0.5f || speed == 1.5f) {
                            String.format("%.1f", speed) + "×"
                        } else {
                            String.format("%.2f", speed) + "×"
                        }
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (isSelected) AppColors.primary else Color.Transparent)
                                .border(1.dp, if (isSelected) AppColors.primary else AppColors.primary.copy(alpha = 0.2f), RoundedCornerShape(10.dp))
                                .clickable { AudioSettingsManager.updatePlaybackSpeed(speed) }
                                .padding(vertical = 12.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // SemiBold at 13sp keeps two-decimal labels readable inside the
                            // narrower weighted boxes.
                            Text(
                                speedText,
                                color = if (isSelected) Color.White else AppColors.primary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }

            // 提示
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 40.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The icon is decorative, so it has a null contentDescription and screen readers
                // skip it. The 2dp top padding lines it up with the first line of the hint text.
                Icon(
                    Icons.Filled.Info,
                    contentDescription = null,
                    modifier = Modifier.padding(top = 2.dp).size(14.dp),
                    tint = AdaptiveColors.textSecondary,
                )
                Spacer(Modifier.width(6.dp))
                // The weight lets this long hint wrap within the width left beside the icon.
                // Without it, the text could measure wider than the row.
                Text(
                    "如果无法播放普通话，请在系统设置中启用语音引擎（文字转语音），" +
                            "并下载中文语音数据。",
                    modifier = Modifier.weight(1f),
                    color = AdaptiveColors.textSecondary,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }
        }
    }
}

/**
 * Draws a 44dp circle filled with primary at 12% alpha, with a 20dp primary-tinted icon centred in
 * it. Its 44dp width is part of the 76dp divider indent.
 */
@Composable
private fun AudioSettingIcon(vector: ImageVector) {
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(AppColors.primary.copy(alpha = 0.12f)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(vector, contentDescription = null, modifier = Modifier.size(20.dp), tint = AppColors.primary)
    }
}

/**
 * The 76dp indent is 16dp row padding plus the 44dp icon badge plus the 16dp spacer, so changing
 * any of those sizes requires updating this value to keep the alignment.
 */
@Composable
private fun SectionDivider() {
    // 左侧缩进 76dp，与图标右侧的文字对齐
    HorizontalDivider(
        modifier = Modifier.padding(start = 76.dp),
        color = AdaptiveColors.textSecondary.copy(alpha = 0.10f),
    )
}
