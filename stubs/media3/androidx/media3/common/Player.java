/* Stand-in for androidx.media3 (not served by the registries here): only what Vitrine Car calls. */
package androidx.media3.common;

/** The player states, repeat mode and callbacks that the app uses. */
public interface Player {
  int STATE_IDLE = 1;
  int STATE_BUFFERING = 2;
  int STATE_READY = 3;
  int REPEAT_MODE_ONE = 1;

  interface Listener {
    default void onPlaybackStateChanged(int state) { }
    default void onPlayerError(PlaybackException error) { }
  }
}
