// Stand-in for outside code: Firebase Realtime Database's Android token providers (com.google.firebase.database.android).
package com.google.firebase.database.android

import com.google.firebase.appcheck.AppCheckTokenResult
import com.google.firebase.database.core.TokenProvider
import com.google.firebase.internal.InternalTokenResult

object AndroidAppCheckTokenProvider {
    @JvmStatic fun f(listener: TokenProvider.TokenChangeListener, result: AppCheckTokenResult) = listener.onTokenChange(result.token)
}

object AndroidAuthTokenProvider {
    @JvmStatic fun c(listener: TokenProvider.TokenChangeListener, result: InternalTokenResult) = listener.onTokenChange(result.token)
}
