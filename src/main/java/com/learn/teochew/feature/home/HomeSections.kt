/*
 * Builds the home-screen content for the vocabulary and dialogue tabs. Each tab filters its
 * category list from TeochewDataStore against id sets in HomeCategoryIds, then stacks topic cards,
 * a featured grid, a quick-learn list and a footer in a column spaced 20dp apart. Every tap goes
 * through openWithVipAccess, which gets a VIP flag and a lambda that navigates to
 * Routes.categoryDetail with a "vocabulary" or "dialogue" type. Featured categories are split into
 * pages of twelve, and each page is laid out in rows of four. Wherever an image may be missing,
 * AssetImages.has picks between the bundled image and a drawn placeholder.
 */
package com.learn.teochew.feature.home

import androidx.compose.foundation.background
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
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.FormatQuote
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.learn.teochew.core.data.TeochewDataStore
import com.learn.teochew.core.model.TeochewCategory
import com.learn.teochew.navigation.Routes
import com.learn.teochew.navigation.openWithVipAccess
import com.learn.teochew.ui.components.AssetImage
import com.learn.teochew.ui.components.AssetImages
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.AppColors

@Composable
fun HomeVocabularySection(navController: NavHostController) {
    // filter keeps the order of TeochewDataStore.categories, not the order of the id set, and ids
    // with no matching category are dropped without error.
    val featured = TeochewDataStore.categories.filter { it.id in HomeCategoryIds.vocabularyFeatured }
    val quickLearn = TeochewDataStore.categories.filter { it.id in HomeCategoryIds.quickLearnVocabulary }

    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        // A card hands back only its categoryId string, so its VIP flag comes from
        // TeochewDataStore.categoryRequiresVip rather than from a category object.
        HomeTopicCardsSection(
            first = TopicCardData("常用口语", "我不知道", "c1", "c1"),
            second = TopicCardData("潮汕文化", "广济桥", "c6", "c6"),
        ) { categoryId ->
            openWithVipAccess(navController, TeochewDataStore.categoryRequiresVip(categoryId)) {
                // The navigate call sits inside the openWithVipAccess lambda, so that function
                // decides whether the navigation happens for VIP categories.
                navController.navigate(Routes.categoryDetail("vocabulary", categoryId))
            }
        }
        // Only the vocabulary tab shows this banner, and its routes are plain strings rather than
        // Routes helpers.
        HomeLearningBanner(
            onChallenge = { navController.navigate("challenge") },
            onTongueTwisters = { navController.navigate("tongueTwisters") },
            onCulture = { navController.navigate("culture") },
        )
        // Unlike the topic cards, these taps already have the category object, so they pass its
        // requiresVIP field directly.
        HomeFeaturedCategoriesSection(featured) { category ->
            openWithVipAccess(navController, category.requiresVIP) {
                navController.navigate(Routes.categoryDetail("vocabulary", category.id))
            }
        }
        HomeQuickLearnSection(quickLearn) { category ->
            openWithVipAccess(navController, category.requiresVIP) {
                navController.navigate(Routes.categoryDetail("vocabulary", category.id))
            }
        }
        HomeCreditsFooter()
    }
}

@Composable
fun HomeDialogueSection(navController: NavHostController) {
    // The dialogue tab reads from dialogueCategories, so its HomeCategoryIds sets must hold
    // dialogue ids, not vocabulary ids.
    val featured = TeochewDataStore.dialogueCategories.filter { it.id in HomeCategoryIds.dialogueFeatured }
    val quickLearn = TeochewDataStore.dialogueCategories.filter { it.id in HomeCategoryIds.quickLearnDialogue }

    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        // On the second card the image key ("quote") differs from the category it opens ("d20"),
        // because TopicCard looks up icons by iconName and tapping uses categoryId.
        HomeTopicCardsSection(
            first = TopicCardData("日常对话", "吃饭了吗", "d1", "d1"),
            second = TopicCardData("常用俗语", "平安当大赚", "quote", "d20"),
        ) { categoryId ->
            openWithVipAccess(navController, TeochewDataStore.categoryRequiresVip(categoryId)) {
                // The same id under the "dialogue" type opens a dialogue category, so the type
                // string must match the list the id came from.
                navController.navigate(Routes.categoryDetail("dialogue", categoryId))
            }
        }
        HomeFeaturedCategoriesSection(featured) { category ->
            openWithVipAccess(navController, category.requiresVIP) {
                navController.navigate(Routes.categoryDetail("dialogue", category.id))
            }
        }
        HomeQuickLearnSection(quickLearn) { category ->
            openWithVipAccess(navController, category.requiresVIP) {
                navController.navigate(Routes.categoryDetail("dialogue", category.id))
            }
        }
        HomeCreditsFooter()
    }
}

// ====== Top entry cards ======

@Composable
internal fun HomeTopicCardsSection(first: TopicCardData, second: TopicCardData, onOpenCategory: (String) -> Unit) {
    // Both cards use weight(1f), so they split the row width evenly after the 12dp gap.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // Gradients are tied to the card's position, not to its data, so swapping first and second
        // swaps their text but not their colours.
        TopicCard(first, listOf(Color(0xFFEAE6FD), Color(0xFFDEF3FE)), { onOpenCategory(first.categoryId) }, Modifier.weight(1f))
        TopicCard(second, listOf(Color(0xFFFFF2F0), Color(0xFFFFED9F)), { onOpenCategory(second.categoryId) }, Modifier.weight(1f))
    }
}

/**
 * The card is a fixed 120dp tall. clip comes before background and clickable so the gradient and
 * the touch ripple both follow the rounded corners. padding comes after clickable, so the padded
 * edge is still tappable.
 */
@Composable
private fun TopicCard(data: TopicCardData, gradient: List<Color>, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier
            .height(120.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Brush.linearGradient(gradient))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text whatever width the 45dp image leaves, so long titles wrap (up
        // to two lines) instead of pushing the image out.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(data.title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF333333), maxLines = 2)
            Spacer(Modifier.height(4.dp))
            Text(data.subtitle, fontSize = 15.sp, color = Color(0xFF666666), maxLines = 1)
        }
        // If no asset exists under iconName, a semi-transparent quote icon is drawn instead.
        if (AssetImages.has(data.iconName)) {
            AssetImage(data.iconName, Modifier.size(45.dp))
        } else {
            Icon(Icons.Filled.FormatQuote, contentDescription = null, Modifier.size(40.dp), tint = Color.White.copy(alpha = 0.6f))
        }
    }
}

// ====== Featured categories ======

@Composable
fun HomeFeaturedCategoriesSection(categories: List<TeochewCategory>, onOpenCategory: (TeochewCategory) -> Unit) {
    // An empty list draws nothing, not even the section title.
    if (categories.isEmpty()) return
    val pageSize = 12
    // With 12 per page, 20 categories give pages of 12 and 8, while 5 categories give one page and
    // skip the pager.
    val pages = categories.chunked(pageSize)

    Column(verticalArrangement = Arrangement.Top) {
        SectionTitle("分类精选")
        Spacer(Modifier.height(12.dp))
        // The pager and its dots appear only when there is more than one page.
        if (pages.size > 1) {
            val pagerState = rememberPagerState(pageCount = { pages.size })
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) { page ->
                CategoryGridPage(pages[page], onOpenCategory)
            }
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                // Reading pagerState.currentPage here makes the dots recompose as the pager's
                // current page changes. Exactly one dot uses AppColors.primary.
                repeat(pages.size) { i ->
                    val sel = pagerState.currentPage == i
                    Box(
                        Modifier
                            .padding(horizontal = 4.dp)
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(if (sel) AppColors.primary else Color.Gray.copy(alpha = 0.35f)),
                    )
                }
            }
        } else {
            // With one page, the full list is the same as pages[0], so it is passed straight in.
            CategoryGridPage(categories, onOpenCategory)
        }
    }
}

/**
 * Splits a page into rows of four. For example, 10 items give rows of 4, 4 and 2, and the last row
 * gets two weighted spacers so its items keep quarter width and stay left-aligned.
 */
@Composable
private fun CategoryGridPage(categories: List<TeochewCategory>, onOpenCategory: (TeochewCategory) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        categories.chunked(4).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                row.forEach { category ->
                    SimpleCategoryItem(category, { onOpenCategory(category) }, Modifier.weight(1f))
                }
                // Without these spacers, a short row's items would stretch to fill the full width.
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Shows the category image, found by category.id, above its name. The whole column, including the
 * 8dp top padding, is the tap target.
 */
@Composable
private fun SimpleCategoryItem(category: TeochewCategory, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier.clickable(onClick = onClick).padding(top = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A missing image falls back to a 48dp gradient tile with a category icon, so every grid
        // cell keeps the same height above the label.
        if (AssetImages.has(category.id)) {
            AssetImage(category.id, Modifier.size(48.dp))
        } else {
            Box(
                Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Brush.linearGradient(listOf(Color(0xFFE8EAF6), Color(0xFF94A1FC)))),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.Category, null, Modifier.size(28.dp), tint = Color.White) }
        }
        Spacer(Modifier.height(8.dp))
        Text(category.name, fontSize = 14.sp, color = AdaptiveColors.textPrimary, textAlign = TextAlign.Center, maxLines = 2)
    }
}

// ====== Quick learn ======

@Composable
fun HomeQuickLearnSection(categories: List<TeochewCategory>, onOpenCategory: (TeochewCategory) -> Unit) {
    // Like the featured section, an empty list hides the whole section.
    if (categories.isEmpty()) return
    Column(verticalArrangement = Arrangement.Top) {
        SectionTitle("快速学习")
        Spacer(Modifier.height(12.dp))
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // All cards are built in a plain Column rather than a lazy list, so each quick-learn
            // category is composed at once.
            categories.forEach { category ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(130.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { onOpenCategory(category) },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Crop scales the image to fill the full 130dp-tall card, cutting off overflow
                    // instead of leaving bands; without an image a grey box fills the space.
                    if (AssetImages.has(category.id)) {
                        AssetImage(category.id, Modifier.fillMaxSize(), ContentScale.Crop)
                    } else {
                        Box(Modifier.fillMaxSize().background(Color.Gray.copy(alpha = 0.3f)))
                    }
                    // The name is drawn after the background in the Box, so it sits on top. The
                    // shadow keeps white text readable on light images.
                    Text(
                        category.name,
                        Modifier.align(Alignment.TopStart).padding(start = 16.dp, top = 16.dp),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color.White,
                        style = TextStyle(shadow = Shadow(color = Color.Black.copy(alpha = 0.5f), offset = Offset(1f, 1f), blurRadius = 4f)),
                    )
                }
            }
        }
    }
}

// ====== Shared ======

@Composable
fun SectionTitle(title: String) {
    // Shared heading style for the featured and quick-learn sections, using adaptive text colour.
    Text(title, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = AdaptiveColors.textPrimary)
}

@Composable
fun HomeCreditsFooter() {
    // A centred italic credit line that closes both tabs, with extra bottom padding so it clears
    // the bottom of the scroll.
    Text(
        "鸣谢 '小雨' 配音",
        Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 20.dp),
        fontSize = 12.sp,
        color = AdaptiveColors.textSecondary,
        fontStyle = FontStyle.Italic,
        textAlign = TextAlign.Center,
    )
}
