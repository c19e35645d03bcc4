/* Stand-in for androidx.media3 (not served by the registries here): only what Vitrine Car calls. */
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;

/** A media item together with the factory whose data sources read it. */
public final class MediaSource {
  /**
   * Public fields on a final class, where Media3's MediaSource is an interface.
   */
  public final MediaItem mediaItem;
  public final DataSource.Factory dataSourceFactory;

  public MediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory) {
    this.mediaItem = mediaItem;
    this.dataSourceFactory = dataSourceFactory;
  }
}
