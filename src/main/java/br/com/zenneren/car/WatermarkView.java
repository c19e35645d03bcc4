/*
 * A view that draws the official logo stretched over its whole current width and height.
 */
package br.com.zenneren.car;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

/** Marca oficial desenhada na área que a tela principal reserva para ela. */
final class WatermarkView extends View {
  private final Drawable logo;

  WatermarkView(Context context) {
    super(context);
    logo = context.getDrawable(R.drawable.official_logo);
  }

  @Override protected void onDraw(Canvas canvas) {
    // Bounds are set again on every draw so the logo follows any resize of the view.
    logo.setBounds(0, 0, getWidth(), getHeight());
    logo.draw(canvas);
  }
}
