/* Stand-in for androidx.media3 (not served by the registries here): only what Vitrine Car calls. */
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;

public final class DefaultMediaSourceFactory {
  private final DataSource.Factory dataSourceFactory;

  public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) { this.dataSourceFactory = dataSourceFactory; }

  /**
   * Only wraps the item, where Media3 picks a source type from its URI.
   */
  public MediaSource createMediaSource(MediaItem item) { return new MediaSource(item, dataSourceFactory); }
}
