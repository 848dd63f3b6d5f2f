// Stand-in for outside code: Firebase Realtime Database's token provider (com.google.firebase.database.core).
package com.google.firebase.database.core

interface TokenProvider {
    fun interface TokenChangeListener {
        fun onTokenChange(token: String?)
    }
}
