/*
 * Launches WeChat Pay from a process-wide singleton and relays payment results to collectors. init
 * stores the application context. The IWXAPI handle is then created lazily and registered on first
 * use by availability(), which pay() calls before building a PayReq from server-issued parameters.
 * Results reach callbacks only through onPayResponse, as a hot flow without replay.
 */
package com.learn.teochew.core.pay

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import com.learn.teochew.core.network.WechatAppPayParams
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 微信支付的客户端入口。
 *
 * 用本地的 [appId] 初始化 [IWXAPI]，拉起微信支付，并把微信 SDK 的回调转发到 [callbacks]。
 */
@SuppressLint("StaticFieldLeak")
object WeChatPayManager {

    private const val TAG = "WeChatPay"

    /** 在微信开放平台注册的 AppID。 */
    val appId: String
        get() = "wxPLACEHOLDER00000"

    @SuppressLint("StaticFieldLeak")
    private var applicationContext: Context? = null

    /**
     * Created once by ensureApi and reused afterwards; it stays null until init has run and
     * isConfigured passes.
     */
    private var api: IWXAPI? = null

    /**
     * With no replay and one extra slot, a result emitted while nobody collects is lost, and
     * tryEmit fails only while that slot is still held for a slow collector.
     */
    private val _callbacks = MutableSharedFlow<WeChatPayCallback>(
        replay = 0,
        extraBufferCapacity = 1,
    )

    val callbacks: SharedFlow<WeChatPayCallback> = _callbacks.asSharedFlow()

    fun init(context: Context) {
        // Keeps only the application context, so the singleton never holds an Activity; until this
        // runs, ensureApi returns null and availability reports NOT_CONFIGURED.
        applicationContext = context.applicationContext
    }

    private fun ensureApi(): IWXAPI? {
        if (!isConfigured()) return null
        api?.let { return it }
        val ctx = applicationContext ?: return null
        val created = WXAPIFactory.createWXAPI(ctx, appId, true)
        // Registration happens only once, because later calls return the cached handle.
        created.registerApp(appId)
        api = created
        return created
    }

    /** 把微信 SDK 的支付结果转发到 [callbacks]。 */
    fun onPayResponse(errCode: Int, errStr: String?) {
        // The emit does not suspend, so the SDK callback thread never blocks; a false return is
        // ignored and that result is dropped.
        _callbacks.tryEmit(WeChatPayCallback(errCode = errCode, errStr = errStr))
    }

    fun isConfigured(): Boolean {
        return appId.matches(Regex("^wx[A-Za-z0-9]{16}$")) &&
            !appId.contains("test", ignoreCase = true) &&
            !appId.contains("replace", ignoreCase = true)
    }

    fun availability(): WeChatAvailability {
        val iwxapi = ensureApi() ?: return WeChatAvailability.NOT_CONFIGURED
        if (!iwxapi.isWXAppInstalled) return WeChatAvailability.NOT_INSTALLED
        // 微信客户端支持支付所需的最低 API 版本
        if (iwxapi.wxAppSupportAPI < 570425345) {
            return WeChatAvailability.UNSUPPORTED_VERSION
        }
        return WeChatAvailability.AVAILABLE
    }

    /**
     * 拉起微信支付。
     *
     * @param params 后端返回的预支付参数。其中的 appId 必须与本地的 [appId] 一致，
     *   否则直接放弃。
     * @return 是否成功发起拉起微信。true 不代表支付成功。
     */
    fun pay(params: WechatAppPayParams): Boolean {
        // This must come first, because it also creates the IWXAPI handle that sendReq uses below.
        val currentAvailability = availability()
        if (params.appId != appId) {
            Log.e(TAG, "pay() aborted: appId mismatch server=${params.appId} local=$appId")
            return false
        }
        if (currentAvailability != WeChatAvailability.AVAILABLE) {
            Log.e(TAG, "pay() aborted: availability=$currentAvailability")
            return false
        }

        val request = PayReq().apply {
            appId = params.appId
            partnerId = params.partnerId
            prepayId = params.prepayId
            packageValue = params.packageValue
            nonceStr = params.nonceStr
            timeStamp = params.timeStamp
            sign = params.sign
        }

        if (!request.checkArgs()) {
            Log.e(TAG, "pay() aborted: PayReq.checkArgs() failed")
            return false
        }

        // Reads the field set during availability(); a null api yields false instead of throwing.
        val sent = api?.sendReq(request) == true
        if (!sent) {
            Log.e(TAG, "pay() aborted: IWXAPI.sendReq returned false")
        }
        return sent
    }
}
