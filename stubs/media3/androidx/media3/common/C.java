/* Stand-in for androidx.media3 (not served by the registries here): only what Vitrine Car calls. */
package androidx.media3.common;

public final class C {
  public static final long LENGTH_UNSET = -1;
  public static final int RESULT_END_OF_INPUT = -1;
  public static final int USAGE_MEDIA = 1;
  public static final int TRACK_TYPE_AUDIO = 1;

  private C() { }
}
