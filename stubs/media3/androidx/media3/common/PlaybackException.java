/* Stand-in for androidx.media3 (not served by the registries here): only what Vitrine Car calls. */
package androidx.media3.common;

/** A playback failure; its cause is the exception that stopped loading. */
public class PlaybackException extends Exception {
  public static final int ERROR_CODE_IO_UNSPECIFIED = 2000;
  public final int errorCode;

  public PlaybackException(String message, Throwable cause, int errorCode) {
    super(message, cause);
    this.errorCode = errorCode;
  }
}
