/* Stand-in for androidx.media3 (not served by the registries here): only what Vitrine Car calls. */
package androidx.media3.common;

public final class AudioAttributes {
  public final int usage;

  private AudioAttributes(int usage) { this.usage = usage; }

  public static final class Builder {
    /**
     * An unset usage builds as 0 in this stub, while Media3's builder starts from C.USAGE_MEDIA.
     */
    private int usage;

    public Builder setUsage(int usage) { this.usage = usage; return this; }
    public AudioAttributes build() { return new AudioAttributes(usage); }
  }
}
