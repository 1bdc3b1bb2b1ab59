/*
 * Builds the 潮韵 part of the home screen as one vertical stack: a banner, then up to five
 * horizontally scrolling card rows fed by TeochewDataStore, then a fixed row of songs and the
 * shared footer. Each data-driven row is emitted only when its list is non-empty, and every card
 * is drawn by SquareCoverCard, which shows the named asset when AssetImages has it and a gradient
 * otherwise. Category cards pass their click through openWithVipAccess before navigating with the
 * NavHostController, letter cards navigate directly, and song cards hand a web URL to the system
 * through an ACTION_VIEW intent. The filtered lists are not remembered, so they are rebuilt from
 * the store on every recomposition.
 */
package com.learn.teochew.feature.home

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.learn.teochew.core.data.TeochewDataStore
import com.learn.teochew.core.model.NurseryRhymeConfig
import com.learn.teochew.navigation.Routes
import com.learn.teochew.navigation.openWithVipAccess
import com.learn.teochew.ui.components.AssetImage
import com.learn.teochew.ui.components.AssetImages

/**
 * Home — 潮韵 section
 * Top banner + card-style categories: 古诗文, 童谣, 侨批, 古文名言短句, 潮汕古训, 潮汕歌曲
 */

// 潮汕歌曲列表
private val teochewSongs = listOf(
    TeochewSong("月下煮茶", "陈佳", "3375741654", "gq1"),
    TeochewSong("红头船", "王以诺", "1975574595", "gq2"),
    TeochewSong("天顶一粒星", "TizzyT / 宋佳", "1844152736", "gq3"),
    TeochewSong("云后的月娘", "黄泽森", "1908140043", "gq4"),
    TeochewSong("晨光照入外马路", "陈佳", "1908140040", "gq5"),
    TeochewSong("老父 您食未", "爸我一定行的", "574809059", "gq6"),
    TeochewSong("我是潮汕人", "爸，我一定行的", "574633835", "gq7"),
    TeochewSong("我爱潮汕小吃", "李绪杰", "36199220", "gq8"),
    TeochewSong("故乡是潮汕", "汤媛媛", "2648125789", "gq9"),
    TeochewSong("天下潮人", "郭创永", "2660520623", "gq10"),
    TeochewSong("潮汕英歌", "吴森烽", "2755260002", "gq11"),
    TeochewSong("七仙姐算命", "李小珍", "2049566399", "gq13"),
    TeochewSong("彩云飞", "李小珍", "2049566465", "gq13"),
    TeochewSong("一壶好茶", "李小珍", "2049568406", "gq13"),
    TeochewSong("天顶一粒星", "李小珍", "296508", "gq16"),
    TeochewSong("六个怪梦", "李小珍", "296507", "gq16"),
    TeochewSong("听我担", "Yellllow阿喽", "2723448974", "gq17"),
)

/**
 * Entry point for the section; the caller's NavHostController is needed because every card outside
 * the song row navigates with it.
 */
@Composable
fun HomeChaoYunSection(navController: NavHostController) {

    // Both lines read poetryCategories and apply the same isNurseryRhyme check with opposite
    // sense, so a category goes to the 古诗文 row or the 童谣 row but not both.
    val poetryList       = TeochewDataStore.poetryCategories.filter { !NurseryRhymeConfig.isNurseryRhyme(it.id) }
    val nurseryRhymeList = TeochewDataStore.poetryCategories.filter {  NurseryRhymeConfig.isNurseryRhyme(it.id) }
    // proverbCategories is split by id membership in two HomeCategoryIds sets, so a category whose
    // id is in neither set is not shown here, and an id placed in both sets would appear in both
    // rows.
    val classicalList    = TeochewDataStore.proverbCategories.filter {  it.id in HomeCategoryIds.classicalProverbs }
    val teochewList      = TeochewDataStore.proverbCategories.filter {  it.id in HomeCategoryIds.teochewProverbs }

    // Puts a 20.dp gap between the banner, rows, songs and footer; skipped rows emit nothing, so
    // they leave no extra gap.
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {

        // ── Banner ──────────────────────────────────────────────
        ChaoYunBanner()

        // ── 古诗文（童谣单独成区） ───────────────────────────
        if (poetryList.isNotEmpty()) {
            // Each poetry card passes cat.id as the image name, so a cover shows only when an
            // asset is named after the category id; otherwise the gradient placeholder is used.
            ChaoYunCardRowSection(title = "古诗文") {
                // Cards appear in the order poetryCategories holds them, as filtered above.
                poetryList.forEach { cat ->
                    SquareCoverCard(
                        imageName = cat.id,
                        subtitle  = "潮韵古诗文",
                        title     = cat.name,
                        showPlayButton = true,
                        onClick   = {
                            openWithVipAccess(navController, cat.requiresVIP) {
                                // Navigation is only inside the block handed to openWithVipAccess
                                // together with cat.requiresVIP, so whether it runs is decided
                                // there.
                                navController.navigate(Routes.poetryDetail(cat.id))
                            }
                        }
                    )
                }
            }
        }

        // ── 童谣独立一区 ──────────────────────────────────
        if (nurseryRhymeList.isNotEmpty()) {
            // Nursery rhymes are grouped apart from poetry here but still use poetry-category data
            // and the same card layout.
            ChaoYunCardRowSection(title = "童谣") {
                nurseryRhymeList.forEach { cat ->
                    SquareCoverCard(
                        imageName = cat.id,
                        subtitle  = "童谣",
                        title     = cat.name,
                        showPlayButton = true,
                        onClick   = {
                            openWithVipAccess(navController, cat.requiresVIP) {
                                // Uses the same poetryDetail route as the 古诗文 row, so both rows
                                // open the same kind of detail screen.
                                navController.navigate(Routes.poetryDetail(cat.id))
                            }
                        }
                    )
                }
            }
        }

        // ── 侨批 ──────────────────────────────────────────
        if (TeochewDataStore.letters.isNotEmpty()) {
            // Letters are taken from the store unfiltered and are not routed through
            // openWithVipAccess.
            ChaoYunCardRowSection(title = "侨批") {
                // Every letter uses the single "letter" asset name, so all letter cards share one
                // cover, and the card is set to 148 by 128 dp instead of the default square.
                TeochewDataStore.letters.forEach { letter ->
                    SquareCoverCard(
                        imageName = "letter",
                        subtitle  = letter.subtitle,
                        title     = letter.title,
                        showPlayButton = false,
                        onClick   = { navController.navigate(Routes.letterDetail(letter.id)) },
                        cardWidth = 148.dp,
                        cardHeight = 128.dp
                    )
                }
            }
        }

        // ── 古文名言短句 ──────────────────────────────────
        if (classicalList.isNotEmpty()) {
            // Same card pattern as poetry but with no play button, since these cards lead to
            // proverb text.
            ChaoYunCardRowSection(title = "古文名言短句") {
                classicalList.forEach { cat ->
                    SquareCoverCard(
                        imageName = cat.id,
                        subtitle  = "古文名言",
                        title     = cat.name,
                        showPlayButton = false,
                        onClick   = {
                            openWithVipAccess(navController, cat.requiresVIP) {
                                // Proverb categories open through proverbDetail, after the same
                                // VIP gate used for poetry.
                                navController.navigate(Routes.proverbDetail(cat.id))
                            }
                        }
                    )
                }
            }
        }

        // ── 潮汕古训 ──────────────────────────────────────
        if (teochewList.isNotEmpty()) {
            // Same layout and route as the classical row, differing only in the id set and
            // subtitle.
            ChaoYunCardRowSection(title = "潮汕古训") {
                teochewList.forEach { cat ->
                    SquareCoverCard(
                        imageName = cat.id,
                        subtitle  = "潮汕古训",
                        title     = cat.name,
                        showPlayButton = false,
                        onClick   = {
                            openWithVipAccess(navController, cat.requiresVIP) {
                                // Both proverb rows share this route, so the detail screen
                                // receives only the category id and not which row it came from.
                                navController.navigate(Routes.proverbDetail(cat.id))
                            }
                        }
                    )
                }
            }
        }

        // ── 潮汕歌曲（可点击，打开网易云） ─────────────────
        TeochewSongSection()

        // ── 页脚 ──────────────────────────────────────────
        HomeCreditsFooter()
    }
}

// ── Banner ───────────────────────────────────────────────
@Composable
private fun ChaoYunBanner() {
    // Clipping the box to 12.dp rounded corners before its children draw keeps the image, the
    // overlay and the text inside one rounded 150.dp-tall outline.
    Box(
        Modifier
            .fillMaxWidth()
            .height(150.dp)
            .clip(RoundedCornerShape(12.dp))
    ) {
        // 背景图（有则用图，否则渐变）
        if (AssetImages.has("cy_banner")) {
            // Crop fills the whole box and trims the edges instead of leaving empty bands.
            AssetImage(
                name = "cy_banner",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            // Fallback drawn only when the cy_banner asset is missing, so the banner keeps its
            // size and colour without an image.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.linearGradient(listOf(Color(0xFF26408C), Color(0xFF4059B3)))
                )
            )
        }
        // 底部渐变压暗，文字更清晰
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.35f)))
            )
        )
        // Box draws later children on top, so the text sits above the darkening overlay, anchored
        // bottom-left where that overlay is darkest.
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .padding(horizontal = 16.dp)
                .padding(bottom = 14.dp),
            verticalArrangement = Arrangement.Top
        ) {
            // The drop shadow keeps the white title readable over light parts of a banner image.
            Text(
                "潮韵",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                style = TextStyle(
                    shadow = Shadow(
                        color = Color.Black.copy(alpha = 0.5f),
                        offset = Offset(1f, 1f),
                        blurRadius = 6f
                    )
                )
            )
            // Small fixed gap between the title and the tagline.
            Spacer(Modifier.height(4.dp))
            // The tagline is slightly transparent and has a lighter shadow, so it reads as
            // secondary to the title.
            Text(
                "古诗文·名言名句·传承经典",
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 13.sp,
                style = TextStyle(
                    shadow = Shadow(
                        color = Color.Black.copy(alpha = 0.4f),
                        offset = Offset(1f, 1f),
                        blurRadius = 4f
                    )
                )
            )
        }
    }
}

// ── Card Row Section ─────────────────────────────────────
@Composable
private fun ChaoYunCardRowSection(
    title: String,
    content: @Composable () -> Unit
) {
    // Shared row wrapper used by every row in this file: title, a 12.dp gap, then the cards.
    Column(verticalArrangement = Arrangement.Top) {
        SectionTitle(title)
        Spacer(Modifier.height(12.dp))
        // The content lambda emits its cards directly into this Row, so spacedBy(12.dp) separates
        // them and horizontalScroll lets a long row such as the song list extend past the screen
        // edge.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment     = Alignment.Top,
            modifier              = Modifier.horizontalScroll(rememberScrollState())
        ) {
            content()
        }
    }
}

// ── Card ─────────────────────────────────────────────────
/**
 * @param imageName       资源名（有则显示图片），无则显示渐变占位
 * @param subtitle        副标题（如 潮韵古诗文）
 * @param title           主标题（如 登鹳雀楼）
 * @param showPlayButton  是否显示播放按钮
 * @param onClick         点击回调
 * @param cardWidth       卡片宽度
 * @param cardHeight      卡片高度
 * @param playButtonColor 播放按钮背景色
 */
@Composable
private fun SquareCoverCard(
    imageName: String,
    subtitle: String,
    title: String,
    showPlayButton: Boolean,
    onClick: () -> Unit,
    cardWidth: Dp = 128.dp,
    cardHeight: Dp = 128.dp,
    playButtonColor: Color = Color.Red
) {
    // Default size is a 128 by 128 dp square; the clip comes before clickable, so the press ripple
    // follows the rounded corners.
    Box(
        Modifier
            .width(cardWidth)
            .height(cardHeight)
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
    ) {
        // 背景封面
        if (AssetImages.has(imageName)) {
            // Layers are drawn in order: cover or placeholder, darkening gradient, optional play
            // badge, then text.
            AssetImage(
                name = imageName,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            // 渐变占位（无图时）
            Box(
                Modifier.fillMaxSize().background(
                    Brush.linearGradient(listOf(Color(0xFFF2E0B8), Color(0xFFE0BF8C)))
                )
            )
        }

        // 底部渐变压暗
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.45f)))
            )
        )

        // 播放按钮（右下角）
        if (showPlayButton) {
            // The badge has no click handler of its own, so taps on it reach the card's clickable
            // and run the same onClick.
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 8.dp, bottom = 8.dp)
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(playButtonColor),
                contentAlignment = Alignment.Center
            ) {
                // A 12.dp icon centred in the 22.dp circle leaves a 5.dp margin on each side.
                Icon(
                    imageVector        = Icons.Filled.PlayArrow,
                    contentDescription = "播放",
                    tint               = Color.White,
                    modifier           = Modifier.size(12.dp)
                )
            }
        }

        // 文字层（左下）
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .padding(horizontal = 10.dp, vertical = 0.dp)
                .padding(bottom = 12.dp),
            verticalArrangement = Arrangement.Top
        ) {
            // The subtitle is limited to one line and the title to two; longer text is cut at that
            // line count because no overflow is set.
            Text(
                text       = subtitle,
                color      = Color.White.copy(alpha = 0.85f),
                fontSize   = 10.sp,
                fontWeight = FontWeight.Medium,
                maxLines   = 1
            )
            // Fixed 3.dp gap keeps the subtitle and title grouped at the bottom edge.
            Spacer(Modifier.height(3.dp))
            Text(
                text       = title,
                color      = Color.White,
                fontSize   = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines   = 2,
                style      = TextStyle(
                    shadow = Shadow(
                        color      = Color.Black.copy(alpha = 0.4f),
                        offset     = Offset(0f, 1f),
                        blurRadius = 4f
                    )
                )
            )
        }
    }
}

// ── 潮汕歌曲 Section ──────────────────────────────────────
@Composable
private fun TeochewSongSection() {
    // The context is read during composition and captured by each song's click lambda, which uses
    // it to start the viewer activity.
    val context = LocalContext.current
    // Unlike the data-driven rows, this row has no emptiness check because teochewSongs is a fixed
    // list in this file.
    ChaoYunCardRowSection(title = "潮汕歌曲") {
        teochewSongs.forEach { song ->
            SquareCoverCard(
                imageName = song.coverImageName,
                subtitle  = song.artist,
                title     = song.title,
                showPlayButton = true,
                onClick   = {
                    val url = "https://music.163.com/song?id=${song.neteaseId}"
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                },
                playButtonColor = Color(0xFFD61212)
            )
        }
    }
}
