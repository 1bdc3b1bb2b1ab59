/*
 * Holds the fixed reference tables behind the phonetic tabs: eight tone rows, eighteen initials in
 * five place-of-articulation groups, and sixty-one finals in six sections, with each group or
 * section carrying its own accent Color. Every entry names an audio key, and the three tables use
 * separate key families: ph_tone_N, ph_initial_NN and ph_final_NN. Tone and initial keys are
 * written out literally, while final keys are generated by the private helper f from the number n
 * given in each call. Among the initials, only bh, r and gh are flagged contrast = true, and these
 * are the three voiced ones. All tables are top-level read-only vals, built once when the file's
 * facade class is initialized and shared by every reader.
 */
package com.learn.teochew.feature.phonetic

import androidx.compose.ui.graphics.Color

/** 八音调表：调号 / 调名 / 例字 / 例字拼音 / 音频 key。 */
val teochewToneRows: List<ToneRow> = listOf(
    ToneRow("¹", "阴平", "诗", "si¹", "ph_tone_1"),
    ToneRow("²", "阴上", "死", "si²", "ph_tone_2"),
    ToneRow("³", "阴去", "四", "si³", "ph_tone_3"),
    ToneRow("⁴", "阴入", "薛", "sih⁴", "ph_tone_4"),
    ToneRow("⁵", "阳平", "时", "si⁵", "ph_tone_5"),
    ToneRow("⁶", "阳上", "是", "si⁶", "ph_tone_6"),
    ToneRow("⁷", "阳去", "示", "si⁷", "ph_tone_7"),
    ToneRow("⁸", "阳入", "蚀", "sih⁸", "ph_tone_8")
)

/** 18 个声母（含零声母），按发音部位分组。 */
val initialGroups: List<InitialGroup> = listOf(
    InitialGroup(
        name = "双唇音",
        subtitle = "上下唇合拢·闭音",
        accent = Color(0xFFE85D5D),
        items = listOf(
            InitialRow("b", "/p/", "波 bo¹", "不送气清双唇", contrast = false, audio = "ph_initial_01"),
            InitialRow("p", "/pʰ/", "抱 po²", "送气清双唇", contrast = false, audio = "ph_initial_02"),
            InitialRow("bh", "/b/", "无 bho⁵", "浊双唇", contrast = true, audio = "ph_initial_03"),
            InitialRow("m", "/m/", "毛 mo⁵", "双唇鼻音", contrast = false, audio = "ph_initial_04")
        )
    ),
    InitialGroup(
        name = "舌尖音",
        subtitle = "舌尖抵上齿背",
        accent = Color(0xFF4A80D8),
        items = listOf(
            InitialRow("d", "/t/", "刀 do¹", "不送气舌尖", contrast = false, audio = "ph_initial_05"),
            InitialRow("t", "/tʰ/", "妥 to²", "送气舌尖", contrast = false, audio = "ph_initial_06"),
            InitialRow("n", "/n/", "挪 no⁵", "舌尖鼻音", contrast = false, audio = "ph_initial_07"),
            InitialRow("l", "/l/", "罗 lo⁵", "边音", contrast = false, audio = "ph_initial_08")
        )
    ),
    InitialGroup(
        name = "精组·齿龈",
        subtitle = "舌尖近齿龈·擦音",
        accent = Color(0xFF3BA776),
        items = listOf(
            InitialRow("z", "/ts/", "之 ze¹", "精组不送气", contrast = false, audio = "ph_initial_09"),
            InitialRow("c", "/tsʰ/", "此 ce²", "精组送气", contrast = false, audio = "ph_initial_10"),
            InitialRow("s", "/s/", "思 se¹", "清擦音", contrast = false, audio = "ph_initial_11"),
            InitialRow("r", "/dz/", "而 re⁵", "浊齿龈", contrast = true, audio = "ph_initial_12")
        )
    ),
    InitialGroup(
        name = "舌根音",
        subtitle = "舌根后抬·喉后音",
        accent = Color(0xFF8B5CD6),
        items = listOf(
            InitialRow("g", "/k/", "哥 go¹", "不送气舌根", contrast = false, audio = "ph_initial_13"),
            InitialRow("k", "/kʰ/", "戈 ko¹", "送气舌根", contrast = false, audio = "ph_initial_14"),
            InitialRow("gh", "/ɡ/", "鹅 gho⁵", "浊舌根", contrast = true, audio = "ph_initial_15"),
            InitialRow("ng", "/ŋ/", "俄 ngo⁵", "舌根鼻音", contrast = false, audio = "ph_initial_16")
        )
    ),
    InitialGroup(
        name = "喉音·零声母",
        subtitle = "声门发音·无辅音起头",
        accent = Color(0xFF8A8F99),
        items = listOf(
            InitialRow("h", "/h/", "何 ho⁵", "喉擦音", contrast = false, audio = "ph_initial_17"),
            InitialRow("∅", "零声母", "乌 u¹", "直接拼韵母", contrast = false, audio = "ph_initial_18")
        )
    )
)

/** 61 个韵母，分 6 组。 */
val teochewFinalSections: List<FinalSection> = listOf(
    FinalSection(
        groupIndex = 1, name = "单元音韵母", subtitle = "",
        items = listOf(f("i", "衣", n = 1), f("u", "乌", n = 2), f("o", "窝", n = 3), f("ê", "哑", n = 4), f("a", "亚", n = 5), f("e", "余", n = 6)),
        accent = Color(0xFF5F73FC)
    ),
    FinalSection(
        groupIndex = 2, name = "复韵母", subtitle = "12 个",
        items = listOf(f("ia", "呀", n = 7), f("io", "腰", n = 8), f("ua", "娃", n = 9), f("uê", "锅", n = 10), f("ai", "爱", n = 11), f("oi", "鞋", n = 12), f("ui", "威", n = 13), f("ao", "欧", n = 14), f("ou", "乌", n = 15), f("iu", "忧", n = 16), f("uai", "歪", n = 17), f("iou", "夭", n = 18)),
        accent = Color(0xFF8B5CD6)
    ),
    FinalSection(
        groupIndex = 3, name = "鼻化韵母", subtitle = "潮汕标志性韵母，字母 n 写在韵尾 = 鼻化，不读鼻音尾",
        items = listOf(f("in", "丸", n = 19), f("an", "柑", n = 20), f("ian", "营", n = 21), f("uan", "鞍", n = 22), f("ion", "羊", n = 23), f("ên", "楹", n = 24), f("ain", "爱", n = 25), f("oin", "闲", n = 26), f("en", "秧", n = 27), f("uên", "萤", n = 28), f("uain", "县", n = 29), f("oun", "虎ⁿ", n = 30), f("aun", "好", n = 31), f("iun", "幼ⁿ", n = 32)),
        accent = Color(0xFF3BA776)
    ),
    FinalSection(
        groupIndex = 4, name = "鼻尾韵（-m 双唇鼻尾）", subtitle = "",
        items = listOf(f("im", "音", "[im]", n = 33), f("am", "庵", "[am]", n = 34), f("iam", "淹", "[iam]", n = 35), f("uam", "凡", "[uam]", n = 36)),
        accent = Color(0xFFE07A1F)
    ),
    FinalSection(
        groupIndex = 5, name = "鼻尾韵（-ng 软腭鼻尾）", subtitle = "",
        items = listOf(f("ing", "因", "[iŋ]", n = 37), f("ang", "安", "[aŋ]", n = 38), f("iang", "央", "[iaŋ]", n = 39), f("uang", "汪", "[uaŋ]", n = 40), f("êng", "英", "[eŋ]", n = 41), f("ong", "翁", "[oŋ]", n = 42), f("iong", "雍", "[ioŋ]", n = 43), f("ung", "温", "[uŋ]", n = 44)),
        accent = Color(0xFF1F94D1)
    ),
    FinalSection(
        groupIndex = 6, name = "入声塞尾韵母", subtitle = "潮汕 8 声必备，p/k/h 为入声韵尾，短促收音",
        items = listOf(f("ap", "盒", n = 45), f("iap", "", n = 46), f("ip", "", n = 47), f("ak", "恶", n = 48), f("iak", "", n = 49), f("uak", "", n = 50), f("ik", "", n = 51), f("ok", "", n = 52), f("iok", "", n = 53), f("ah", "", n = 54), f("iah", "", n = 55), f("uah", "", n = 56), f("oh", "", n = 57), f("ioh", "", n = 58), f("ih", "", n = 59), f("êh", "", n = 60), f("êk", "", n = 61)),
        accent = Color(0xFFD63847)
    )
)

/**
 * Builds one FinalPill and derives its audio key by zero-padding n to at least two digits, so n =
 * 7 gives ph_final_07 and n = 45 gives ph_final_45. padStart only adds characters and never cuts
 * any, so an n of 100 or more would give three digits. The ipa argument defaults to an empty
 * string and is passed only in the -m and -ng nasal-coda sections. The key depends on n alone, so
 * each call needs a distinct n to get a distinct key. In the tables above, n rises from 1 to 61
 * without gaps and carries on across sections instead of restarting with each groupIndex.
 */
private fun f(symbol: String, example: String, ipa: String = "", n: Int) =
    FinalPill(symbol, example, ipa, "ph_final_" + n.toString().padStart(2, '0'))
