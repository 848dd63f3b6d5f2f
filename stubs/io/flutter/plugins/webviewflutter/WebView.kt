// Stand-in for outside code: the Flutter WebView plugin (io.flutter.plugins.webviewflutter).
package io.flutter.plugins.webviewflutter

import android.webkit.WebResourceRequest
import android.webkit.WebView

/** A JavaScript channel: its messages go to [onMessage]. */
class JavaScriptChannel(private val onMessage: (String?) -> Unit) {
    companion object {
        @JvmStatic fun a(channel: JavaScriptChannel, message: String?) = channel.onMessage(message)
    }
}

class WebViewClientProxyApi {
    /** A WebView client that tells [onRequest] of each request. */
    class WebViewClientCompatImpl(private val onRequest: (WebView, WebResourceRequest) -> Unit) {
        companion object {
            @JvmStatic fun o(client: WebViewClientCompatImpl, view: WebView, request: WebResourceRequest) = client.onRequest(view, request)
        }
    }

    /** A WebView client that tells [onRequest] of each request. */
    class WebViewClientImpl(private val onRequest: (WebView, WebResourceRequest) -> Unit) {
        companion object {
            @JvmStatic fun i(client: WebViewClientImpl, view: WebView, request: WebResourceRequest) = client.onRequest(view, request)
        }
    }
}
