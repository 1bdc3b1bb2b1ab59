package com.learn.teochew.app

/**
 * 底部 Tab 项数据
 *
 * @param id                  Tab 标识
 * @param icon                未选中时的图标
 * @param selectedIcon        选中时的图标
 * @param title               Tab 标题
 * @param unselectedIconAlpha 未选中时图标的透明度
 */
internal data class TabItem(
    val id: Int,
    val icon: String,
    val selectedIcon: String,
    val title: String,
    val unselectedIconAlpha: Float = 1f
)
