/*
 * Runs once when the process starts. It first initializes each data and audio manager with the
 * application context, then loads the word data. It starts Koin only when no global Koin context
 * exists yet. Finally it initializes privacy consent, and only if consent was already given does
 * it set up the network-dependent components. Those components are reached only through
 * initAfterPrivacyConsent, which a volatile flag and a lock keep to a single run.
 */
package com.learn.teochew

import android.app.Application
import android.content.Context
import com.learn.teochew.core.audio.AudioManager
import com.learn.teochew.core.data.AppSettingsManager
import com.learn.teochew.core.data.AudioSettingsManager
import com.learn.teochew.core.data.FavoritesManager
import com.learn.teochew.core.data.SearchHistoryManager
import com.learn.teochew.core.data.SubscriptionManager
import com.learn.teochew.core.data.TeochewDataStore
import com.learn.teochew.core.data.UserManager
import com.learn.teochew.core.network.NetworkStatusMonitor
import com.learn.teochew.core.pay.PendingWechatPaymentStore
import com.learn.teochew.core.pay.WeChatPayManager
import com.learn.teochew.core.privacy.PrivacyConsentManager
import com.learn.teochew.core.update.UpdateChecker
import com.learn.teochew.feature.subscription.redeemModule
import com.learn.teochew.ui.components.AssetImages
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin

class TeochewApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        AssetImages.init(this)

        // 初始化数据管理器
        AppSettingsManager.init(this)
        AudioSettingsManager.init(this)
        FavoritesManager.init(this)
        SearchHistoryManager.init(this)
        UserManager.init(this)
        SubscriptionManager.init(this)
        PendingWechatPaymentStore.init(this)
        UpdateChecker.init(this)
        AudioManager.init(this)

        // 加载词库数据
        TeochewDataStore.load(this)

        // Koin 只提供兑换弹窗的 RedeemViewModel；一个进程只启动一次
        if (GlobalContext.getOrNull() == null) startKoin { modules(redeemModule) }

        // 初始化隐私策略
        PrivacyConsentManager.init(this)
        // 用户已同意隐私政策时才初始化网络相关组件
        if (PrivacyConsentManager.isAgreed()) {
            // Without prior consent this is skipped, and the network components stay uninitialized
            // until initAfterPrivacyConsent is called again.
            initAfterPrivacyConsent(this)
        }
    }

    companion object {
        /**
         * Volatile so that the unlocked fast-path read in initAfterPrivacyConsent sees a write
         * made inside the lock by another thread.
         */
        @Volatile
        private var networkReady = false

        val isNetworkReady: Boolean
            get() = networkReady

        /**
         * Any Context may be passed; only its application context reaches the components. Repeated
         * calls return at once once the flag is set.
         */
        fun initAfterPrivacyConsent(context: Context) {
            if (networkReady) return
            synchronized(this) {
                // Second check under the lock: a thread that waited here finds the flag already
                // set and skips initializing again.
                if (!networkReady) {
                    // 网络相关组件需在用户同意隐私政策后初始化
                    NetworkStatusMonitor.init(context.applicationContext)
                    WeChatPayManager.init(context.applicationContext)
                    // Set only after both inits return; if either throws, the flag stays false and
                    // a later call retries.
                    networkReady = true
                }
            }
        }
    }
}
