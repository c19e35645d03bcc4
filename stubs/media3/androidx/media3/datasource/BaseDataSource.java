/* Stand-in for androidx.media3 (not served by the registries here): only what Vitrine Car calls. */
package androidx.media3.datasource;

/**
 * Base of the app's data sources. The real class tells transfer listeners about each step of a
 * transfer; nothing registers a listener here, so there is no one to tell.
 */
public abstract class BaseDataSource implements DataSource {
  protected BaseDataSource(boolean isNetwork) { }

  protected final void transferInitializing(DataSpec dataSpec) { }

  protected final void transferStarted(DataSpec dataSpec) { }

  protected final void bytesTransferred(int bytes) { }

  protected final void transferEnded() { }
}
