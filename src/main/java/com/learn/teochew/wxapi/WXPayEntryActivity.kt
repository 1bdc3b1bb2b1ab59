/*
 * Receives the payment result that the WeChat SDK delivers by intent, passes pay responses to
 * WeChatPayManager, then closes itself. Both onCreate and onNewIntent route the intent through the
 * lazily built IWXAPI, which calls back onReq or onResp on this activity. The activity finishes
 * when handleIntent returns false or after any response.
 */
package com.learn.teochew.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.learn.teochew.core.pay.WeChatPayManager
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 接收微信 SDK 回跳的支付结果，交给 WeChatPayManager 处理后关闭页面。
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    companion object {
        private const val TAG = "WeChatPay.Entry"
    }

    /**
     * Lazy, so the API is first built inside onCreate, once the activity is attached and usable as
     * a context.
     */
    private val api: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(this, WeChatPayManager.appId, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!api.handleIntent(intent, this)) {
            Log.e(TAG, "handleIntent(onCreate) returned false, finish")
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent returning the newest intent instead of the launch one.
        setIntent(intent)
        if (!api.handleIntent(intent, this)) {
            Log.e(TAG, "handleIntent(onNewIntent) returned false, finish")
            finish()
        }
    }

    override fun onReq(req: BaseReq?) {
        // 微信主动向 App 发起请求时的回调，无需处理，留空
    }

    override fun onResp(resp: BaseResp?) {
        // Only pay responses reach the manager; a null response or any other type is logged and
        // dropped.
        if (resp != null && resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            /* 微信支付完成后把结果交给 WeChatPayManager 处理 */
            WeChatPayManager.onPayResponse(resp.errCode, resp.errStr)
        } else {
            Log.w(TAG, "onResp ignored: unexpected type=${resp?.type}")
        }
        // Runs in both branches, so the activity never stays open after a callback.
        finish()
    }
}
