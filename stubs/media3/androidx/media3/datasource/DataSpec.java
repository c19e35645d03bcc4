/* Stand-in for androidx.media3 (not served by the registries here): only what Vitrine Car calls. */
package androidx.media3.datasource;

import android.net.Uri;

import androidx.media3.common.C;

/** What to read: the whole resource at uri. */
public final class DataSpec {
  public final Uri uri;
  public final long position;
  public final long length;

  public DataSpec(Uri uri) {
    this.uri = uri;
    this.position = 0;
    this.length = C.LENGTH_UNSET;
  }
}
