// Stand-in for outside code: the audio players Flutter plugin (xyz.luan.audioplayers).
package xyz.luan.audioplayers;

import java.util.HashMap;
import java.util.Map;

/** The plugin: e the global event handler, j the players by id. */
public class g_2 {
    public EventHandler e;
    public final Map<String, Object> j = new HashMap<>();
}
