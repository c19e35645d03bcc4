/* Stand-in for androidx.media3 (not served by the registries here): only what Vitrine Car calls. */
package androidx.media3.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.source.MediaSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A player that is no renderer: prepare() reads the item through its data source to the end (for
 * an HLS playlist, then its first segment through the same factory) on a loader thread, and
 * reports READY or the failure to the listeners on the main looper. Nothing is decoded or drawn.
 */
public final class ExoPlayer implements Player {
  /**
   * Results always go to the main looper, while Media3 uses the looper of the thread that built
   * the player and falls back to main.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService loader = Executors.newSingleThreadExecutor();
  private final List<Listener> listeners = new CopyOnWriteArrayList<>();
  private TrackSelectionParameters trackSelectionParameters = new TrackSelectionParameters(Collections.emptySet());
  private MediaSource source;
  private int state = STATE_IDLE;
  private boolean playWhenReady;
  private int generation;

  public static final class Builder {
    public Builder(Context context) { }
    /** Buffering sizes don't matter to a player that reads each item once. */
    public Builder setLoadControl(DefaultLoadControl loadControl) { return this; }
    public ExoPlayer build() { return new ExoPlayer(); }
  }

  // Nothing is decoded or heard, so audio attributes, volume and repeat mode change nothing here.
  public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) { }
  public void setVolume(float volume) { }
  public void setRepeatMode(int repeatMode) { }
  public TrackSelectionParameters getTrackSelectionParameters() { return trackSelectionParameters; }
  public void setTrackSelectionParameters(TrackSelectionParameters parameters) { trackSelectionParameters = parameters; }
  public void addListener(Listener listener) { listeners.add(listener); }

  /**
   * In Media3, a prepared player keeps going and loads the new source. This stub drops back to
   * STATE_IDLE, so prepare() must be called again.
   */
  public void setMediaSource(MediaSource source) { stop(); this.source = source; }
  public void setMediaItem(MediaItem item) { setMediaSource(new MediaSource(item, FileSource::new)); }

  public void prepare() {
    // With no source this stub stays in STATE_IDLE, while Media3 moves to STATE_ENDED.
    if (source == null || state != STATE_IDLE) return;
    MediaSource loading = source;
    int current = ++generation;
    setState(STATE_BUFFERING);
    loader.execute(() -> {
      try {
        String body = readToEnd(loading.dataSourceFactory, loading.mediaItem.uri);
        if ("application/x-mpegURL".equals(loading.mediaItem.mimeType) || body.startsWith("#EXTM3U")) {
          for (String line : body.split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            readToEnd(loading.dataSourceFactory, Uri.parse(java.net.URI.create(loading.mediaItem.uri.toString()).resolve(line).toString()));
            break;
          }
        }
        main.post(() -> { if (current == generation) setState(STATE_READY); });
      } catch (IOException | RuntimeException e) {
        main.post(() -> {
          if (current != generation) return;
          setState(STATE_IDLE);
          PlaybackException error = new PlaybackException(e.getMessage(), e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
          for (Listener listener : listeners) listener.onPlayerError(error);
        });
      }
    });
  }

  private static String readToEnd(DataSource.Factory factory, Uri uri) throws IOException {
    DataSource source = factory.createDataSource();
    try {
      source.open(new DataSpec(uri));
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      byte[] buffer = new byte[16384];
      int read;
      while ((read = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) out.write(buffer, 0, read);
      return out.toString(StandardCharsets.UTF_8.name());
    } finally {
      source.close();
    }
  }

  /** Runs on the main thread (loader results are posted there first), so listeners hear it at once. */
  private void setState(int next) {
    if (state == next) return;
    state = next;
    for (Listener listener : listeners) listener.onPlaybackStateChanged(next);
  }

  public void play() { playWhenReady = true; }
  public void pause() { playWhenReady = false; }
  public boolean isPlaying() { return playWhenReady && state == STATE_READY; }

  public void stop() {
    generation++;
    setState(STATE_IDLE);
  }

  public void clearMediaItems() { stop(); source = null; }

  public void release() {
    stop();
    listeners.clear();
    loader.shutdownNow();
  }

  /** Reads a local file, the way the app's cached ads are played. */
  private static final class FileSource implements DataSource {
    private InputStream input;
    private Uri uri;

    @Override public long open(DataSpec dataSpec) throws IOException {
      uri = dataSpec.uri;
      input = new FileInputStream(uri.getPath());
      return C.LENGTH_UNSET;
    }
    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
      int read = input.read(buffer, offset, length);
      return read < 0 ? C.RESULT_END_OF_INPUT : read;
    }
    @Override public Uri getUri() { return uri; }
    @Override public void close() throws IOException { if (input != null) input.close(); }
  }
}
