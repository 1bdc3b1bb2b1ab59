/*
 * Holds the fixed list of supported accents, each with an id, display label, audio file prefix,
 * folder name and VIP flag. It resolves ids to entries, and an unknown id falls back to the first
 * entry, so lookups never fail.
 */
package com.learn.teochew.core.audio

/**
 * 口音配置对象，管理所有支持的口音及其音频文件前缀映射
 */
object AccentConfiguration {
    /**
     * Order matters: the first entry is the default and the only one with an empty filePrefix.
     * Only the first two entries are free; every later one requires VIP.
     */
    val all: List<Accent> = listOf(
        Accent(id = "huilai", displayName = "惠来", filePrefix = "", folderName = "jyHuilai", requiresVIP = false),
        Accent(id = "shantou", displayName = "汕头", filePrefix = "st_jinping_", folderName = "stJinping", requiresVIP = false),
        Accent(id = "haojiang", displayName = "濠江", filePrefix = "st_hj_", folderName = "stHaojiang", requiresVIP = true),
        Accent(id = "chaonan", displayName = "潮南", filePrefix = "st_cn_", folderName = "stChaoNan", requiresVIP = true),
        Accent(id = "chaozhou", displayName = "潮州", filePrefix = "cz_chaoan_", folderName = "czChaoan", requiresVIP = true),
        Accent(id = "raoping", displayName = "饶平", filePrefix = "cz_raoping_", folderName = "czRaoping", requiresVIP = true),
        Accent(id = "shanwei", displayName = "汕尾", filePrefix = "sw_lufeng_", folderName = "shanwei", requiresVIP = true),
        Accent(id = "shanweijiazi", displayName = "甲子", filePrefix = "sw_jz_", folderName = "swJiazhi", requiresVIP = true),
        Accent(id = "jieyang", displayName = "揭阳", filePrefix = "jy_rongcheng_", folderName = "jieyang", requiresVIP = true),
        Accent(id = "puning", displayName = "普宁", filePrefix = "jy_puning_", folderName = "jyPuning", requiresVIP = true),
        Accent(id = "chaoyang", displayName = "潮阳", filePrefix = "st_cy_", folderName = "stChaoyang", requiresVIP = true)
    )

    val default: Accent = all[0]

    /**
     * Linear search by id, e.g. accent("xyz") yields the huilai entry.
     */
    fun accent(id: String): Accent = all.find { it.id == id } ?: default

    /**
     * Appends 口音 to the display name, e.g. "shantou" gives "汕头口音" and an unknown id gives "惠来口音".
     */
    fun accentLabel(id: String): String {
        return "${accent(id).displayName}口音"
    }

    /**
     * A data class, so equality compares all five fields, not only id.
     */
    data class Accent(
        val id: String,
        val displayName: String,
        val filePrefix: String,
        val folderName: String,
        val requiresVIP: Boolean
    )
}
