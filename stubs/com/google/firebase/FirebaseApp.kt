// Stand-in for outside code: Firebase's app (com.google.firebase).
package com.google.firebase

class FirebaseApp(val name: String)
