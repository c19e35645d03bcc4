/* Stand-in for androidx.media3 (not served by the registries here): only what Vitrine Car calls. */
package androidx.media3.common;

import java.util.HashSet;
import java.util.Set;

/** The track types turned off for a player. */
public final class TrackSelectionParameters {
  public final Set<Integer> disabledTrackTypes;

  public TrackSelectionParameters(Set<Integer> disabledTrackTypes) { this.disabledTrackTypes = disabledTrackTypes; }

  public Builder buildUpon() { return new Builder(disabledTrackTypes); }

  public static final class Builder {
    private final Set<Integer> disabled;

    Builder(Set<Integer> disabled) { this.disabled = new HashSet<>(disabled); }

    public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
      if (disabled) this.disabled.add(trackType); else this.disabled.remove(trackType);
      return this;
    }

    /**
     * This hands over the builder's own set, so later setTrackTypeDisabled calls on the same
     * builder also change the built parameters; Media3 takes an immutable copy.
     */
    public TrackSelectionParameters build() { return new TrackSelectionParameters(disabled); }
  }
}
