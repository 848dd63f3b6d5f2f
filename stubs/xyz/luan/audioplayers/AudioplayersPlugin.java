// Stand-in for outside code: the audio players Flutter plugin (xyz.luan.audioplayers).
package xyz.luan.audioplayers;

import java.util.HashMap;
import java.util.Map;

/** The plugin: its global event handler, and its players by id. */
public class AudioplayersPlugin {
    public EventHandler globalEvents;
    public final Map<String, Object> players = new HashMap<>();
}
