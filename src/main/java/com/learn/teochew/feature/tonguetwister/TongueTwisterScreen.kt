package com.learn.teochew.feature.tonguetwister

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.CancellationException

import com.learn.teochew.core.audio.FixedAssetAudioPlayer
import com.learn.teochew.ui.components.DetailTopBar
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.AppColors
import com.learn.teochew.ui.theme.appBackgroundBrush

private val accents = listOf(Color(0xFF5F73FC), Color(0xFF4DA391), Color(0xFFE8AB4F), Color(0xFFE66F8C))

/** 绕口令：横幅、说明、速度与罗马字开关，然后每段一张卡片；一次只展开一张。 */
@Composable
fun TongueTwisterScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val audio = remember(context) { FixedAssetAudioPlayer(context) }
    val playingId = audio.playingId.collectAsState()
    val expandedId = rememberSaveable { mutableStateOf<String?>(null) }
    val speed = rememberSaveable { mutableFloatStateOf(0.75f) }
    val showRomanization = rememberSaveable { mutableStateOf(true) }
    val audioFailed = remember { mutableStateOf(false) }
    // null while loading; an empty list means the catalog could not be read.
    val twisters by produceState<List<TongueTwister>?>(null, context) {
        value = try {
            TongueTwisterCatalog.load(context)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            emptyList()
        }
    }

    // Pausing stops the demo; leaving the screen releases the player.
    DisposableEffect(lifecycleOwner, audio) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) audio.stop()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        TongueTwisterDisposable(lifecycleOwner, observer, audio)
    }

    Column(Modifier.fillMaxSize().background(appBackgroundBrush())) {
        DetailTopBar("潮汕话绕口令", onBack = onBack)
        val list = twisters
        when {
            list == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            list.isEmpty() -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Text("绕口令暂时无法加载。", color = AdaptiveColors.textSecondary)
            }
            else -> LazyColumn(
                Modifier.fillMaxSize().testTag("tongueTwister.list"),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                item { TongueTwisterBanner() }
                item { TongueTwisterHeader() }
                item { TongueTwisterControls(speed, showRomanization) }
                if (audioFailed.value) item { TongueTwisterAudioError() }
                items(list.size, key = TongueTwisterItemKey(list) { _, twister -> twister.id }, contentType = TongueTwisterContentType(list)) { index ->
                    TongueTwisterItemContent(
                        list[index], index, accents[index % accents.size], audio,
                        expandedId, playingId, speed, showRomanization, audioFailed,
                    )
                }
            }
        }
    }
}

@Composable
private fun TongueTwisterControls(speed: MutableFloatState, showRomanization: MutableState<Boolean>) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("速度", color = AdaptiveColors.textPrimary, fontSize = 15.sp)
        listOf(0.75f to "慢速", 1f to "正常").forEach { (value, label) ->
            TextButton(onClick = { speed.floatValue = value }) {
                Text(label, color = if (speed.floatValue == value) AppColors.primary else AdaptiveColors.textSecondary)
            }
        }
        Spacer(Modifier.weight(1f))
        Text("罗马字", color = AdaptiveColors.textPrimary, fontSize = 15.sp)
        Switch(
            checked = showRomanization.value,
            onCheckedChange = { showRomanization.value = it },
            modifier = Modifier.padding(start = 8.dp).testTag("tongueTwister.romanization"),
        )
    }
}
