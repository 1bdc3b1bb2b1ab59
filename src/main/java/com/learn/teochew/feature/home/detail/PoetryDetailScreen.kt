/*
 * Renders one poem or nursery rhyme as a paper card with Teochew romanization placed over each
 * Chinese character, plus a bottom audio player that can step to the neighbouring entry. The
 * romanization string is split into tokens, and each token is paired with a non-punctuation
 * character. Each pair becomes a VerseColumn whose width depends only on whether its character is
 * punctuation, so the romanization row and the character row line up column by column.
 * PoetryDetailScreen holds the current category id as saveable state. Changing that id reloads the
 * content, the verse layout and the player's category without navigating.
 */
package com.learn.teochew.feature.home.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBackIos
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.learn.teochew.core.audio.AudioManager
import com.learn.teochew.core.data.TeochewDataStore
import com.learn.teochew.core.model.NurseryRhymeConfig
import com.learn.teochew.core.model.TeochewPhrase
import com.learn.teochew.navigation.openWithVipAccess
import com.learn.teochew.ui.components.PaperAudioPlayer
import com.learn.teochew.ui.theme.LocalAppDarkTheme

/**
 * 古诗文/童谣详情画面 - 将潮汕话注音逐字对齐到汉字正上方
 *
 * 关键设计：每个汉字独占一个等宽列，拼音居中放在该列上方。
 * 标点符号单独占列（无拼音），不影响后续汉字与拼音的对齐。
 */

/** 中英文标点符号集合 */
private val punctuationChars = setOf(
    '，', '。', '、', '！', '？', '；', '：', '《', '》',
    '「', '」', '『', '』', '（', '）', '【', '】', '…', '—',
    '～', '·', '・', ',', '.', '!', '?', ';', ':', '(', ')', '[', ']'
)

/**
 * Only a one-character string can match, so a multi-character token such as "……" is never treated
 * as punctuation.
 */
private fun isPunctuation(text: String): Boolean =
    text.length == 1 && text[0] in punctuationChars

/** 将潮汕话拼音按空格拆分；null表示该位置为标点，需让拼音槽位空出 */
private fun tokenizeTeochew(teochew: String): List<String?> {
    // Runs of any whitespace separate tokens, and empty pieces are dropped. A blank input
    // therefore yields an empty list instead of one empty token.
    val tokens = teochew.split(Regex("\\s+")).filter { it.isNotEmpty() }
    val result = mutableListOf<String?>()
    for (token in tokens) {
        val buf = StringBuilder()
        for (c in token) {
            if (isPunctuation(c.toString())) {
                if (buf.isNotEmpty()) {
                    result.add(buf.toString())
                    buf.clear()
                }
                // A punctuation mark glued to a syllable also splits the token. For example,
                // "ze2," becomes "ze2" followed by a null slot, so "si1 ze2, hung1" gives [si1,
                // ze2, null, hung1].
                result.add(null) // 标点占一个拼音槽位
            } else {
                buf.append(c)
            }
        }
        // This flushes the letters after the last punctuation mark in the token. Without it, the
        // final syllable of every token would be lost.
        if (buf.isNotEmpty()) result.add(buf.toString())
    }
    return result
}

/** 将汉字与拼音逐字配对，生成对齐列表 */
private fun buildColumns(chinese: String, teochew: String): List<VerseColumn> {
    // Tokens are consumed by a single forward cursor, so pairing depends only on order. Surplus
    // tokens after the last character are ignored, and characters beyond the last token get a null
    // romanization.
    val tokens = tokenizeTeochew(teochew)
    var tokenIndex = 0
    val columns = mutableListOf<VerseColumn>()

    // The loop iterates Kotlin Chars, so each UTF-16 unit becomes its own column.
    for (c in chinese) {
        val ch = c.toString()
        // A punctuation character consumes a null slot only when one is at the cursor, which keeps
        // "，" in the Chinese aligned with "," in the romanization. If the romanization has no mark
        // there, the cursor is left untouched.
        if (isPunctuation(ch)) {
            // 标点：无拼音，若当前为标点槽位则消耗之
            if (tokenIndex < tokens.size && tokens[tokenIndex] == null) tokenIndex++
            columns.add(VerseColumn(ch, null))
            // Punctuation columns never take a syllable. This keeps the syllable for the next real
            // character.
            continue
        }
        // 跳过之前多余的null槽位
        while (tokenIndex < tokens.size && tokens[tokenIndex] == null) tokenIndex++
        val pinyin = if (tokenIndex < tokens.size) tokens[tokenIndex++] else null
        // When the tokens are exhausted, the character still gets a column with a null
        // romanization. The character row never drops characters.
        columns.add(VerseColumn(ch, pinyin))
    }
    return columns
}

/**
 * Leaving the screen through the back icon stops audio before popping. Previous and next replace
 * the category in place, so the back stack keeps a single entry for this screen.
 */
@Composable
fun PoetryDetailScreen(
    navController: NavHostController,
    categoryId: String
) {
    // rememberSaveable uses categoryId only as the initial value. After that, this state is the
    // source of truth and survives configuration changes, and the prev/next callbacks overwrite
    // it.
    var currentCategoryId by rememberSaveable { mutableStateOf(categoryId) }
    val isDarkTheme = LocalAppDarkTheme.current
    // Whether the entry is a nursery rhyme drives the layout offsets, the palette and which
    // sibling list is browsed.
    val isNurseryRhyme = NurseryRhymeConfig.isNurseryRhyme(currentCategoryId)
    // Previous and next stay within entries of the same kind: rhymes step only to rhymes, poems
    // only to poems. The list is recomputed only when that kind flips.
    val contentCategories = remember(isNurseryRhyme) {
        TeochewDataStore.poetryCategories.filter {
            NurseryRhymeConfig.isNurseryRhyme(it.id) == isNurseryRhyme
        }
    }
    // An id missing from the list gives -1, which is clamped to 0. In that case there is no
    // previous entry, and "next" points at the list's second item.
    val currentIndex = contentCategories.indexOfFirst { it.id == currentCategoryId }.coerceAtLeast(0)
    val previousCategory = contentCategories.getOrNull(currentIndex - 1)
    val nextCategory = contentCategories.getOrNull(currentIndex + 1)

    // The remember call is keyed on the current id, so the content lookup reruns only when the
    // category actually changes.
    val contents = remember(currentCategoryId) { TeochewDataStore.getPoetryContent(currentCategoryId) }
    // The first phrase is always the title. An empty content list yields a blank title and no
    // verses.
    val title = contents.firstOrNull()?.chinese ?: ""
    // Poems store the author as the second phrase. Rhymes have no author row, so their verses
    // start one position earlier, as the next line encodes.
    val author = if (isNurseryRhyme) "" else contents.getOrNull(1)?.chinese ?: ""
    val verseStartIndex = if (isNurseryRhyme) 1 else 2
    val verses = contents.drop(verseStartIndex)

    val paperBgColor = PoetryPalette.bgColor(isDarkTheme, isNurseryRhyme)
    val paperColor = PoetryPalette.paperColor(isDarkTheme, isNurseryRhyme)
    val inkDark = PoetryPalette.inkColor(isDarkTheme)
    val inkGray = PoetryPalette.subInkColor(isDarkTheme)
    val accentColor = PoetryPalette.accentColor(isNurseryRhyme)

    // The Unit key runs this effect once for the screen's whole time in composition, not once per
    // category switch. Its dispose result comes from PoetryDetailPlaybackDisposable.
    DisposableEffect(Unit) {
        PoetryDetailPlaybackDisposable()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(paperBgColor)
            .statusBarsPadding()
    ) {
        // ========== 顶部导航 ==========
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 14.dp)
        ) {
            // The tap handler stops playback before popBackStack, so audio does not keep playing
            // after the screen is removed.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBackIos,
                contentDescription = "返回",
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(22.dp)
                    .clickable {
                        AudioManager.stopPlayback()
                        navController.popBackStack()
                    },
                tint = accentColor.copy(alpha = 0.85f)
            )
            // The header shows the content kind rather than the piece's title, which appears
            // inside the paper card.
            Text(
                text = if (isNurseryRhyme) "童谣" else "古诗文",
                modifier = Modifier.align(Alignment.Center),
                color = inkDark,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        // ========== 诗文卷轴内容区 ==========
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 16.dp, bottom = 12.dp)
        ) {
            // The paper sits inside a vertically scrolling column that takes the remaining weight.
            // Long texts scroll while the header and player stay fixed.
            PoetryPaper(
                title = title,
                author = author,
                verses = verses,
                isNurseryRhyme = isNurseryRhyme,
                isDarkTheme = isDarkTheme,
                paperColor = paperColor,
                inkDark = inkDark,
                inkGray = inkGray,
                accentColor = accentColor
            )
        }

        // ========== 底部音频播放器 ==========
        PaperAudioPlayer(
            categoryId = currentCategoryId,
            paperColor = paperColor,
            inkGray = inkGray,
            accentColor = accentColor,
            canPlayPrevious = previousCategory != null,
            canPlayNext = nextCategory != null,
            onPlayPreviousClick = {
                previousCategory?.let { category ->
                    openWithVipAccess(navController, category.requiresVIP) {
                        // Assigning the id here triggers recomposition. That reloads the contents,
                        // recomputes the neighbours and passes the new id to PaperAudioPlayer.
                        currentCategoryId = category.id
                    }
                }
            },
            onPlayNextClick = {
                nextCategory?.let { category ->
                    openWithVipAccess(navController, category.requiresVIP) {
                        // This is the same state switch as for previous. It runs only through
                        // openWithVipAccess, which receives the entry's requiresVIP flag.
                        currentCategoryId = category.id
                    }
                }
            },
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .padding(top = 8.dp, bottom = 16.dp)
        )
    }
}

/** 诗文卷轴主体 */
@Composable
private fun PoetryPaper(
    title: String,
    author: String,
    verses: List<TeochewPhrase>,
    isNurseryRhyme: Boolean,
    isDarkTheme: Boolean,
    paperColor: Color,
    inkDark: Color,
    inkGray: Color,
    accentColor: Color
) {
    // The Box stacks three layers: the paper column, a left accent rule and the seal. The later
    // children draw on top of the paper.
    Box {
        // The shadow is applied before clip, and with clip=false, so it can draw outside the
        // rounded shape. Reversing the two modifiers would clip the shadow away. Dark theme uses a
        // stronger shadow alpha (0.4 vs 0.15).
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(
                    elevation = 6.dp,
                    shape = RoundedCornerShape(if (isNurseryRhyme) 12.dp else 4.dp),
                    clip = false,
                    ambientColor = Color.Black.copy(alpha = if (isDarkTheme) 0.4f else 0.15f),
                    spotColor = Color.Black.copy(alpha = if (isDarkTheme) 0.4f else 0.15f)
                )
                .clip(RoundedCornerShape(if (isNurseryRhyme) 12.dp else 4.dp))
                .background(paperColor)
        ) {
            // This inner padding keeps the title and verses clear of the left rule and of the
            // seal, which is offset 16dp from the top-end corner.
            Column(modifier = Modifier.padding(horizontal = 24.dp, vertical = 28.dp)) {
                // ========== 标题区域 ==========
                if (isNurseryRhyme) {
                    // Rhyme titles are smaller (24sp vs 26sp) and sit above three accent dots
                    // rather than between decorative lines.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = title,
                            color = inkDark,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The middle dot is smaller and fainter (4dp at 0.35 alpha vs 5dp at
                            // 0.5), giving a symmetric ornament.
                            Box(modifier = Modifier.size(5.dp).clip(CircleShape)
                                .background(accentColor.copy(alpha = 0.5f)))
                            Box(modifier = Modifier.size(4.dp).clip(CircleShape)
                                .background(accentColor.copy(alpha = 0.35f)))
                            Box(modifier = Modifier.size(5.dp).clip(CircleShape)
                                .background(accentColor.copy(alpha = 0.5f)))
                        }
                    }
                } else {
                    // Poem titles get flanking gradient lines and an optional author line.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Both flanking lines are the same fixed 48dp width, so the title
                            // stays visually centred within the Row.
                            DecorativeLine(inkGray)
                            Text(
                                text = title,
                                color = inkDark,
                                fontSize = 26.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )
                            DecorativeLine(inkGray)
                        }
                        // The author line and its spacer are omitted when the author is blank.
                        // Rhymes always have a blank author.
                        if (author.isNotEmpty()) {
                            Spacer(modifier = Modifier.height(10.dp))
                            Text(
                                text = author,
                                color = inkGray,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Medium,
                                letterSpacing = 1.sp
                            )
                        }
                    }
                }

                // The divider's vertical padding is its spacing above and below, which is tighter
                // for rhymes.
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = if (isNurseryRhyme) 14.dp else 18.dp),
                    color = inkGray.copy(alpha = 0.35f)
                )

                // ========== 诗句列表 - 每句独立居中排列 ==========
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(if (isNurseryRhyme) 22.dp else 30.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Each verse is laid out independently, so line lengths may differ and each
                    // line is centred on its own.
                    verses.forEach { verse ->
                        PoetryVerseRow(
                            verse = verse,
                            isNurseryRhyme = isNurseryRhyme,
                            inkDark = inkDark,
                            inkGray = inkGray
                        )
                    }
                }

                // This extra bottom space keeps the last verse from sitting on the card edge.
                Spacer(modifier = Modifier.height(24.dp))
            }
        }

        // ========== 左侧竖线 ==========
        Box(
            modifier = Modifier
                .matchParentSize()
                .padding(vertical = 2.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // matchParentSize on the parent Box sizes this rule to the paper column without
            // affecting the Box's measured size. The 2dp vertical padding keeps the rule's ends
            // inside the rounded corners.
            Box(
                modifier = Modifier
                    .width(2.dp)
                    .fillMaxHeight()
                    .background(accentColor.copy(alpha = if (isNurseryRhyme) 0.18f else 0.25f))
            )
        }

        // ========== 印章 ==========
        SealStamp(
            text = if (isNurseryRhyme) "童" else "诗",
            accentColor = accentColor,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = (-16).dp, y = 16.dp)
        )
    }
}

/** 装饰横线 */
@Composable
private fun DecorativeLine(inkGray: Color) {
    // The gradient fades from 0.05 to 0.35 to 0.05 alpha, so the line is strongest in the middle
    // and fades toward both ends.
    Box(
        modifier = Modifier
            .width(48.dp)
            .height(1.dp)
            .background(
                Brush.horizontalGradient(
                    colors = listOf(
                        inkGray.copy(alpha = 0.05f),
                        inkGray.copy(alpha = 0.35f),
                        inkGray.copy(alpha = 0.05f)
                    )
                )
            )
    )
}

/** 印章标记 */
@Composable
private fun SealStamp(text: String, accentColor: Color, modifier: Modifier = Modifier) {
    // rotate comes after size and before border in the chain, so the -12° tilt is drawn onto the
    // circular border and the glyph, while layout still reserves an unrotated 44dp square.
    Box(
        modifier = modifier
            .size(44.dp)
            .rotate(-12f)
            .border(2.dp, accentColor.copy(alpha = 0.55f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The 38dp inner ring leaves a 3dp gap on each side inside the outer ring, giving a
        // double-ring seal.
        Box(
            modifier = Modifier
                .size(38.dp)
                .border(1.dp, accentColor.copy(alpha = 0.3f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The glyph uses a stronger alpha (0.65) than either ring, so it reads as the seal's
            // focus.
            Text(
                text = text,
                color = accentColor.copy(alpha = 0.65f),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * 单句诗行：汉字逐字独占等宽列，拼音居中在同一列上方。
 * - 使用固定 width 的 Text 保证逐列精确对齐
 * - List<VerseColumn> 逐列渲染，标点符号自然占位
 * - 拼音为 null 时列位为空白（占位但不显示）
 */
@Composable
private fun PoetryVerseRow(
    verse: TeochewPhrase,
    isNurseryRhyme: Boolean,
    inkDark: Color,
    inkGray: Color
) {
    // The columns are cached per verse id. The pairing is recomputed only when a different phrase
    // id is shown.
    val columns = remember(verse.id) { buildColumns(verse.chinese, verse.teochew) }
    // When no column has romanization, the whole romanization row is skipped, so such verses do
    // not reserve an empty line above the characters.
    val hasPinyin = columns.any { it.pinyin != null }
    val charFontSize = if (isNurseryRhyme) 22.sp else 26.sp
    val pinyinFontSize = if (isNurseryRhyme) 12.sp else 13.sp

    Column(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(if (isNurseryRhyme) 6.dp else 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // ===== 拼音行 =====
        if (hasPinyin) {
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // Columns with no romanization still emit a fully transparent space at the same
                // width. The romanization above later characters therefore does not shift left.
                columns.forEach { col ->
                    Text(
                        text = col.pinyin ?: " ",
                        modifier = Modifier.width(columnWidth(col)),
                        color = inkGray.copy(
                            alpha = if (col.pinyin == null) 0f else 0.75f
                        ),
                        fontSize = pinyinFontSize,
                        textAlign = TextAlign.Center,
                        maxLines = 1
                    )
                }
            }
        }

        // ===== 汉字行 =====
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // This row uses the same columnWidth per column as the row above, which keeps each
            // syllable centred over its character. For example, "春眠，" spans 42+42+14 = 98dp in
            // both rows.
            columns.forEach { col ->
                val isPunct = isPunctuation(col.character)
                // Punctuation is drawn at 0.82 of the character size, in grey ink and normal
                // weight. This visually matches its narrow 14dp slot.
                Text(
                    text = col.character,
                    modifier = Modifier.width(columnWidth(col)),
                    color = if (isPunct) inkGray.copy(alpha = 0.85f)
                            else inkDark.copy(alpha = 0.92f),
                    fontSize = if (isPunct) charFontSize * 0.82f else charFontSize,
                    fontWeight = if (isNurseryRhyme || isPunct) FontWeight.Normal else FontWeight.Medium,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/** 计算列宽：汉字约等宽，标点略窄 */
private fun columnWidth(col: VerseColumn): Dp {
    // The width depends only on the character, never on the syllable length. A long syllable must
    // fit the 42dp column, because maxLines is 1 in the romanization row.
    return if (isPunctuation(col.character)) 14.dp else 42.dp
}
