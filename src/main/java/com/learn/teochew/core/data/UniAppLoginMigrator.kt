/*
 * Reads a login left behind by the uni-app, either from its SQLite DCStorage tables or from a
 * legacy SharedPreferences file, and turns it into a UserInfo. migrateIfNeeded is the entry point.
 * It first checks the caller's native prefs and a done flag, then reads the userInfo and
 * isLoggedIn keys through readUniValue, with the database first and the legacy prefs as fallback.
 * It decodes those keys with parseUserInfo and isLoggedInValue, which both strip uni's JSON
 * wrapping through unwrapUniStoragePayload. The done flag is set on success or when both keys are
 * absent and left unset otherwise, so the next call retries. The restored user is only returned;
 * persisting it is left to the caller.
 */
package com.learn.teochew.core.data

import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.learn.teochew.core.network.CloudFunctionClient
import com.learn.teochew.core.network.UserInfo
import kotlin.io.use
import kotlin.math.abs
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/**
 * 一次性迁移：DCloud uni-app 本地存储中的登录态 → 原生 SharedPreferences（teochew_prefs）。
 */
object UniAppLoginMigrator {
    private const val TAG = "UniLoginMigrate"

    const val UNI_APP_ID = "__UNI__8589DC0"
    private const val DB_NAME = "DCStorage"
    private const val UNI_KEY_USER_INFO = "userInfo"
    private const val UNI_KEY_IS_LOGGED_IN = "isLoggedIn"
    private const val NATIVE_KEY_USER_INFO = "user_info"
    private const val NATIVE_KEY_IS_LOGGED_IN = "is_logged_in"
    private const val KEY_MIGRATED = "uni_login_migrated_v2"

    /**
     * Returns the restored user only on a successful uni read. Returns null when native state
     * already holds a login, after a finished migration, when nothing is found, and on any failure.
     */
    fun migrateIfNeeded(context: Context, prefs: SharedPreferences): UserInfo? {
        val nativeJson = prefs.getString(NATIVE_KEY_USER_INFO, null)
        val nativeFlag = prefs.getBoolean(NATIVE_KEY_IS_LOGGED_IN, false)

        // A native login counts only when the flag is true and the JSON is non-empty. The done
        // flag is still recorded here, so a later logout never pulls the old uni login back in.
        if (nativeFlag && !nativeJson.isNullOrEmpty()) {
            Log.i(TAG, "skip: native already logged in")
            markMigrated(prefs)
            return null
        }

        // Once the flag is set the uni store is not read again, so a native logout sticks.
        if (prefs.getBoolean(KEY_MIGRATED, false)) {
            Log.i(TAG, "skip: already migrated")
            return null
        }

        return try {
            val dbFile = context.getDatabasePath(DB_NAME)
            Log.i(
                TAG,
                "start: dbExists=${dbFile.exists()} path=${dbFile.absolutePath} expectedTable=${storageTableName()}",
            )

            val userInfoStr = readUniValue(context, UNI_KEY_USER_INFO)
            val isLoggedInStr = readUniValue(context, UNI_KEY_IS_LOGGED_IN)
            Log.i(
                TAG,
                "read: userInfoLen=${userInfoStr?.length ?: -1} isLoggedInRaw=${isLoggedInStr?.take(32)}",
            )

            val user = parseUserInfo(userInfoStr)
            val isLoggedInOk = isLoggedInValue(isLoggedInStr)

            // A missing isLoggedIn key is tolerated, but a present one must read as true. For
            // example, a valid user with isLoggedIn "false" falls through to the retry branch.
            if (user != null && user.userId.isNotBlank() && (isLoggedInOk || isLoggedInStr == null)) {
                markMigrated(prefs)
                Log.i(TAG, "success: userId=${user.userId}")
                user
            } else if (userInfoStr == null && isLoggedInStr == null) {
                Log.i(TAG, "no uni login keys in storage; mark done")
                markMigrated(prefs)
                null
            } else {
                Log.w(TAG, "uni login keys present but not restorable (userId=${user?.userId} loggedInFlag=$isLoggedInOk); will retry")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "migrate failed; will retry next launch", e)
            null
        }
    }

    /**
     * Returns null for a blank input, for a payload that is not an object after unwrapping, or
     * when decoding fails; the failure is logged rather than thrown.
     */
    fun parseUserInfo(raw: String?): UserInfo? {
        if (raw.isNullOrBlank()) return null
        val element = unwrapUniStoragePayload(raw.trim()) ?: return null
        val jsonObject = element as? JsonObject ?: return null
        return runCatching {
            CloudFunctionClient.json.decodeFromJsonElement(UserInfo.serializer(), jsonObject)
        }.onFailure { Log.w(TAG, "parseUserInfo failed: ${it.message}") }.getOrNull()
    }

    fun isLoggedInValue(raw: String?): Boolean {
        if (raw.isNullOrBlank()) return false
        val element = unwrapUniStoragePayload(raw.trim()) ?: return false
        val primitive = element as? JsonPrimitive ?: return false
        // Accepts a JSON boolean true, or any primitive whose trimmed content is "true" or "1" in
        // any case. For example, the number 1 and the string "\"1\"" both give content "1", so
        // both return true.
        return primitive.booleanOrNull == true ||
            primitive.contentOrNull?.trim()?.lowercase() in setOf("true", "1")
    }

    /** uni.getStorageSync 多次 JSON.stringify，可能包两层转义 */
    internal fun unwrapUniStoragePayload(raw: String): JsonElement? {
        // Text that is not valid JSON becomes a plain string primitive with any surrounding quotes
        // removed, so abc yields the primitive "abc" instead of failing.
        val parsed = runCatching { CloudFunctionClient.json.parseToJsonElement(raw) }
            .getOrElse { return JsonPrimitive(raw.trim().trim('"')) }
        val current = unwrapOnce(parsed)

        // A string whose content starts with "{" is JSON that was stringified a second time, so it
        // is parsed and unwrapped once more. Only this one extra level is tried, and a parse
        // failure keeps the singly unwrapped value.
        val content = (current as? JsonPrimitive)?.contentOrNull
        if (content != null && content.startsWith("{")) {
            return runCatching {
                unwrapOnce(CloudFunctionClient.json.parseToJsonElement(content))
            }.getOrDefault(current)
        }
        return current
    }

    /** 剥掉 uni storage 的 {type,data} 包装 */
    private fun unwrapOnce(element: JsonElement): JsonElement {
        // Only an object that has both type and data keys is treated as a wrapper. Any other
        // object, such as a plain user object, passes through unchanged.
        if (element !is JsonObject || !element.containsKey("type") || !element.containsKey("data")) {
            return element
        }
        return element["data"] ?: element
    }

    /**
     * Gives the compact JSON text of an unwrapped object payload, or null when the payload is not
     * an object.
     */
    internal fun unwrapStorageJson(raw: String): String? =
        (unwrapUniStoragePayload(raw) as? JsonObject)?.toString()

    private fun markMigrated(prefs: SharedPreferences) {
        prefs.edit().putBoolean(KEY_MIGRATED, true).apply()
    }

    /**
     * The legacy prefs are consulted only when the database yields no value. Database exceptions
     * propagate to the catch in migrateIfNeeded, which turns them into a retry.
     */
    private fun readUniValue(context: Context, key: String): String? =
        readFromDcStorage(context, key) ?: readFromLegacySharedPreferences(context, key)

    /** DCloud storage 表名：DC_{hash}_storage */
    fun storageTableName(appId: String = UNI_APP_ID): String =
        "DC_${abs(appId.hashCode())}_storage"

    private fun readFromDcStorage(context: Context, key: String): String? {
        val dbFile = context.getDatabasePath(DB_NAME)
        // The existence check avoids creating a database file; a missing database simply means no
        // value.
        if (!dbFile.exists()) return null

        // The database is opened read-only, and use closes it even on the early return inside the
        // loop.
        SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            val tables = mutableListOf<String>()
            db.rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'DC_%_storage'",
                null,
            ).use { cursor ->
                while (cursor.moveToNext()) tables.add(cursor.getString(0))
            }
            // default_wx_storage does not fit the DC_%_storage pattern, so it is added by exact
            // name when it exists.
            db.rawQuery(
                "SELECT 1 FROM sqlite_master WHERE type='table' AND name=? LIMIT 1",
                arrayOf("default_wx_storage"),
            ).use { cursor ->
                if (cursor.moveToFirst()) tables.add("default_wx_storage")
            }

            Log.i(TAG, "dc tables=$tables")

            val expectedTable = storageTableName()
            // The table named from the app id hash is searched first, followed by the other tables
            // in the order the query returned them.
            val orderedTables = buildList {
                if (tables.contains(expectedTable)) add(expectedTable)
                tables.filterTo(this) { it != expectedTable }
            }

            // This pass only logs every key in each table and does not change the result.
            for (table in orderedTables) {
                val keys = mutableListOf<String>()
                db.query(table, arrayOf("key"), null, null, null, null, null).use { cursor ->
                    while (cursor.moveToNext()) keys.add(cursor.getString(0))
                }
                Log.i(TAG, "table=$table keys=$keys")
            }

            // The first table that has a non-null value for the key wins. A row whose value is
            // null lets the search continue to the next table.
            for (table in orderedTables) {
                val value = db.query(
                    table,
                    arrayOf("value"),
                    "key=?",
                    arrayOf(key),
                    null,
                    null,
                    null,
                ).use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }
                if (value != null) {
                    Log.i(TAG, "hit key=$key in table=$table len=${value.length}")
                    return value
                }
            }
            return null
        }
    }

    /** 兼容旧版 uni-app 的 SharedPreferences 存储 */
    private fun readFromLegacySharedPreferences(context: Context, key: String): String? {
        // The legacy file name is the app id followed by "_storages".
        val sp = context.getSharedPreferences("${UNI_APP_ID}_storages", Context.MODE_PRIVATE)
        return sp.getString(key, null)?.also {
            Log.i(TAG, "hit key=$key in legacy SP ${UNI_APP_ID}_storages")
        }
    }
}
