package com.learn.teochew.core.model

/**
 * 儿歌课程配置
 * 定义哪些分类是儿歌课程
 */
object NurseryRhymeConfig {
    
    /**
     * 儿歌课程的分类 ID 列表
     */
    val categoryIds = setOf("s21", "s22", "s23", "s24", "s25", "s26", "s27")
    
    /**
     * 判断分类 ID 是否属于儿歌课程
     * @param categoryId 分类 ID
     * @return true 如果是儿歌课程，false 否则
     */
    fun isNurseryRhyme(categoryId: String): Boolean {
        // Exact, case-sensitive set lookup; any unlisted ID, including an empty string, returns
        // false.
        return categoryId in categoryIds
    }
}
