package com.android.inkako

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Shows a page served by the app server, at [relativePath] under [rootUrl] (for example
 * "privacy-policy" or "user-agreement").
 */
@Composable
internal fun ServerAppPageView(
    rootUrl: String,
    relativePath: String,
    modifier: Modifier = Modifier,
) {
    val url = rootUrl.trimEnd('/') + "/" + relativePath.trimStart('/')
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                // Links inside the page stay in this view instead of opening a browser.
                webViewClient = WebViewClient()
            }
        },
        update = { webView ->
            // The requested address is kept in the tag, so a redirect does not trigger a reload.
            if (webView.tag != url) {
                webView.tag = url
                webView.loadUrl(url)
            }
        },
        modifier = modifier,
    )
}
