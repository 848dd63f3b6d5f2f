// Stand-in for outside code: AndroidX ProfileInstaller's initializer (androidx.profileinstaller).
package androidx.profileinstaller

class ProfileInstallerInitializer
