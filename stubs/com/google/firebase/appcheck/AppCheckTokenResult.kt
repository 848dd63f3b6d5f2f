// Stand-in for outside code: Firebase App Check's token result (com.google.firebase.appcheck).
package com.google.firebase.appcheck

class AppCheckTokenResult(val token: String)
