/*
 * Fixed lists of content ids grouped by home section: featured and quick-learn ids for vocabulary
 * ("c" ids) and for dialogue ("d" ids), plus two proverb groups ("p" ids). Each list is built
 * once, when the object is first used.
 */
package com.learn.teochew.feature.home

object HomeCategoryIds {
    // MARK: Featured
    val vocabularyFeatured: List<String> = listOf(
        "c2",
        "c3",
        "c4",
        "c7",
        "c9",
        "c10",
        "c11",
        "c12",
        "c14",
        "c15",
        "c18",
        "c19",
        "c20",
        "c21",
        "c22",
        "c23",
        "c24",
        "c25",
        "c26",
        "c27",
        "c28",
        "c29",
        "c30",
        "c31",
        "c32"
    )

    /**
     * These fifteen ids and the three quick-learn dialogue ids share no entries and together cover
     * d2 through d19.
     */
    val dialogueFeatured: List<String> = listOf(
        "d2",
        "d3",
        "d4",
        "d5",
        "d6",
        "d7",
        "d8",
        "d12",
        "d13",
        "d14",
        "d15",
        "d16",
        "d17",
        "d18",
        "d19"
    )

    // MARK: Quick Learn
    val quickLearnVocabulary: List<String> = listOf("c5", "c8", "c13", "c16", "c17")
    /**
     * The quick-learn vocabulary ids fill the gaps in the featured vocabulary list, so together
     * they cover c2 through c32 with no overlap.
     */
    val quickLearnDialogue: List<String> = listOf("d9", "d10", "d11")

    // MARK: Proverbs
    val classicalProverbs: List<String> = listOf("p1", "p2", "p3")
    /**
     * The two proverb groups split p1 to p6 evenly and share no ids.
     */
    val teochewProverbs: List<String> = listOf("p4", "p5", "p6")
}
