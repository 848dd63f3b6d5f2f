// Stand-in for outside code: Firebase's auth token result (com.google.firebase.internal).
package com.google.firebase.internal

class InternalTokenResult(val token: String?)
