/*
 * Shows a looping, auto-advancing carousel of learning banners, and routes a tap on each banner to
 * its own callback. The pager holds two more physical pages than there are banners: one wrapper
 * copy at each end. learningBannerIndex maps every physical page back to a banner index, and an
 * effect snaps a wrapper page to its real twin once scrolling stops. Lifecycle pause and resume
 * events, the screen-reader flag and the press state all gate a five-second auto-advance. Each
 * resume also resets the pager to the first real slide, and the dot row follows the logical index.
 */
package com.learn.teochew.feature.home

import android.animation.ValueAnimator
import android.content.Context
import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.learn.teochew.ui.components.AssetImage
import com.learn.teochew.ui.theme.AdaptiveColors
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun HomeLearningBanner(
    onChallenge: () -> Unit,
    onTongueTwisters: () -> Unit,
    onCulture: () -> Unit,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val bannerCount = LearningBanner.entries.size
    // Page 0 is a wrapper showing the last banner, so the first real slide is page 1. With the
    // three banners the exhaustive when below implies, pages 0 to 4 show banners 2, 0, 1, 2, 0.
    val pagerState = rememberPagerState(initialPage = 1, pageCount = { bannerCount + 2 })
    val coroutineScope = rememberCoroutineScope()
    // Every page's clickable shares this one source, so isPressed is true while any page is held
    // down.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val screenReaderEnabled = rememberScreenReaderEnabled()
    // Keyed on the owner so that a new owner re-reads its current state. Later changes arrive only
    // through the observer below.
    var lifecycleActive by remember(lifecycleOwner) {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    // Bumped on every ON_RESUME. It is the key of the reset effect, so each resume counts as a new
    // key and reruns it.
    var resumeGeneration by remember { mutableIntStateOf(0) }
    // Holds the job for an in-flight auto-scroll, so the cancel effect can stop it from outside
    // the effect that started it.
    val autoScrollJob = remember { mutableStateOf<Job?>(null) }
    val logicalIndex = learningBannerIndex(pagerState.currentPage)

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    lifecycleActive = true
                    resumeGeneration++
                }
                // Only pause and resume change the flag. Other events leave it as it is.
                Lifecycle.Event.ON_PAUSE -> lifecycleActive = false
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Start every foreground stay from the first real slide.
    LaunchedEffect(resumeGeneration) {
        // Also runs once on first composition, with generation 0.
        pagerState.scrollToPage(1)
    }

    // Cancel a running auto-scroll when the screen is inactive, a screen reader
    // is on or the user is pressing the banner.
    LaunchedEffect(lifecycleActive, screenReaderEnabled, isPressed) {
        // This effect only cancels. Restarting the timer is left to the auto-advance effect, which
        // is keyed on the same flags.
        if (!lifecycleActive || screenReaderEnabled || isPressed) autoScrollJob.value?.cancel()
    }

    // Waits until no drag or animation is running, so the jump never cuts one short. Both pages
    // show the same image, so the instant jump cannot be seen.
    LaunchedEffect(pagerState.currentPage, pagerState.isScrollInProgress) {
        if (!pagerState.isScrollInProgress) {
            when (pagerState.currentPage) {
                // Page 0 is the copy of the last banner, so it jumps to page bannerCount. With
                // three banners that is page 3.
                0 -> pagerState.scrollToPage(bannerCount)
                // The trailing copy of the first banner jumps to page 1. With three banners, page
                // 4 becomes page 1.
                bannerCount + 1 -> pagerState.scrollToPage(1)
            }
        }
    }

    LaunchedEffect(
        lifecycleActive,
        screenReaderEnabled,
        pagerState.currentPage,
        pagerState.isScrollInProgress,
        isPressed,
    ) {
        // Any key change restarts this effect and drops a pending delay. So the five-second wait
        // starts over after every page change, press, release, or change in lifecycle or screen
        // reader.
        if (!lifecycleActive || screenReaderEnabled || pagerState.isScrollInProgress || isPressed) return@LaunchedEffect

        delay(5_000)
        // With three banners, advancing from page 3 targets the wrapper page 4, which the wrap
        // effect then snaps to page 1. The cap keeps the target on a real page.
        val nextPage = (pagerState.currentPage + 1).coerceAtMost(bannerCount + 1)
        // The scroll runs in the composition scope, not the effect's own scope. Once it starts,
        // isScrollInProgress changes and restarts this effect, which would otherwise cancel the
        // animation it just launched.
        autoScrollJob.value = coroutineScope.launch {
            // Jump instead of animating when system animators are disabled.
            if (ValueAnimator.areAnimatorsEnabled()) pagerState.animateScrollToPage(nextPage)
            else pagerState.scrollToPage(nextPage)
        }
    }

    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("趣学潮汕话", color = AdaptiveColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(130.dp)
                .clip(RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("home.challengeCarousel"),
            ) { physicalPage ->
                val contentIndex = learningBannerIndex(physicalPage)
                val banner = LearningBanner.entries[contentIndex]
                // The when is exhaustive over the enum, so adding a banner won't compile until it
                // has a callback.
                val onClick = when (banner) {
                    LearningBanner.Challenge -> onChallenge
                    LearningBanner.TongueTwisters -> onTongueTwisters
                    LearningBanner.Culture -> onCulture
                }
                // indication = null draws no ripple. Passing the shared source is what lets a
                // press pause auto-scroll.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            role = Role.Button,
                            onClick = onClick,
                        )
                        .semantics(mergeDescendants = false) {
                            // Uses the logical index, so a wrapper page reads the same as its real
                            // twin. For example, physical page 4 reads "1 / 3".
                            stateDescription = "${contentIndex + 1} / $bannerCount"
                        }
                        .testTag(banner.testTag),
                    contentAlignment = Alignment.TopStart,
                ) {
                    AssetImage(banner.imageName, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    // The top 35% stays clear, then the overlay darkens to 65% black at the bottom
                    // edge. This keeps the white title readable over any image.
                    Box(
                        Modifier.fillMaxSize().background(
                            Brush.verticalGradient(
                                0f to Color.Transparent,
                                0.35f to Color.Transparent,
                                1f to Color.Black.copy(alpha = 0.65f),
                            )
                        )
                    )
                    Text(
                        text = banner.title,
                        modifier = Modifier.align(Alignment.BottomStart).padding(start = 16.dp, end = 16.dp, bottom = 20.dp),
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        style = TextStyle(shadow = Shadow(Color.Black.copy(alpha = 0.9f), Offset(0f, 2f), 4f)),
                    )
                }
            }
            // Drawn after the pager inside the same Box, so the dots sit on top of the images.
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // One dot per banner, not per physical page. Wrapper pages light the same dot as
                // their twin.
                repeat(bannerCount) { logicalPage ->
                    Box(
                        modifier = Modifier
                            .size(6.dp)
                            .background(
                                Color.White.copy(alpha = if (logicalPage == logicalIndex) 1f else 0.45f),
                                CircleShape,
                            )
                    )
                }
            }
        }
    }
}

// Maps a physical pager page, with one wrapper page at each end, to a
// zero-based banner index.
internal fun learningBannerIndex(physicalPage: Int): Int =
    ((physicalPage - 1) + LearningBanner.entries.size) % LearningBanner.entries.size

/**
 * Gives touch-exploration state as a Boolean that recomposes its caller. It reads the value once,
 * then updates it from a system listener that is removed when the composable leaves composition.
 */
@Composable
private fun rememberScreenReaderEnabled(): Boolean {
    val context = LocalContext.current
    // Touch exploration being enabled is taken as a screen reader running.
    val accessibilityManager = remember(context) {
        context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    }
    // Keyed on the manager, so a new context or manager re-reads the initial value.
    val screenReaderEnabled = remember(accessibilityManager) {
        mutableStateOf(accessibilityManager.isTouchExplorationEnabled)
    }
    DisposableEffect(accessibilityManager) {
        val listener = AccessibilityManager.TouchExplorationStateChangeListener {
            screenReaderEnabled.value = it
        }
        accessibilityManager.addTouchExplorationStateChangeListener(listener)
        onDispose { accessibilityManager.removeTouchExplorationStateChangeListener(listener) }
    }
    // Reading value here during composition subscribes the caller, so listener updates recompose
    // it and restart effects keyed on the result.
    return screenReaderEnabled.value
}
