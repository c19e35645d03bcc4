/* Stand-in for androidx.media3 (not served by the registries here): only what Vitrine Car calls. */
package androidx.media3.exoplayer;

/** Buffer sizes handed to the player; the stand-in reads each item once, so it only keeps them. */
public final class DefaultLoadControl {
  public final int minBufferMs;
  public final int maxBufferMs;
  public final int bufferForPlaybackMs;
  public final int bufferForPlaybackAfterRebufferMs;
  public final int targetBufferBytes;
  public final boolean prioritizeTimeOverSizeThresholds;

  private DefaultLoadControl(Builder b) {
    minBufferMs = b.min; maxBufferMs = b.max; bufferForPlaybackMs = b.start; bufferForPlaybackAfterRebufferMs = b.resume;
    targetBufferBytes = b.bytes; prioritizeTimeOverSizeThresholds = b.prioritizeTime;
  }

  public static final class Builder {
    private int min, max, start, resume, bytes = -1;
    private boolean prioritizeTime;

    /**
     * This stub checks nothing, while Media3 throws IllegalArgumentException when max is below
     * min, or min is below start or resume.
     */
    public Builder setBufferDurationsMs(int min, int max, int start, int resume) {
      this.min = min; this.max = max; this.start = start; this.resume = resume;
      return this;
    }
    public Builder setTargetBufferBytes(int bytes) { this.bytes = bytes; return this; }
    public Builder setPrioritizeTimeOverSizeThresholds(boolean value) { prioritizeTime = value; return this; }
    public DefaultLoadControl build() { return new DefaultLoadControl(this); }
  }
}
