package com.learn.teochew.core.model

import kotlinx.serialization.Serializable

//通用类，字母和音标的通用数据格式
@Serializable
data class TeochewLetter(
    val id: Int,
    val type: String = "letter",
    val title: String,
    val subtitle: String = "",
    val note: String = "",
    val content: String = "",
    val originalImage: String = "",
)
