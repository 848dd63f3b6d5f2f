// Stand-in for outside code: CameraX's tracker of the cameras in use (androidx.camera.core.impl).
package androidx.camera.core.impl;

import java.util.HashSet;
import java.util.Set;

/** The cameras being released, under their lock; the deinit completer is told when the last one goes. */
public class CameraRepository {
    public final Object camerasLock = new Object();
    public final Set<CameraInternal> releasingCameras = new HashSet<>();
    public Object deinitFuture;
    public androidx.concurrent.futures.CallbackToFutureAdapter.Completer<Object> deinitCompleter;
}
