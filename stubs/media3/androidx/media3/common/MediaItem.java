/* Stand-in for androidx.media3 (not served by the registries here): only what Vitrine Car calls. */
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
  /**
   * Media3 keeps the uri and MIME type inside localConfiguration; this stub exposes them as
   * fields.
   */
  public final Uri uri;
  public final String mimeType;

  private MediaItem(Uri uri, String mimeType) {
    this.uri = uri;
    this.mimeType = mimeType;
  }

  public static MediaItem fromUri(Uri uri) { return new MediaItem(uri, null); }

  public static final class Builder {
    private Uri uri;
    private String mimeType;

    public Builder setUri(String uri) { this.uri = Uri.parse(uri); return this; }
    public Builder setMimeType(String mimeType) { this.mimeType = mimeType; return this; }
    public MediaItem build() { return new MediaItem(uri, mimeType); }
  }
}
