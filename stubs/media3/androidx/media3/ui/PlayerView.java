/* Stand-in for androidx.media3 (not served by the registries here): only what Vitrine Car calls. */
package androidx.media3.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.media3.common.Player;

/** The surface a player is shown on. The stand-in is no renderer: it draws no frames. */
public class PlayerView extends FrameLayout {
  private Player player;
  private boolean useController = true;

  public PlayerView(Context context) { this(context, null); }

  public PlayerView(Context context, AttributeSet attrs) { super(context, attrs); }

  /**
   * These setters only store values, where Media3 binds the player and shows or hides controls.
   */
  public void setUseController(boolean useController) { this.useController = useController; }

  public void setPlayer(Player player) { this.player = player; }
}
