/*
 * Maps a date field that may arrive as a JSON string, null or an object to a nullable String,
 * keeping the date text unparsed. Serializing writes the string back as is, so an object-shaped
 * input is re-encoded as a plain string.
 */
package com.learn.teochew.core.network

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 将 Parse 端可能返回的日期字符串/对象统一映射为 String。
 *
 * 支持的输入形态：
 * - 纯字符串：'2026-04-01T00:00:00Z'（ISO-like）
 * - 对象容器：
 *   - 主路径：{'$date': 'iso',...}（兼容 Parse 原始 $date 结构）
 *   - 兜底路径：{'iso': '...', '__type': 'Date'}
 */
internal object FlexibleDateStringSerializer : KSerializer<String?> {
    /**
     * Nullable string descriptor lets this serializer back String? properties, with null allowed
     * in both directions.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("FlexibleDateString", PrimitiveKind.STRING).nullable

    override fun serialize(encoder: Encoder, value: String?) {
        if (value == null) {
            encoder.encodeNull()
        } else {
            encoder.encodeString(value)
        }
    }

    override fun deserialize(decoder: Decoder): String? {
        // 非 JSON 解码器时降级为直接读取字符串。
        val jsonDecoder = decoder as? JsonDecoder ?: return decoder.decodeString()

        val element = jsonDecoder.decodeJsonElement()
        // JsonNull is itself a JsonPrimitive, so this early return keeps it out of the content
        // check below.
        if (element is JsonNull) return null
        // Numbers and booleans also land here and come back as raw text, e.g. 1700000000 becomes
        // "1700000000".
        if (element is JsonPrimitive) {
            // 空字符串或 'null' 按 null 处理。
            val content = element.content
            return if (content.isBlank() || content == "null") null else content
        }

        if (element is JsonObject) {
            // 主路径：Parse 原始 {'$date': 'iso'}，缺失时取 'iso'
            val dateElement = element["\$date"] ?: element["iso"]
            // A key holding an object or array, or neither key being present, yields null.
            return (dateElement as? JsonPrimitive)?.content
        }

        // Only JSON arrays reach this point.
        return null
    }
}
