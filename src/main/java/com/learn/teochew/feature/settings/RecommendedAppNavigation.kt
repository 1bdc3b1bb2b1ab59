/*
 * Opens a recommended app's listing. recommendedAppDestination picks a Xiaomi market deep link on
 * Xiaomi or Redmi devices and the website otherwise. openRecommendedApp turns that destination
 * into a view intent and starts it, and if it fails, shows a toast whose wording depends on the
 * destination.
 */
package com.learn.teochew.feature.settings

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.learn.teochew.ui.components.ToastManager

fun recommendedAppDestination(app: RecommendedApp, brand: String, manufacturer: String): RecommendedAppDestination {
    // Both values are trimmed and compared ignoring case, so brand "Redmi" with manufacturer
    // "Xiaomi " matches.
    val deviceIsXiaomi = listOf(brand, manufacturer).any {
        val value = it.trim()
        value.equals("xiaomi", ignoreCase = true) || value.equals("redmi", ignoreCase = true)
    }
    return if (deviceIsXiaomi) {
        RecommendedAppDestination("market://details?id=${app.packageName}", "com.xiaomi.market")
    } else {
        RecommendedAppDestination(app.websiteUrl, null)
    }
}

fun openRecommendedApp(context: Context, app: RecommendedApp) {
    val destination = recommendedAppDestination(app, Build.BRAND, Build.MANUFACTURER)
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(destination.uri)).apply {
        // Only the store link is pinned to the market package; website URLs go to any handler.
        destination.storePackage?.let {
            setPackage(it)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // NEW_TASK lets this start from a context that is not an Activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        showRecommendationUnavailable(destination)
    } catch (e: SecurityException) {
        showRecommendationUnavailable(destination)
    }
}

private fun showRecommendationUnavailable(destination: RecommendedAppDestination) {
    ToastManager.showToast(
        if (destination.storePackage != null) {
            "无法打开小米应用商店，请确认应用商店已启用"
        } else {
            "无法打开官网，请检查浏览器是否可用"
        }
    )
}
