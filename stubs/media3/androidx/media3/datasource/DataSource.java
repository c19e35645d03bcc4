/* Stand-in for androidx.media3 (not served by the registries here): only what Vitrine Car calls. */
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public interface DataSource {
  long open(DataSpec dataSpec) throws IOException;

  int read(byte[] buffer, int offset, int length) throws IOException;

  Uri getUri();

  default Map<String, List<String>> getResponseHeaders() { return Collections.emptyMap(); }

  void close() throws IOException;

  interface Factory {
    DataSource createDataSource();
  }
}
