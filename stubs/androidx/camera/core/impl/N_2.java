// Stand-in for outside code: CameraX's tracker of the cameras in use (androidx.camera.core.impl).
package androidx.camera.core.impl;

import java.util.HashSet;
import java.util.Set;

/** The cameras in use, under lock a; the completer e is told when the last one goes. */
public class N_2 {
    public final Object a = new Object();
    public final Set<H_2> c = new HashSet<>();
    public Object d;
    public androidx.concurrent.futures.k_2<Object> e;
}
