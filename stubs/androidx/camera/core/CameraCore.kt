// Stand-in for outside code: CameraX's public exceptions (androidx.camera.core).
package androidx.camera.core

interface CameraControl {
    class OperationCanceledException(message: String) : Exception(message)
}

class CameraUnavailableException(message: String?, cause: Throwable?) : Exception(message, cause)

class CameraInfoUnavailableException(message: String) : Exception(message)
