/*
 * Shows a hosted web page below a settings-style top bar, with a spinner over it while pages load.
 * The WebView is created a moment after first composition and kept in a state holder that the
 * system back handler, the top bar's back action and the disposal step all share. Page start and
 * finish callbacks flip the loading flag that shows or hides the spinner. Back presses go through
 * the WebView's own history first and only then leave the route.
 */
package com.learn.teochew.feature.settings

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import com.learn.teochew.ui.components.DetailTopBar
import com.learn.teochew.ui.theme.AppColors
import com.learn.teochew.ui.theme.settingsBackgroundBrush
import kotlinx.coroutines.delay

private const val CLAIM_MEMBERSHIP_URL =
    "https://wiki.example/membership?from=from_copylink"

@Composable
fun ClaimMembershipScreen(navController: NavHostController) {
    val context = LocalContext.current
    // Starts true so the spinner shows before any WebView exists, and stays true until the first
    // page finishes.
    val isLoading = remember { mutableStateOf(true) }
    val initializeWebView = remember { mutableStateOf(false) }
    // Stays null until the AndroidView factory runs, so a back press before then leaves the screen
    // directly.
    val webView = remember { mutableStateOf<WebView?>(null) }

    // Create the WebView only after a short delay
    LaunchedEffect(Unit) {
        delay(50)
        initializeWebView.value = true
    }

    BackHandler(onBack = {
        goBack(navController, webView)
    })

    // Stops and destroys the WebView when the screen leaves composition, then clears the reference
    // so goBack cannot reach a destroyed instance.
    DisposableEffect(Unit) {
        onDispose {
            webView.value?.stopLoading()
            webView.value?.destroy()
            webView.value = null
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(settingsBackgroundBrush()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        DetailTopBar(
            title = "领取会员",
            onBack = { goBack(navController, webView) },
        )

        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // Until the flag flips after about 50 ms, the box holds only the spinner.
            if (initializeWebView.value) {
                AndroidView(
                    factory = {
                        WebView(context).apply {
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            webViewClient = object : WebViewClient() {
                                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                                    isLoading.value = true
                                }

                                override fun onPageFinished(view: WebView?, url: String?) {
                                    isLoading.value = false
                                }
                            }
                            // Published before loadUrl so back presses during the first load can
                            // already use the WebView's history.
                            webView.value = this
                            loadUrl(CLAIM_MEMBERSHIP_URL)
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            }

            // Declared after the AndroidView inside the Box, so it draws on top of the page,
            // centred.
            if (isLoading.value) {
                CircularProgressIndicator(color = AppColors.primary)
            }
        }
    }
}

// Navigates back inside the WebView if possible, otherwise leaves the screen
private fun goBack(controller: NavHostController, webView: MutableState<WebView?>) {
    // A null WebView makes the safe call yield null, which fails the true check and falls through
    // to leaving the route.
    if (webView.value?.canGoBack() == true) {
        webView.value?.goBack()
    } else {
        // With inclusive set to true, the claimMembership entry itself is popped along with
        // anything above it.
        controller.popBackStack("claimMembership", true)
    }
}
